// Stand-in pie series: inner and outer radius kept with its options.
package kd.bos.form.chart;

public class PieSeries extends Series {
	public PieSeries(String name) {
		super(name);
	}

	public void setRadius(String inner, String outer) {
		props.put("radius", inner + "," + outer);
	}
}
