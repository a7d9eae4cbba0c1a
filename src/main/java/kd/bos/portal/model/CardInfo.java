package kd.bos.portal.model;

import java.util.Map;

/**
 * A card to add to a home-page layout: its configuration and its width and height in grid cells.
 */
public class CardInfo {
	/**
	 * The width and height below are 0 when they are not set.
	 */
	private Map<String, Object> config;
	private int w;
	private int h;

	public Map<String, Object> getConfig() {
		return config;
	}

	public void setConfig(Map<String, Object> config) {
		this.config = config;
	}

	public int getW() {
		return w;
	}

	public void setW(int w) {
		this.w = w;
	}

	public int getH() {
		return h;
	}

	public void setH(int h) {
		this.h = h;
	}
}
