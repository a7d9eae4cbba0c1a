// Stand-in image metadata built at run time.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class ImageAp extends ControlAp {
	public void setImageKey(String imageKey) {
		props.put("imagekey", imageKey);
	}
}
