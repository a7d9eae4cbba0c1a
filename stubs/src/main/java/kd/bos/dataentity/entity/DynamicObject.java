// Stand-in data entity: property values kept in a map (keys lower-cased), typed by its entity.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject extends DataEntityBase {
	private final DynamicObjectType type;
	private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();
	private boolean fromDatabase;

	public DynamicObject() {
		this(null);
	}

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	/** Host side: the property values, in the order first set (also the entity's JSON form). */
	@com.fasterxml.jackson.annotation.JsonValue
	public Map<String, Object> values() {
		return values;
	}

	/** Host side: whether the object came from the store (rows not yet saved are insert rows). */
	public boolean isFromDatabase() {
		return fromDatabase;
	}

	public void setFromDatabase(boolean fromDatabase) {
		this.fromDatabase = fromDatabase;
	}

	private static String key(String name) {
		return name.toLowerCase(java.util.Locale.ROOT);
	}

	public Object get(String name) {
		String k = key(name);
		if (!values.containsKey(k) && k.endsWith("_id") && values.containsKey(k.substring(0, k.length() - 3))) {
			// "user_id" is the id of the entity referenced by "user"
			Object ref = values.get(k.substring(0, k.length() - 3));
			return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
		}
		if (values.containsKey(k) || k.indexOf('.') < 0) {
			return values.get(k);
		}
		// a dotted path walks into a referenced object ("user.id")
		int dot = k.indexOf('.');
		Object head = values.get(k.substring(0, dot));
		if (head instanceof DynamicObject) {
			return ((DynamicObject) head).get(k.substring(dot + 1));
		}
		return "id".equals(k.substring(dot + 1)) ? head : null;
	}

	public Object get(int index) {
		return new ArrayList<>(values.values()).get(index);
	}

	public void set(String name, Object value) {
		values.put(key(name), value);
	}

	public boolean containsProperty(String name) {
		return values.containsKey(key(name));
	}

	public Object getPkValue() {
		return values.get("id");
	}

	public String getString(String name) {
		Object v = get(name);
		return v == null ? null : v.toString();
	}

	public long getLong(String name) {
		Object v = get(name);
		if (v instanceof DynamicObject) {
			v = ((DynamicObject) v).getPkValue();
		}
		if (v == null || "".equals(v)) {
			return 0L;
		}
		return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
	}

	public int getInt(String name) {
		Object v = get(name);
		if (v == null || "".equals(v)) {
			return 0;
		}
		return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim());
	}

	public boolean getBoolean(String name) {
		Object v = get(name);
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
	}

	public BigDecimal getBigDecimal(String name) {
		Object v = get(name);
		if (v == null || "".equals(v)) {
			return BigDecimal.ZERO;
		}
		return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
	}

	public Date getDate(String name) {
		return (Date) get(name);
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) get(name);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		Object v = get(name);
		if (v == null) {
			DynamicObjectType entryType = new DynamicObjectType(name);
			entryType.parentEntity = type.getName();
			v = new DynamicObjectCollection(entryType, this);
			set(name, v);
		}
		return (DynamicObjectCollection) v;
	}

	public LocaleString getLocaleString(String name) {
		Object v = get(name);
		if (v instanceof LocaleString || v == null) {
			return (LocaleString) v;
		}
		return v instanceof Map ? LocaleString.fromMap((Map<?, ?>) v) : new LocaleString(v.toString());
	}

	@Override
	public String toString() {
		return type.getName() + values;
	}
}
