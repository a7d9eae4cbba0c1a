// Stand-in data model of a view: the main data entity and its entry rows.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
	Object getValue(String key);

	Object getValue(String key, int row);

	void setValue(String key, Object value);

	void setValue(String key, Object value, int row);

	DynamicObject getDataEntity();

	DynamicObject getDataEntity(boolean includeEntry);

	DynamicObjectCollection getEntryEntity(String entryKey);

	DynamicObject getEntryRowEntity(String entryKey, int row);

	int getEntryRowCount(String entryKey);

	int createNewEntryRow(String entryKey);

	int[] batchCreateNewEntryRow(String entryKey, int count);

	void deleteEntryRow(String entryKey, int row);

	void deleteEntryData(String entryKey);

	boolean getDataChanged();

	void setDataChanged(boolean changed);

	void beginInit();

	void endInit();
}
