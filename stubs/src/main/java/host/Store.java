// Stand-in entity store: data entities kept by entity id, read and written as copies.
package host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

/**
 * Keeps data entities in memory instead of in a database: save stores a deep copy, either in an
 * insertion-ordered map per lower-cased entity name keyed by the id's text or, where TableStore.of
 * gives one for the entity, in that TableStore. get and find hand back fresh copies whose basedata
 * ids are replaced by the referenced rows, so a caller's edits count only once saved again, and
 * clear empties the maps and resets Database.
 */
public class Store {
	private static final Map<String, LinkedHashMap<Object, DynamicObject>> DATA = new LinkedHashMap<>();

	public static synchronized void clear() {
		DATA.clear();
		Database.reset();
	}

	private static LinkedHashMap<Object, DynamicObject> table(String entity) {
		return DATA.computeIfAbsent(entity.toLowerCase(Locale.ROOT), e -> new LinkedHashMap<>());
	}

	private static String idKey(Object id) {
		return id instanceof DynamicObject ? idKey(((DynamicObject) id).getPkValue()) : String.valueOf(id);
	}

	/** A new data entity of an entity, with the field defaults of its definition ("now" is the time). */
	public static DynamicObject create(String entity) {
		DynamicObject obj = new DynamicObject(new MainEntityType(entity));
		defaults(FormDef.find(entity), obj, field -> true);
		return obj;
	}

	/** Sets the definition's defaults of the fields that pass: boolean fields false, multi-language fields empty, then `defaults=`. */
	static void defaults(FormDef def, DynamicObject obj, java.util.function.Predicate<String> fields) {
		if (def == null) {
			return;
		}
		def.pairs("fieldtypes").forEach((field, type) -> {
			if (fields.test(field) && ("boolean".equals(type) || "multilang".equals(type))) {
				obj.set(field, "boolean".equals(type) ? (Object) Boolean.FALSE : new kd.bos.dataentity.entity.OrmLocaleValue());
			}
		});
		def.pairs("defaults").forEach((field, v) -> {
			if (fields.test(field)) {
				obj.set(field, "now".equals(v) ? new java.util.Date() : "true".equals(v) || "false".equals(v) ? (Object) Boolean.valueOf(v) : v);
			}
		});
	}

	/** Puts a row in the store, as an administrator would; returns the stored copy. */
	public static DynamicObject put(String entity, Object... keyValues) {
		DynamicObject obj = create(entity);
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			obj.set((String) keyValues[i], keyValues[i + 1]);
		}
		save(obj);
		return obj;
	}

	/** Saves an entity (new rows get an id); the store keeps its own copy. */
	public static synchronized Object save(DynamicObject obj) {
		Object id = obj.getPkValue();
		if (id == null || "".equals(id) || (id instanceof Number && ((Number) id).longValue() == 0)) {
			id = ID.genLongId();
			obj.set("id", id);
		}
		assignEntryIds(obj);
		obj.setFromDatabase(true);
		TableStore ts = TableStore.of(obj.getDynamicObjectType().getName());
		if (ts != null) {
			ts.save(obj);
		} else {
			table(obj.getDynamicObjectType().getName()).put(idKey(id), copy(obj));
		}
		return id;
	}

	private static void assignEntryIds(DynamicObject obj) {
		for (Object v : obj.values().values()) {
			if (v instanceof DynamicObjectCollection) {
				for (DynamicObject row : (DynamicObjectCollection) v) {
					if (row.getPkValue() == null) {
						row.set("id", ID.genLongId());
					}
					row.setFromDatabase(true);
				}
			}
		}
	}

	public static synchronized boolean delete(String entity, Object id) {
		TableStore ts = TableStore.of(entity);
		return ts != null ? ts.delete(id) : table(entity).remove(idKey(id)) != null;
	}

	public static synchronized DynamicObject get(String entity, Object id) {
		for (DynamicObject obj : rows(entity)) {
			if (idKey(id).equals(idKey(obj.getPkValue()))) {
				return refs(copy(obj));
			}
		}
		return null;
	}

	private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);

	/** A basedata field (basedata=field:entity) stored as an id reads as the referenced row, as in TableStore. */
	private static DynamicObject refs(DynamicObject row) {
		FormDef def = FormDef.find(row.getDynamicObjectType().getName());
		int[] depth = DEPTH.get();
		if (def == null || depth[0] > 3) {
			return row;
		}
		depth[0]++;
		try {
			def.pairs("basedata").forEach((field, ref) -> {
				Object v = row.get(field);
				DynamicObject target = v == null || v instanceof DynamicObject || "".equals(v) ? null : get(ref, v);
				if (target != null) {
					row.set(field, target);
				}
			});
		} finally {
			depth[0]--;
		}
		return row;
	}

	/** The stored rows of an entity (not copies). */
	private static java.util.Collection<DynamicObject> rows(String entity) {
		TableStore ts = TableStore.of(entity);
		return ts != null ? ts.rows() : table(entity).values();
	}

	/** Copies of the rows that pass the filters, ordered by "field [asc|desc], ...". */
	public static synchronized List<DynamicObject> find(String entity, QFilter[] filters, String orderBy) {
		List<DynamicObject> out = new ArrayList<>();
		for (DynamicObject row : rows(entity)) {
			DynamicObject c = refs(copy(row));
			if (QFilter.testAll(filters, c)) {
				out.add(c);
			}
		}
		sort(out, orderBy);
		return out;
	}

	public static List<DynamicObject> find(String entity, QFilter... filters) {
		return find(entity, filters, null);
	}

	static void sort(List<DynamicObject> rows, String orderBy) {
		if (orderBy == null || orderBy.trim().isEmpty()) {
			return;
		}
		Comparator<DynamicObject> cmp = null;
		for (String part : orderBy.split(",")) {
			String[] words = part.trim().split("\\s+");
			String field = words[0];
			Comparator<DynamicObject> c = (a, b) -> compare(a.get(field), b.get(field));
			if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
				c = c.reversed();
			}
			cmp = cmp == null ? c : cmp.thenComparing(c);
		}
		rows.sort(cmp);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static int compare(Object a, Object b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		if (a instanceof Number && b instanceof Number) {
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		}
		if (a instanceof Comparable && a.getClass() == b.getClass()) {
			return ((Comparable) a).compareTo(b);
		}
		return a.toString().compareTo(b.toString());
	}

	/** A deep copy: entry rows are copied, referenced entities are copied. */
	public static DynamicObject copy(DynamicObject src) {
		DynamicObject dst = new DynamicObject(src.getDynamicObjectType());
		for (Map.Entry<String, Object> e : src.values().entrySet()) {
			dst.set(e.getKey(), copyValue(e.getValue()));
		}
		dst.setFromDatabase(src.isFromDatabase());
		return dst;
	}

	@SuppressWarnings("unchecked")
	private static Object copyValue(Object v) {
		if (v instanceof DynamicObjectCollection) {
			DynamicObjectCollection src = (DynamicObjectCollection) v;
			DynamicObjectCollection dst = new DynamicObjectCollection(src.getDynamicObjectType(), null);
			for (DynamicObject row : src) {
				dst.add(copy(row));
			}
			return dst;
		}
		if (v instanceof DynamicObject) {
			return copy((DynamicObject) v);
		}
		if (v instanceof kd.bos.dataentity.entity.LocaleString) {
			kd.bos.dataentity.entity.LocaleString c = v instanceof kd.bos.dataentity.entity.OrmLocaleValue
					? new kd.bos.dataentity.entity.OrmLocaleValue() : new kd.bos.dataentity.entity.LocaleString();
			c.putAll((Map<String, String>) v);
			return c;
		}
		if (v instanceof Map) {
			return new LinkedHashMap<>((Map<?, ?>) v);
		}
		if (v instanceof Collection) {
			return new ArrayList<>((Collection<?>) v);
		}
		return v;
	}

	public static DynamicObjectType type(String entity) {
		return new MainEntityType(entity);
	}
}
