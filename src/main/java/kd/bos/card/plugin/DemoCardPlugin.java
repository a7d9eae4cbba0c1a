/*
 * Runs when new data is created. If the request language name does not start with zh_, it swaps
 * the imageap picture for a fixed sample image. In every case it hides the vectorap control.
 */
package kd.bos.card.plugin;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.form.control.Image;
import kd.bos.form.plugin.AbstractFormPlugin;

public class DemoCardPlugin extends AbstractFormPlugin {
	@Override
	public void afterCreateNewData(EventObject e) {
		String langName = RequestContext.get().getLang().name();
		if (!langName.startsWith("zh_")) {
			Image image = (Image) this.getControl("imageap");
			// The null check lets forms without an imageap control skip the swap.
			if (image != null) {
				image.setUrl("/images/pc/other/biaoqian_sample.png");
			}
		}
		this.getView().setVisible(false, "vectorap");
	}
}
