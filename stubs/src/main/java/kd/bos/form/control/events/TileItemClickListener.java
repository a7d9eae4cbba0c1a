// Stand-in listener of tile clicks.
package kd.bos.form.control.events;

public interface TileItemClickListener {
	void itemClick(TileItemClickEvent evt);
}
