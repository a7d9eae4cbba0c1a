// Stand-in custom list of the app store page: its item events go to its listeners (operation key, item key = JSON args).
package kd.bos.list;

import kd.bos.form.control.events.ItemClickListener;

public class BizCustomList extends kd.bos.form.control.Toolbar {
	public void addCustomListListener(ItemClickListener listener) {
		addItemClickListener(listener);
	}
}
