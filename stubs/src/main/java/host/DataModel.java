// Stand-in data model: the main data entity of a view, its entry rows and change events.
package host;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;

public class DataModel extends kd.bos.entity.datamodel.AbstractFormDataModel {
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

	/** A new data entity of the form's entity, with its field defaults and its declared entries empty; a form with an entity gives it its primary key. */
	public void createNewData() {
		data = new DynamicObject(Store.type(def == null ? "form" : def.entity()));
		if (def != null) {
			if (def.props.containsKey("entity") && !def.isList()) {
				data.set("id", kd.bos.id.ID.genLongId());
			}
			Store.defaults(def, data, field -> entryOf(field) == null);
			for (String entry : def.pairs("entries").keySet()) {
				DynamicObjectType entryType = new DynamicObjectType(entry);
				entryType.parentEntity = def.entity();
				data.set(entry, new DynamicObjectCollection(entryType, data));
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
		value = typed(key, value);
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
		value = typed(key, value);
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

	/** A value as a field of the definition's `fieldtypes` holds it (the platform converts by field type). */
	private Object typed(String key, Object value) {
		String type = def == null ? null : def.pairs("fieldtypes").get(key.toLowerCase(Locale.ROOT));
		if ("boolean".equals(type) && value instanceof String) {
			// a check box field holds a Boolean
			return Boolean.valueOf((String) value);
		}
		if ("multilang".equals(type) && (value instanceof String || value instanceof Map && !(value instanceof kd.bos.dataentity.entity.LocaleString))) {
			// a multi-language field given a text (current language) or a language map holds an OrmLocaleValue
			kd.bos.dataentity.entity.OrmLocaleValue v = new kd.bos.dataentity.entity.OrmLocaleValue();
			if (value instanceof String) {
				v.setLocaleValue((String) value);
			} else {
				((Map<?, ?>) value).forEach((k, t) -> v.put(String.valueOf(k), t == null ? null : t.toString()));
			}
			return v;
		}
		return value;
	}

	/** A basedata field given an id holds the referenced data entity. */
	private Object resolve(String key, Object value) {
		if (value instanceof kd.bos.dataentity.entity.LocaleString && !(value instanceof kd.bos.dataentity.entity.OrmLocaleValue)) {
			// a multi-language field holds its text as an OrmLocaleValue
			kd.bos.dataentity.entity.OrmLocaleValue v = new kd.bos.dataentity.entity.OrmLocaleValue();
			v.putAll((kd.bos.dataentity.entity.LocaleString) value);
			return v;
		}
		String mul = def == null ? null : def.pairs("mulbasedata").get(key.toLowerCase(Locale.ROOT));
		if (mul != null && (value instanceof Object[] || value instanceof java.util.Collection)) {
			// a multi-select basedata field holds rows of pkid and fbasedataid (the referenced entity)
			DynamicObjectType rowType = new DynamicObjectType(key);
			DynamicObjectCollection rows = new DynamicObjectCollection(rowType, data);
			for (Object id : value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : (java.util.Collection<?>) value) {
				DynamicObject ref = id instanceof DynamicObject ? (DynamicObject) id : Store.get(mul, id);
				if (ref != null) {
					DynamicObject row = rows.addNew();
					row.set("pkid", kd.bos.id.ID.genLongId());
					row.set("fbasedataid", ref);
				}
			}
			return rows;
		}
		String entity = basedata.get(key.toLowerCase(Locale.ROOT));
		if (entity != null && value != null && !(value instanceof DynamicObject)) {
			return Store.get(entity, value);
		}
		return value;
	}

	private void fire(String key, Object old, Object value, int row) {
		// as the platform: setting the value a field already holds changes nothing and fires nothing
		if (init > 0 || java.util.Objects.equals(old, value)) {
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
		DynamicObject row = rows.addNew();
		Store.defaults(def, row, field -> entryKey.equalsIgnoreCase(entryOf(field)));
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
