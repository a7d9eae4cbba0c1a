/*
 * Draws a horizontal bar ranking of four values on the "handlechart" bar control.
 * afterCreateNewData clears the chart, and setHandlechartXaxisTick puts four localized labels on
 * the Y axis as categories. setHandleChartData puts the value axis on X, adds one solid-colored
 * series and binds the chart, and margins are set last. The class extends AbstractFormPlugin
 * directly and makes no super call.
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
import kd.bos.form.plugin.AbstractFormPlugin;

public class SettlementRankingCardPlugin extends AbstractFormPlugin {

    /**
     * 系统类型
     */
    private static final String SYSTERM_TYPE = "bos-portal-plugin";
    @Override
    public void afterCreateNewData(EventObject e) {
        BarChart customchart = getControl("handlechart");
        customchart.clearData();
        setHandlechartXaxisTick(customchart);
        setHandleChartData(customchart);
        customchart.setMargin(Position.right, "15px");
        customchart.setMargin(Position.top, "20px");
    }

    /**
     * Although named for the X axis, this creates the Y axis as the category axis, giving
     * horizontal bars. Label i pairs with index i of getHandleChartData.
     */
    private Axis setHandlechartXaxisTick(BarChart customchart) {
        Axis xaxis = customchart.createYAxis((String) null, AxisType.category);
        List<String> xDimensions = new ArrayList<String>();
        xDimensions.add(ResManager.loadKDString("广州","SettlementRankingCardPlugin_0",SYSTERM_TYPE, new Object[0]));
        xDimensions.add(ResManager.loadKDString("北京","SettlementRankingCardPlugin_1",SYSTERM_TYPE, new Object[0]));
        xDimensions.add(ResManager.loadKDString("深圳","SettlementRankingCardPlugin_2",SYSTERM_TYPE, new Object[0]));
        xDimensions.add(ResManager.loadKDString("上海","SettlementRankingCardPlugin_3",SYSTERM_TYPE, new Object[0]));
        xaxis.setCategorys(xDimensions);
        Map<String, Object> axisTick = new HashMap<String, Object>();
        // Interval 0 keeps a tick slot for each of the four categories, while show false hides the
        // marks.
        axisTick.put("interval", 0);
        axisTick.put("show", false);
        xaxis.setPropValue("axisTick", axisTick);
        setLineColor(xaxis, "#999999");
        return xaxis;
    }

    private void setHandleChartData(BarChart customchart) {
        Axis taskNumberAxis = customchart.createXAxis((String) null, AxisType.value);
        BarSeries expireSeries = customchart.createBarSeries(ResManager.loadKDString("结算","SettlementRankingCardPlugin_4",SYSTERM_TYPE, new Object[0]));
        expireSeries.setBarWidth("8px");
        expireSeries.setColor("#54D1D2");
        expireSeries.setAnimationDuration(2000);
        Integer[] handleTaskData = getHandleChartData();
        // A max of 3000 with interval 1000 gives ticks 0, 1000, 2000 and 3000. The largest value,
        // 2800, fits, but anything above 3000 would exceed the fixed range.
        taskNumberAxis.setMax(3000);
        taskNumberAxis.setInterval(1000);
        Map<String, Object> axisTick = new HashMap<String, Object>();
        axisTick.put("show", false);
        taskNumberAxis.setPropValue("axisTick", axisTick);

        // Dotted light-gray split lines act as vertical gridlines at each value tick.
        Map<String, Object> splitLine = new HashMap<>();
        Map<String, Object> lineStyle = new HashMap<>();
        lineStyle.put("type", "dotted");
        lineStyle.put("color", "#E2E2E2");
        splitLine.put("lineStyle", lineStyle);
        taskNumberAxis.setPropValue("splitLine", splitLine);

        setLineColor(taskNumberAxis, "#999999");
        // Data is attached after all axis options and right before bindData, which is the final
        // step.
        expireSeries.setData(handleTaskData);
        customchart.setShowTooltip(true);
        customchart.bindData((BindingContext) null);
    }

    /**
     * Four values aligned with the labels. They rise from 2300 to 2800, so the last label gets the
     * longest bar.
     */
    private Integer[] getHandleChartData() {
        return new Integer[] { 2300, 2300, 2500, 2800 };
    }

    /**
     * Writes only axisLine.lineStyle.color and is used for both the category axis and the value
     * axis.
     */
    private void setLineColor(Axis axix, String color) {
        Map<String, Object> axisLineMap = new HashMap<String, Object>();
        Map<String, Object> lineStyleMap = new HashMap<String, Object>();
        lineStyleMap.put("color", color);
        axisLineMap.put("lineStyle", lineStyleMap);
        axix.setPropValue("axisLine", axisLineMap);
    }
}
