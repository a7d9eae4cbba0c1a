/*
 * Draws a vertical bar chart of nine values on the "handlechart" histogram control.
 * afterCreateNewData clears the chart, and setHandlechartXaxisTick adds a bottom category axis
 * labeled 1 to 9. setHandleChartData adds the value Y axis and one solid-colored series and binds
 * the chart, and margins are set last. Unlike most cards here, it extends AbstractFormPlugin
 * directly and calls no super hook.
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
import kd.bos.form.plugin.AbstractFormPlugin;

public class ProfitAndLossCardPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        HistogramChart customchart = getControl("handlechart");
        customchart.clearData();
        setHandlechartXaxisTick(customchart);
        setHandleChartData(customchart);
        customchart.setMargin(Position.right, "30px");
        customchart.setMargin(Position.top, "30px");
    }

    /**
     * The nine labels are plain strings, not localized. Index i of getHandleChartData is drawn
     * above label i, so both lists must keep the same length and order.
     */
    private Axis setHandlechartXaxisTick(HistogramChart customchart) {
        Axis xaxis = customchart.createXAxis(ResManager.loadKDString("月","ProfitAndLossCardPlugin_0","bos-portal-plugin", new Object[0]), AxisType.category);
        List<String> xDimensions = new ArrayList<String>();
        xDimensions.add("1");
        xDimensions.add("2");
        xDimensions.add("3");
        xDimensions.add("4");
        xDimensions.add("5");
        xDimensions.add("6");
        xDimensions.add("7");
        xDimensions.add("8");
        xDimensions.add("9");
        xaxis.setCategorys(xDimensions);
        xaxis.setPosition(Position.bottom);
        Map<String, Object> axisTick = new HashMap<String, Object>();
        axisTick.put("interval", 0);
        axisTick.put("show", false);
        xaxis.setPropValue("axisTick", axisTick);
        setLineColor(xaxis, "#999999");
        return xaxis;
    }

    private void setHandleChartData(HistogramChart customchart) {
        Axis taskNumberAxis = customchart.createYAxis((String) null, AxisType.value);
        BarSeries expireSeries = customchart.createBarSeries(ResManager.loadKDString("集团损益","ProfitAndLossCardPlugin_1","bos-portal-plugin", new Object[0]));
        expireSeries.setBarWidth("8px");
        expireSeries.setColor("#5F8AFF");
        expireSeries.setAnimationDuration(2000);
        Double[] handleTaskData = getHandleChartData();
        // A max of 60 with interval 20 gives ticks 0, 20, 40 and 60, which covers the largest
        // value, 51.
        taskNumberAxis.setMax(60);
        taskNumberAxis.setInterval(20);
        Map<String, Object> axisTick = new HashMap<String, Object>();
        axisTick.put("show", false);
        taskNumberAxis.setPropValue("axisTick", axisTick);

        // Dotted light-gray split lines act as horizontal gridlines at each value tick.
        Map<String, Object> splitLine = new HashMap<>();
        Map<String, Object> lineStyle = new HashMap<>();
        lineStyle.put("type", "dotted");
        lineStyle.put("color", "#E2E2E2");
        splitLine.put("lineStyle", lineStyle);
        taskNumberAxis.setPropValue("splitLine", splitLine);


        setLineColor(taskNumberAxis, "#999999");
        // Data is set just before bindData, which stays the final step so it sees the finished
        // axes and series.
        expireSeries.setData(handleTaskData);
        customchart.setShowTooltip(true);
        customchart.bindData((BindingContext) null);
    }

    /**
     * Nine values, one for each label from 1 to 9.
     */
    private Double[] getHandleChartData() {
        return new Double[] { 25d, 35d, 48d, 30d, 20d, 28d, 36d, 45d, 51d };
    }

    /**
     * Used for both axes, it writes only the line color and leaves whether the line shows to the
     * chart default.
     */
    private void setLineColor(Axis axix, String color) {
        Map<String, Object> axisLineMap = new HashMap<String, Object>();
        Map<String, Object> lineStyleMap = new HashMap<String, Object>();
        lineStyleMap.put("color", color);
        axisLineMap.put("lineStyle", lineStyleMap);
        axix.setPropValue("axisLine", axisLineMap);
    }
}
