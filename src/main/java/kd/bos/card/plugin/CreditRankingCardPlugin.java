/*
 * Builds a horizontal bar chart card from fixed sample figures when new data is created. City
 * names sit on a category y axis and amounts on a value x axis. afterCreateNewData clears the
 * handlechart control, then the two helpers add the axes and one bar series to it, and last it
 * sets the margins. No parent afterCreateNewData is called.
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
import kd.bos.form.chart.BarChart;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.Position;
import kd.bos.form.plugin.AbstractFormPlugin;

public class CreditRankingCardPlugin extends AbstractFormPlugin {

	/**
	 * The resource project name passed to every loadKDString call in this class.
	 */
	private static final String SYSTERM_TYPE = "bos-portal-plugin";

	public void afterCreateNewData(EventObject e) {
		// 图表参数配置
		BarChart customchart = (BarChart) this.getControl("handlechart");
		customchart.clearData();

		setHandlechartXaxisTick(customchart);
		setHandleChartData(customchart);
		customchart.setMargin(Position.right, "15px");
		customchart.setMargin(Position.top, "20px");
	}

	/**
	 * 给handlechart的类目轴(Y轴)数据与样式赋值
	 */
	private Axis setHandlechartXaxisTick(BarChart customchart) {
		// The category axis here is the y axis, which lays the bars out horizontally. Its four
		// localized city names match the four data values by position.
		Axis xaxis = customchart.createYAxis(null, AxisType.category);
		List<String> xDimensions = new ArrayList<>();
		xDimensions
				.add(ResManager.loadKDString("广州", "CreditRankingCardPlugin_0", SYSTERM_TYPE, new Object[0]));
		xDimensions
				.add(ResManager.loadKDString("北京", "CreditRankingCardPlugin_1", SYSTERM_TYPE, new Object[0]));
		xDimensions
				.add(ResManager.loadKDString("深圳", "CreditRankingCardPlugin_2", SYSTERM_TYPE, new Object[0]));
		xDimensions
				.add(ResManager.loadKDString("上海", "CreditRankingCardPlugin_3", SYSTERM_TYPE, new Object[0]));
		xaxis.setCategorys(xDimensions);
		// 设置xy轴样式
		Map<String, Object> axisTick = new HashMap<>();
		axisTick.put("interval", 0);
		// With show set to false, no tick marks are drawn on the category axis.
		axisTick.put("show", false);
		xaxis.setPropValue("axisTick", axisTick);
		setLineColor(xaxis, "#999999");

		return xaxis;
	}

	private void setHandleChartData(BarChart customchart) {
		// 设置X轴
		Axis taskNumberAxis = customchart.createXAxis(null, AxisType.value);
		BarSeries expireSeries = customchart
				.createBarSeries(ResManager.loadKDString("收款", "CreditRankingCardPlugin_4", SYSTERM_TYPE, new Object[0]));
		// Each bar is 8px thick and uses one fill color, with a 2000 animation duration.
		expireSeries.setBarWidth("8px");
		expireSeries.setColor("#5F8AFF");
		expireSeries.setAnimationDuration(2000);
		Integer[] handleTaskData = getHandleChartData();

		taskNumberAxis.setMax(3000);
		taskNumberAxis.setInterval(1000);

		// 设置轴的状态
		Map<String, Object> axisTick = new HashMap<>();
		axisTick.put("show", false);
		taskNumberAxis.setPropValue("axisTick", axisTick);

		// 设置轴的样式
		Map<String, Object> splitLine = new HashMap<>();
		Map<String, Object> lineStyle = new HashMap<>();
		// Dotted light grey split lines run across the plot from the value axis.
		lineStyle.put("type", "dotted");
		lineStyle.put("color", "#E2E2E2");
		splitLine.put("lineStyle", lineStyle);
		taskNumberAxis.setPropValue("splitLine", splitLine);

		setLineColor(taskNumberAxis, "#999999");
		// The values map in order: 2600 to the first city and 2900 to the fourth.
		expireSeries.setData(handleTaskData);
		customchart.setShowTooltip(true);
		// Called last, once both axes and the series are configured.
		customchart.bindData(null);
	}

	/**
	 * 示例数据
	 */
	private Integer[] getHandleChartData() {
		// Four values, one per city category. A different count would no longer match the axis
		// labels.
		Integer[] arr = { 2600, 2700, 2800, 2900 };
		return arr;
	}

	/**
	 * Nests the color as axisLine to lineStyle to color. Both axes use this helper to get the same
	 * #999999 line.
	 */
	private void setLineColor(Axis axix, String color) {
		Map<String, Object> axisLineMap = new HashMap<>();
		Map<String, Object> lineStyleMap = new HashMap<>();
		lineStyleMap.put("color", color);
		axisLineMap.put("lineStyle", lineStyleMap);
		axix.setPropValue("axisLine", axisLineMap);
	}
}
