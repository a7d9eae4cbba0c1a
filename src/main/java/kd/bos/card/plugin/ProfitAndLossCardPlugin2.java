/*
 * Draws grouped vertical bars comparing two series across five localized categories on the
 * "handlechart" histogram control. afterCreateNewData runs the base hook, clears the chart and
 * adds the named bottom category axis. setHandleChartData then adds the named value axis, two
 * gradient-filled series and a legend, and binds the chart. Margins and legend item size are set
 * after that, and both data arrays line up by position with the five categories.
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
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;

public class ProfitAndLossCardPlugin2 extends DemoCardPlugin {

    /**
     * 系统类型
     */
    private static final String SYSTERM_TYPE = "bos-portal-plugin";
    /**
     * These keys spell the itemStyle.normal.color path that each series both fills and registers
     * as a function path, so the map nesting and the path list stay in step.
     */
    private static final String COLOR = "color";
    private static final String NORMAL = "normal";
    private static final String ITEMSTYLE = "itemStyle";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        HistogramChart customchart = getControl("handlechart");
        customchart.clearData();
        setHandlechartXaxisTick(customchart);
        setHandleChartData(customchart);
        customchart.setMargin(Position.right, "30px");
        customchart.setMargin(Position.top, "30px");
        customchart.setLegendPropValue("itemWidth", 10);
        customchart.setLegendPropValue("itemHeight", 10);
    }

    /**
     * Five labels in order, so each data array must hold five entries in the same order.
     */
    private Axis setHandlechartXaxisTick(HistogramChart customchart) {
        Axis xaxis = customchart.createXAxis(ResManager.loadKDString("(类型)","ProfitAndLossCardPlugin2_0",SYSTERM_TYPE, new Object[0]), AxisType.category);
        List<String> xDimensions = new ArrayList<String>();
        xDimensions.add(ResManager.loadKDString("房屋及建筑物","ProfitAndLossCardPlugin2_1",SYSTERM_TYPE, new Object[0]));
        xDimensions.add(ResManager.loadKDString("运输设备","ProfitAndLossCardPlugin2_2",SYSTERM_TYPE, new Object[0]));
        xDimensions.add(ResManager.loadKDString("电子设备","ProfitAndLossCardPlugin2_3",SYSTERM_TYPE, new Object[0]));
        xDimensions.add(ResManager.loadKDString("机器及电器设备","ProfitAndLossCardPlugin2_4",SYSTERM_TYPE, new Object[0]));
        xDimensions.add(ResManager.loadKDString("家具","ProfitAndLossCardPlugin2_5",SYSTERM_TYPE, new Object[0]));
        xaxis.setCategorys(xDimensions);
        xaxis.setPosition(Position.bottom);
        // nameGap and the nameTextStyle padding place the axis name. The padding array follows the
        // ECharts order top, right, bottom, left, so here only bottom (-25) and left (-35) are
        // shifted.
        xaxis.setPropValue("nameGap", "5");
        Map map = new HashMap();
        int[] aa = new int[]{0, 0,-25,-35};
        map.put("padding", aa);
        xaxis.setPropValue("nameTextStyle", map);
        Map<String, Object> axisTick = new HashMap<String, Object>();
        axisTick.put("interval", 0);
        axisTick.put("show", false);
        xaxis.setPropValue("axisTick", axisTick);
        setLineColor(xaxis, "#999999");
        return xaxis;
    }

    private void setHandleChartData(HistogramChart customchart) {
        // The value axis gets its own name, gap and padding, again in top, right, bottom, left
        // order.
        Axis taskNumberAxis = customchart.createYAxis(ResManager.loadKDString("(千元)","ProfitAndLossCardPlugin2_6",SYSTERM_TYPE, new Object[0]), AxisType.value);
        taskNumberAxis.setPropValue("nameGap", "5");
        Map map = new HashMap();
        int[] aa = new int[]{0, 0, 5,-45};
        map.put("padding", aa);
        taskNumberAxis.setPropValue("nameTextStyle", map);

        // LinearGradient(0, 0, 0, 1, ...) runs top to bottom in this first series, from #6DDBDC at
        // offset 0 to #5CC0DA at offset 1.
        BarSeries expireSeries = customchart.createBarSeries(ResManager.loadKDString("2017年8月","ProfitAndLossCardPlugin2_7",SYSTERM_TYPE, new Object[0]));
        expireSeries.setBarWidth("20px");
        expireSeries.setAnimationDuration(2000);
        Double[] handleTaskData = getHandleChartData();
        expireSeries.setData(handleTaskData);
        map = new HashMap();
        Map normap = new HashMap();
        map.put(COLOR, "new echarts.graphic.LinearGradient(0, 0, 0, 1, [{"
                + "\"offset\": 0,\"color\": '#6DDBDC'}, {"
                + "\"offset\": 1, "
                + "\"color\": '#5CC0DA'}])");
        normap.put(NORMAL, map);
        expireSeries.setPropValue(ITEMSTYLE, normap);
        // itemStyle.normal.color is evaluated as a script expression on the client
        ArrayList list = new ArrayList();
        list.add(ITEMSTYLE);
        list.add(NORMAL);
        list.add(COLOR);
        expireSeries.addFuncPath(list);
        expireSeries.setLabel(null);

        // The second series repeats the first one's setup with its own data, a blue gradient and
        // freshly created maps and path list. Two bar series on one chart are drawn side by side
        // at each category.
        BarSeries expireSeries2 = customchart.createBarSeries(ResManager.loadKDString("2018年8月","ProfitAndLossCardPlugin2_8",SYSTERM_TYPE, new Object[0]));
        expireSeries2.setBarWidth("20px");
        expireSeries2.setAnimationDuration(2000);
        Double[] handleTaskData2 = getHandleChartData2();
        expireSeries2.setData(handleTaskData2);
        map = new HashMap();
        normap = new HashMap();
        map.put(COLOR, "new echarts.graphic.LinearGradient(0, 0, 0, 1, [{"
                + "\"offset\": 0,\"color\": '#7DBFFF'}, {"
                + "\"offset\": 1, "
                + "\"color\": '#568DFF'}])");
        normap.put(NORMAL, map);
        expireSeries2.setPropValue(ITEMSTYLE, normap);
        list = new ArrayList();
        list.add(ITEMSTYLE);
        list.add(NORMAL);
        list.add(COLOR);
        expireSeries2.addFuncPath(list);
        expireSeries2.setLabel(null);

        // A max of 8000 with interval 2000 gives ticks 0, 2000, 4000, 6000 and 8000. The largest
        // value across both series is 7000.
        taskNumberAxis.setMax(8000);
        taskNumberAxis.setInterval(2000);
        Map<String, Object> axisTick = new HashMap<String, Object>();
        axisTick.put("show", false);
        taskNumberAxis.setPropValue("axisTick", axisTick);

        Map<String, Object> splitLine = new HashMap<>();
        Map<String, Object> lineStyle = new HashMap<>();
        lineStyle.put("type", "dotted");
        lineStyle.put("color", "#E2E2E2");
        splitLine.put("lineStyle", lineStyle);
        taskNumberAxis.setPropValue("splitLine", splitLine);

        setLineColor(taskNumberAxis, "#999999");

        // The legend is switched on here, before bindData, while its item width and height are set
        // later in afterCreateNewData.
        customchart.setShowLegend(true);
        customchart.setLegendAlign(XAlign.right, YAlign.top);
        customchart.setShowTooltip(true);
        customchart.bindData((BindingContext) null);
    }

    /**
     * The first series values, one for each category.
     */
    private Double[] getHandleChartData() {
        return new Double[] { 4200d, 3000d, 6500d, 5500d, 4800d };
    }
    /**
     * The second series values. The first category differs most between the two series: 7000
     * against 4200.
     */
    private Double[] getHandleChartData2() {
        return new Double[] { 7000d, 4000d, 3500d, 3500d, 3800d };
    }

    /**
     * Writes only axisLine.lineStyle.color. It is used for both axes, so both get the same gray
     * line.
     */
    private void setLineColor(Axis axix, String color) {
        Map<String, Object> axisLineMap = new HashMap<String, Object>();
        Map<String, Object> lineStyleMap = new HashMap<String, Object>();
        lineStyleMap.put(COLOR, color);
        axisLineMap.put("lineStyle", lineStyleMap);
        axix.setPropValue("axisLine", axisLineMap);
    }
}
