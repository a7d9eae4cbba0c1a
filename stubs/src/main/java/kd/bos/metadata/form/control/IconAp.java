// Stand-in icon metadata built at run time.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class IconAp extends ControlAp {
	public void setImageKey(String imageKey) {
		props.put("imagekey", imageKey);
	}

	public void setImageZoom(boolean zoom) {
		props.put("imagezoom", zoom);
	}

	public void setRadius(String radius) {
		props.put("radius", radius);
	}

	public void setZIndex(int zIndex) {
		props.put("zindex", zIndex);
	}
}
