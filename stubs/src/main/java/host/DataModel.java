// Stand-in data model: the main data entity of a view, its entry rows and change events.
package host;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;

public class DataModel implements IDataModel {
	/** Told of each value change made outside an init bracket. */
	public interface ChangeListener {
		void changed(String key, Object oldValue, Object newValue, int row);
	}

	private final FormDef def;
	private DynamicObject data;
	private final Map<String, String> basedata;
	private int init;
	private boolean changed;
	private ChangeListener listener;

	public DataModel(FormDef def) {
		this.def = def;
		this.basedata = def == null ? Map.of() : def.pairs("basedata");
		createNewData();
	}

	public void setChangeListener(ChangeListener listener) {
		this.listener = listener;
	}

	/** A new data entity of the form's entity, with its declared entries empty. */
	public void createNewData() {
		data = new DynamicObject(Store.type(def == null ? "form" : def.entity()));
		if (def != null) {
			for (String entry : def.pairs("entries").keySet()) {
				data.set(entry, new DynamicObjectCollection(new DynamicObjectType(entry), data));
			}
		}
		changed = false;
	}

	/** Loads a stored data entity into the model (a bill opened with its pk). */
	public void load(DynamicObject stored) {
		data = stored;
		changed = false;
	}

	/** The entry that holds a field: the one declaring it, else the only entry; null for main fields. */
	public String entryOf(String key) {
		if (def == null) {
			return null;
		}
		Map<String, String> entries = def.pairs("entries");
		String k = key.toLowerCase(Locale.ROOT);
		if (entries.containsKey(k)) {
			return null;
		}
		for (Map.Entry<String, String> e : entries.entrySet()) {
			if (List.of(e.getValue().split("\\s+")).contains(k)) {
				return e.getKey();
			}
		}
		if (entries.size() == 1 && entries.values().iterator().next().isEmpty() && !def.list("fields").contains(k)) {
			return entries.keySet().iterator().next();
		}
		return null;
	}

	@Override
	public Object getValue(String key) {
		String entry = entryOf(key);
		return entry == null ? data.get(key) : getValue(key, 0);
	}

	@Override
	public Object getValue(String key, int row) {
		String entry = entryOf(key);
		if (entry == null) {
			return data.get(key);
		}
		return getEntryEntity(entry).get(row).get(key);
	}

	@Override
	public void setValue(String key, Object value) {
		String entry = entryOf(key);
		if (entry == null) {
			Object old = data.get(key);
			data.set(key, resolve(key, value));
			fire(key, old, value, -1);
		} else {
			setValue(key, value, 0);
		}
	}

	@Override
	public void setValue(String key, Object value, int row) {
		String entry = entryOf(key);
		if (entry == null) {
			setValue(key, value);
			return;
		}
		DynamicObject target = getEntryEntity(entry).get(row);
		Object old = target.get(key);
		target.set(key, resolve(key, value));
		fire(key, old, value, row);
	}

	/** A basedata field given an id holds the referenced data entity. */
	private Object resolve(String key, Object value) {
		String entity = basedata.get(key.toLowerCase(Locale.ROOT));
		if (entity != null && value != null && !(value instanceof DynamicObject)) {
			return Store.get(entity, value);
		}
		return value;
	}

	private void fire(String key, Object old, Object value, int row) {
		if (init > 0) {
			return;
		}
		changed = true;
		if (listener != null) {
			listener.changed(key, old, value, row);
		}
	}

	@Override
	public DynamicObject getDataEntity() {
		return data;
	}

	@Override
	public DynamicObject getDataEntity(boolean includeEntry) {
		return data;
	}

	@Override
	public DynamicObjectCollection getEntryEntity(String entryKey) {
		return data.getDynamicObjectCollection(entryKey);
	}

	@Override
	public DynamicObject getEntryRowEntity(String entryKey, int row) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		return row >= 0 && row < rows.size() ? rows.get(row) : null;
	}

	@Override
	public int getEntryRowCount(String entryKey) {
		return getEntryEntity(entryKey).size();
	}

	@Override
	public int createNewEntryRow(String entryKey) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		rows.addNew();
		return rows.size() - 1;
	}

	@Override
	public int[] batchCreateNewEntryRow(String entryKey, int count) {
		int[] rows = new int[count];
		for (int i = 0; i < count; i++) {
			rows[i] = createNewEntryRow(entryKey);
		}
		return rows;
	}

	@Override
	public void deleteEntryRow(String entryKey, int row) {
		getEntryEntity(entryKey).remove(row);
	}

	@Override
	public void deleteEntryData(String entryKey) {
		getEntryEntity(entryKey).clear();
	}

	@Override
	public boolean getDataChanged() {
		return changed;
	}

	@Override
	public void setDataChanged(boolean changed) {
		this.changed = changed;
	}

	@Override
	public void beginInit() {
		init++;
	}

	@Override
	public void endInit() {
		init = Math.max(0, init - 1);
	}
}
