/*
 * Builds a horizontal bar chart on the "handlechart" control, with the category axis on Y and the
 * value axis on X. afterCreateNewData runs the base hook and clears the chart.
 * setHandlechartXaxisTick then adds seven localized category labels, and setHandleChartData adds
 * the value axis and one gradient-filled series and binds the chart. Margins are set last. The
 * series values come from a fixed array whose positions line up with the category list.
 */
package kd.bos.card.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.BindingContext;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarChart;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.Position;

public class ExpensesRankingCardPlugin2 extends DemoCardPlugin {

    /**
     * 系统类型
     */
    private static final String SYSTERM_TYPE = "bos-portal-plugin";
    /**
     * These strings become the keys of the nested maps handed to setPropValue, so each one decides
     * which chart option a map sets.
     */
    private static final String COLOR = "color";
    private static final String LINESTYLE = "lineStyle";
    private static final String AXISLINE = "axisLine";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        BarChart customchart = getControl("handlechart");
        customchart.clearData();
        setHandlechartXaxisTick(customchart);
        setHandleChartData(customchart);
        customchart.setMargin(Position.right, "15px");
        customchart.setMargin(Position.top, "20px");
    }

    /**
     * Despite its name, this creates the Y axis as the category axis, which with the value axis on
     * X makes the bars horizontal. Index i of getHandleChartData is drawn against label i, so
     * adding or removing a label needs a matching change to the data.
     */
    private Axis setHandlechartXaxisTick(BarChart customchart) {
        Axis xaxis = customchart.createYAxis((String) null, AxisType.category);
        List<String> xDimensions = new ArrayList<String>();
        xDimensions.add(ResManager.loadKDString("乌鲁木齐","ExpensesRankingCardPlugin2_0",SYSTERM_TYPE, new Object[0]));
        xDimensions.add(ResManager.loadKDString("石家庄","ExpensesRankingCardPlugin2_1",SYSTERM_TYPE, new Object[0]));
        xDimensions.add(ResManager.loadKDString("苏州","ExpensesRankingCardPlugin2_2",SYSTERM_TYPE, new Object[0]));
        xDimensions.add(ResManager.loadKDString("广州","ExpensesRankingCardPlugin2_3",SYSTERM_TYPE, new Object[0]));
        xDimensions.add(ResManager.loadKDString("深圳","ExpensesRankingCardPlugin2_4",SYSTERM_TYPE, new Object[0]));
        xDimensions.add(ResManager.loadKDString("上海","ExpensesRankingCardPlugin2_5",SYSTERM_TYPE, new Object[0]));
        xDimensions.add(ResManager.loadKDString("北京","ExpensesRankingCardPlugin2_6",SYSTERM_TYPE, new Object[0]));
        xaxis.setCategorys(xDimensions);
        Map<String, Object> axisTick = new HashMap<String, Object>();
        // Interval 0 keeps a tick slot for every category, while show false hides the tick marks
        // themselves.
        axisTick.put("interval", 0);
        axisTick.put("show", false);
        xaxis.setPropValue("axisTick", axisTick);
        // The category axis line is built inline rather than through setLineColor so that its show
        // flag can be set to true alongside the gray color.
        Map<String, Object> axisLineMap = new HashMap<String, Object>();
        axisLineMap.put("show", Boolean.TRUE);
        Map<String, Object> lineStyleMap = new HashMap<String, Object>();
        lineStyleMap.put(COLOR, "#999999");
        axisLineMap.put(LINESTYLE, lineStyleMap);
        xaxis.setPropValue("axisLine", axisLineMap);
        return xaxis;
    }

    /**
     * Adds the value axis on X and the single series and styles both. Data is attached and
     * bindData is called last, after every axis and series option has been set.
     */
    private void setHandleChartData(BarChart customchart) {
        Axis taskNumberAxis = customchart.createXAxis((String) null, AxisType.value);
        BarSeries expireSeries = customchart.createBarSeries(ResManager.loadKDString("结算费用","ExpensesRankingCardPlugin2_7",SYSTERM_TYPE, new Object[0]));
        expireSeries.setBarWidth("12px");
        HashMap<String,Object> map = new HashMap<>();
        HashMap<String,Object> normap = new HashMap<>();
        // ECharts LinearGradient(0, 0, 1, 0, ...) runs left to right across each bar, from the
        // lighter #9EB8FF at offset 0 to #5F8AFF at offset 1. The string is sent as text and
        // becomes a gradient only because of the func path registered below.
        map.put(COLOR,"new echarts.graphic.LinearGradient(0, 0, 1, 0, [{\"offset\": 1,\"color\": \'#5F8AFF\'}, {\"offset\": 0, \"color\": \'#9EB8FF\'}])");
        normap.put("normal", map);
        expireSeries.setPropValue("itemStyle", normap);
        // itemStyle.normal.color is evaluated as a script expression on the client
        List<Object> list = new ArrayList<>();
        list.add("itemStyle");
        list.add("normal");
        list.add(COLOR);
        expireSeries.addFuncPath(list);
        expireSeries.setAnimationDuration(2000);
        Integer[] handleTaskData = getHandleChartData();
        // A fixed max of 1000 with interval 200 gives ticks 0, 200, 400, 600, 800 and 1000. The
        // largest value, 850, fits, but data above 1000 would exceed the fixed axis range.
        taskNumberAxis.setMax(1000);
        taskNumberAxis.setInterval(200);
        Map<String, Object> axisTick = new HashMap<String, Object>();
        axisTick.put("show", false);
        taskNumberAxis.setPropValue("axisTick", axisTick);

        Map<String, Object> splitLine = new HashMap<>();
        Map<String, Object> lineStyle = new HashMap<>();
        lineStyle.put("type", "dotted");
        lineStyle.put(COLOR, "#E2E2E2");
        splitLine.put(LINESTYLE, lineStyle);
        taskNumberAxis.setPropValue("splitLine", splitLine);

        // The value axis line is hidden, yet its color is still set; the dotted split lines above
        // are what show as gridlines.
        Map<String, Object> axisLineMap = new HashMap<String, Object>();
        axisLineMap.put("show", Boolean.FALSE);
        Map<String, Object> lineStyleMap = new HashMap<String, Object>();
        lineStyleMap.put(COLOR, "#999999");
        axisLineMap.put(LINESTYLE, lineStyleMap);
        taskNumberAxis.setPropValue(AXISLINE, axisLineMap);

        expireSeries.setData(handleTaskData);
        expireSeries.setLabel(null);
        customchart.setShowTooltip(true);
        customchart.bindData((BindingContext) null);
    }

    /**
     * Returns a new array on each call, with values rising from 280 to 850 in the same order as
     * the seven category labels.
     */
    private Integer[] getHandleChartData() {
        return new Integer[] {280, 440, 610, 710, 750, 820, 850 };
    }

    /**
     * Writes an axisLine option holding only the given line color and no show flag.
     */
    private void setLineColor(Axis axix, String color) {
        Map<String, Object> axisLineMap = new HashMap<String, Object>();
        Map<String, Object> lineStyleMap = new HashMap<String, Object>();
        lineStyleMap.put(COLOR, color);
        axisLineMap.put(LINESTYLE, lineStyleMap);
        axix.setPropValue(AXISLINE, axisLineMap);
    }
}
