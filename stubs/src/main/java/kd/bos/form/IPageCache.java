// Stand-in page cache: string values kept for the life of a page.
package kd.bos.form;

public interface IPageCache {
	String get(String key);

	void put(String key, String value);

	void remove(String key);

	/** Sends the cache's changes on (the stand-in keeps them at once). */
	default void saveChanges() {
	}
}
