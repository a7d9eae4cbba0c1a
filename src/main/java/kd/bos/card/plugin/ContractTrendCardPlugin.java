/*
 * Fills a point-line chart card with fixed sample figures when new data is created.
 * afterCreateNewData first runs DemoCardPlugin's setup and then clears the handlechart control.
 * Next it builds the month category x axis, then the value y axis with a shaded series and its
 * data, and last it sets the margins. Both helpers work on the same chart control passed in by
 * afterCreateNewData.
 */
package kd.bos.card.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.GradientItem;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.chart.Position;

public class ContractTrendCardPlugin extends DemoCardPlugin {

	public void afterCreateNewData(EventObject e) {
		// Runs the parent's non-Chinese image swap and hides vectorap before the chart is built.
		super.afterCreateNewData(e);
		// 图表参数配置
		PointLineChart customchart = (PointLineChart) this.getControl("handlechart");
		// Cleared before any axis or series is created on this control.
		customchart.clearData();

		setHandlechartXaxisTick(customchart);
		setHandleChartData(customchart);
		customchart.setMargin(Position.right, "60px");
		customchart.setMargin(Position.top, "30px");
	}

	/**
	 * 给handlechart的x轴数据与样式赋值
	 */
	private Axis setHandlechartXaxisTick(PointLineChart customchart) {
		// This is a category x axis with a localized title. Its nine labels, 1 to 9, line up by
		// position with the nine values from getHandleChartData.
		Axis xaxis = customchart.createXAxis(ResManager.loadKDString("月", "ContractTrendCardPlugin_0", "bos-portal-plugin", new Object[0]), AxisType.category);
		List<String> xDimensions = new ArrayList<>();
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
		// 设置xy轴样式
		Map<String, Object> axisTick = new HashMap<>();
		axisTick.put("interval", 0);
		// With show set to false, no tick marks are drawn on this axis.
		axisTick.put("show", false);
		xaxis.setPropValue("axisTick", axisTick);
		setLineColor(xaxis, "#999999");

		return xaxis;
	}

	private void setHandleChartData(PointLineChart customchart) {
		// 设置Y轴
		Axis taskNumberAxis = customchart.createYAxis(null, AxisType.value);
		LineSeries expireSeries = customchart.createSeries(ResManager.loadKDString("合同趋势", "ContractTrendCardPlugin_1", "bos-portal-plugin", new Object[0]));
		// 区域填充
		List<GradientItem> items = new ArrayList<GradientItem>();
		GradientItem item1 = new GradientItem();
		item1.setOffset(0);
		item1.setColor("#2BBFC1");
		items.add(item1);

		GradientItem item2 = new GradientItem();
		item2.setOffset(1);
		item2.setColor("#d6f3f2");
		items.add(item2);

		expireSeries.setAreaColor(0, 0, 0, 1, items);

		Double[] handleTaskData = getHandleChartData();

		taskNumberAxis.setMax(30);
		taskNumberAxis.setInterval(10);

		// 设置轴的状态
		Map<String, Object> axisTick = new HashMap<>();
		axisTick.put("show", false);
		taskNumberAxis.setPropValue("axisTick", axisTick);
		// The points and line use a color close to, but not equal to, the first gradient stop.
		expireSeries.setItemColor("#39bdb9");
		// 设置轴的样式
		Map<String, Object> splitLine = new HashMap<>();
		Map<String, Object> lineStyle = new HashMap<>();
		// Split lines across the plot are drawn dotted in light grey.
		lineStyle.put("type", "dotted");
		lineStyle.put("color", "#E2E2E2");
		splitLine.put("lineStyle", lineStyle);
		taskNumberAxis.setPropValue("splitLine", splitLine);

		setLineColor(taskNumberAxis, "#999999");

		// The nine values map in order to the categories: 10 at "1" through 26 at "9".
		expireSeries.setData(handleTaskData);
		customchart.setShowTooltip(true);
		// Called last, once every axis, series and tooltip setting is in place.
		customchart.bindData(null);
	}

	/**
	 * 示例数据
	 */
	private Double[] getHandleChartData() {
		// Every value stays within the y axis maximum of 30. A longer array would need more x
		// categories to label it.
		return new Double[] { 10d, 8d, 12d, 16d, 19d, 22d, 16d, 19d, 26d };
	}

	/**
	 * Nests the color as axisLine to lineStyle to color, for example {lineStyle={color=#999999}}
	 * under axisLine. Both axes use this helper.
	 */
	private void setLineColor(Axis axix, String color) {
		Map<String, Object> axisLineMap = new HashMap<>();
		Map<String, Object> lineStyleMap = new HashMap<>();
		lineStyleMap.put("color", color);
		axisLineMap.put("lineStyle", lineStyleMap);
		axix.setPropValue("axisLine", axisLineMap);
	}

}
