// Stand-in card entry: an entry grid shown as cards (its key is its entry's key).
package kd.bos.form.cardentry;

public class CardEntry extends kd.bos.form.control.EntryGrid {
	public String getEntryKey() {
		return key;
	}
}
