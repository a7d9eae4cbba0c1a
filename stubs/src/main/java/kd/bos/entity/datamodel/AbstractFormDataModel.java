// Stand-in base of form data models: batch creation of entry rows from a TableValueSetter.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class AbstractFormDataModel implements IDataModel {
	public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
		int[] rows = new int[setter.getRows().size()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = createNewEntryRow(entryKey);
			DynamicObject row = getEntryRowEntity(entryKey, rows[i]);
			Object[] values = setter.getRows().get(i);
			for (int f = 0; f < setter.getFields().size() && f < values.length; f++) {
				row.set(setter.getFields().get(f), values[f]);
			}
		}
		return rows;
	}
}
