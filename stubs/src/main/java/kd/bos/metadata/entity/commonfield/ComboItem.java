// Stand-in combo item metadata: seq, caption, value and image.
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {
	private final String caption;
	private final String value;

	public ComboItem(int seq, LocaleString caption, String value) {
		this.caption = caption.getLocaleValue();
		this.value = value;
	}

	/**
	 * The image key is dropped in this stub, while the platform's combo item keeps it.
	 */
	public void setImageKey(String imageKey) {
	}

	@Override
	public String toString() {
		return value + "=" + caption;
	}
}
