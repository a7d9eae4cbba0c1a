// Stand-in chart control: options, axes, tooltip and series are kept in its state on refresh (what the user sees); point clicks go to click listeners.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ChartClickEvent;
import kd.bos.form.control.events.ClickListener;

public abstract class Chart extends Control {
	protected final Map<String, Object> options = new LinkedHashMap<>();
	protected final List<Series> series = new ArrayList<>();
	protected final List<Axis> xAxes = new ArrayList<>();
	protected final List<Axis> yAxes = new ArrayList<>();

	public void clearData() {
		options.clear();
		series.clear();
		xAxes.clear();
		yAxes.clear();
		state.clear();
	}

	public void addProperty(String name, Object value) {
		options.put(name, value);
	}

	public void setShowTooltip(boolean show) {
		options.put("showTooltip", show);
	}

	@SuppressWarnings("unchecked")
	public void addTooltip(String name, Object value) {
		((Map<String, Object>) options.computeIfAbsent("tooltip", k -> new LinkedHashMap<>())).put(name, value);
	}

	@SuppressWarnings("unchecked")
	public void addFuncPath(List<Object> path) {
		((List<Object>) options.computeIfAbsent("funcPath", k -> new ArrayList<>())).add(path);
	}

	public Axis createXAxis(String name, AxisType type) {
		Axis a = new Axis(name, type);
		xAxes.add(a);
		return a;
	}

	public Axis createYAxis(String name, AxisType type) {
		Axis a = new Axis(name, type);
		yAxes.add(a);
		return a;
	}

	public BarSeries createBarSeries(String name) {
		BarSeries s = new BarSeries(name);
		series.add(s);
		return s;
	}

	public void setMargin(Position position, String value) {
		part("margin").put(position.name(), value);
	}

	public void setShowLegend(boolean show) {
		part("legend").put("show", show);
	}

	public void setLegendVertical(boolean vertical) {
		part("legend").put("orient", vertical ? "vertical" : "horizontal");
	}

	public void setLegendAlign(XAlign x, YAlign y) {
		part("legend").put("x", x.name());
		part("legend").put("y", y.name());
	}

	public void setLegendPropValue(String name, Object value) {
		part("legend").put(name, value);
	}

	public void setShowTitle(boolean show) {
		part("title").put("show", show);
	}

	public void setName(kd.bos.dataentity.entity.LocaleString name) {
		part("title").put("text", name.getLocaleValue());
	}

	public void setTitlePropValue(String name, Object value) {
		part("title").put(name, value);
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> part(String name) {
		return (Map<String, Object>) options.computeIfAbsent(name, k -> new LinkedHashMap<>());
	}

	/** Binds the chart's data: it is sent to the client. */
	public void bindData(kd.bos.form.BindingContext context) {
		refresh();
	}

	/** Host side: what the client gets at the end of the request (the chart's current options and series). */
	@Override
	public Map<String, Object> getState() {
		if (!options.isEmpty() || !series.isEmpty()) {
			refresh();
		}
		return state;
	}

	/** Sends the chart to the client: its options and series become what the user sees. */
	public void refresh() {
		state.clear();
		options.forEach((k, v) -> state.put(k, v instanceof String || v instanceof Boolean ? v : JSON.toJSONString(v)));
		putAxes();
		List<String> shown = new ArrayList<>();
		for (Series s : series) {
			shown.add(s.toString());
		}
		state.put("series", shown);
	}

	protected void putAxes() {
		if (!xAxes.isEmpty() || !yAxes.isEmpty()) {
			state.put("xAxis", xAxes.toString());
			state.put("yAxis", yAxes.toString());
		}
	}

	/** Host side: a click on a point of the chart. */
	public void fireChartClick(String name) {
		ChartClickEvent e = new ChartClickEvent(this, name);
		for (ClickListener l : new ArrayList<>(clickListeners)) {
			l.click(e);
		}
	}
}
