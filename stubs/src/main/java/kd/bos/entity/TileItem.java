// Stand-in tile of a tile panel: id, text, selected, and child tiles.
package kd.bos.entity;

import java.util.List;

public class TileItem {
	private final String id;
	private final String text;
	private final boolean selected;
	private final List<TileItem> items;

	public TileItem(String id, String text, boolean selected) {
		this(id, text, selected, null);
	}

	public TileItem(String id, String text, boolean selected, List<TileItem> items) {
		this.id = id;
		this.text = text;
		this.selected = selected;
		this.items = items;
	}

	@Override
	public String toString() {
		return id + ":" + text + (selected ? "*" : "") + (items == null ? "" : items.toString());
	}
}
