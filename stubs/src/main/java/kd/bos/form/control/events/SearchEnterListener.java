// Stand-in search listener.
package kd.bos.form.control.events;

import java.util.List;

public interface SearchEnterListener {
	void search(SearchEnterEvent evt);

	default List<String> getSearchList(SearchEnterEvent evt) {
		return null;
	}

	default List<Object> getComPlexSearchList(SearchEnterEvent evt) {
		return null;
	}
}
