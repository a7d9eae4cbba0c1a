// Stand-in query filter: evaluated on stored data entities, with dotted paths and and/or chains.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

/**
 * Filters here are matched in memory against stored data entities by test and testAll, whereas the
 * platform's QFilter is turned into a database query by the ORM.
 */
public class QFilter {
	private final String property;
	private final String cp;
	private final Object value;
	private final List<Object[]> chain = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property.trim();
		this.cp = cp.trim().toLowerCase(Locale.ROOT);
		this.value = value;
	}

	/** A plain expression "field op ?" with its parameter. */
	public static QFilter of(String expression, Object... params) {
		String[] parts = expression.trim().split("\\s+", 2);
		String op = parts[1].replace("?", "").trim();
		return new QFilter(parts[0], op, params.length > 0 ? params[0] : null);
	}

	/** A copy whose and/or links can change without changing this filter. */
	public QFilter copy() {
		QFilter c = new QFilter(property, cp, value);
		for (Object[] link : chain) {
			c.chain.add(new Object[] { link[0], ((QFilter) link[1]).copy() });
		}
		return c;
	}

	public QFilter and(QFilter other) {
		chain.add(new Object[] { "and", other });
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter other) {
		chain.add(new Object[] { "or", other });
		return this;
	}

	public QFilter or(String property, String cp, Object value) {
		return or(new QFilter(property, cp, value));
	}

	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	public String getProperty() {
		return property;
	}


	public Object getValue() {
		return value;
	}

	public String toSerializedString() {
		StringBuilder b = new StringBuilder("(").append(property).append(' ').append(cp).append(' ').append(value);
		for (Object[] link : chain) {
			b.append(' ').append(link[0]).append(' ').append(((QFilter) link[1]).toSerializedString());
		}
		return b.append(')').toString();
	}

	@Override
	public String toString() {
		return toSerializedString();
	}

	/** Host side: whether a stored entity passes this filter (and/or applied left to right). */
	public boolean test(DynamicObject row) {
		boolean result = testSelf(row);
		for (Object[] link : chain) {
			boolean next = ((QFilter) link[1]).test(row);
			result = "and".equals(link[0]) ? result && next : result || next;
		}
		return result;
	}

	/** Host side: whether every filter of an array passes (null and empty arrays pass). */
	public static boolean testAll(QFilter[] filters, DynamicObject row) {
		if (filters != null) {
			for (QFilter f : filters) {
				if (f != null && !f.test(row)) {
					return false;
				}
			}
		}
		return true;
	}

	private boolean testSelf(DynamicObject row) {
		List<Object> candidates = new ArrayList<>();
		collect(row, property.toLowerCase(Locale.ROOT), candidates);
		if (candidates.isEmpty()) {
			candidates.add(null);
		}
		boolean negative = cp.equals("!=") || cp.equals("<>") || cp.startsWith("not ") || cp.equals("is not null");
		for (Object c : candidates) {
			if (matches(c) != negative) {
				return true;
			}
		}
		return false;
	}

	private static void collect(Object node, String path, List<Object> out) {
		if (node instanceof Collection) {
			for (Object item : (Collection<?>) node) {
				collect(item, path, out);
			}
			return;
		}
		if (!(node instanceof DynamicObject)) {
			// a plain value in place of a referenced entity is its id
			if (node != null && "id".equals(path)) {
				out.add(node);
			}
			return;
		}
		DynamicObject obj = (DynamicObject) node;
		if (obj.containsProperty(path)) {
			out.add(obj.get(path));
			return;
		}
		int dot = path.indexOf('.');
		if (dot > 0) {
			collect(obj.get(path.substring(0, dot)), path.substring(dot + 1), out);
		}
	}

	/** The positive form of the comparison (negations are applied by the caller). */
	private boolean matches(Object actual) {
		if (cp.matches("[<>]=?") && (plain(actual) == null || plain(value) == null)) {
			return false; // as in a database: an order comparison with null is not true
		}
		switch (cp) {
		case "=":
		case "!=":
		case "<>":
			return same(actual, value);
		case "in":
		case "not in":
			for (Object v : values(value)) {
				if (same(actual, v)) {
					return true;
				}
			}
			return false;
		case ">":
			return compare(actual, value) > 0;
		case ">=":
			return compare(actual, value) >= 0;
		case "<":
			return compare(actual, value) < 0;
		case "<=":
			return compare(actual, value) <= 0;
		case "like":
		case "not like":
			return actual != null && like(text(actual), String.valueOf(value));
		case "ftlike":
			return actual != null && text(actual).toLowerCase(Locale.ROOT)
					.contains(String.valueOf(value).replace("%", "").toLowerCase(Locale.ROOT));
		case "is null":
		case "is not null":
			return actual == null || "".equals(text(actual).trim());
		default:
			throw new IllegalArgumentException("unsupported compare " + cp);
		}
	}

	private static List<Object> values(Object v) {
		if (v instanceof Collection) {
			return new ArrayList<>((Collection<?>) v);
		}
		if (v != null && v.getClass().isArray()) {
			List<Object> list = new ArrayList<>();
			for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) {
				list.add(java.lang.reflect.Array.get(v, i));
			}
			return list;
		}
		return Arrays.asList(v);
	}

	private static String text(Object v) {
		if (v instanceof DynamicObject) {
			return String.valueOf(((DynamicObject) v).getPkValue());
		}
		return v instanceof LocaleString ? ((LocaleString) v).getLocaleValue() + "" : String.valueOf(v);
	}

	private static boolean like(String actual, String pattern) {
		StringBuilder re = new StringBuilder();
		for (char ch : pattern.toCharArray()) {
			re.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
		}
		return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(actual).matches();
	}

	private static Object plain(Object v) {
		if (v instanceof DynamicObject) {
			return ((DynamicObject) v).getPkValue();
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? "1" : "0";
		}
		if ("true".equals(v) || "false".equals(v)) {
			return "true".equals(v) ? "1" : "0";
		}
		return v;
	}

	static boolean same(Object a, Object b) {
		a = plain(a);
		b = plain(b);
		if (a == null || b == null) {
			return a == b;
		}
		BigDecimal x = number(a);
		BigDecimal y = number(b);
		if (x != null && y != null) {
			return x.compareTo(y) == 0;
		}
		if (a instanceof Date && b instanceof Date) {
			return ((Date) a).getTime() == ((Date) b).getTime();
		}
		return text(a).equals(text(b));
	}

	static int compare(Object a, Object b) {
		a = plain(a);
		b = plain(b);
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		BigDecimal x = number(a);
		BigDecimal y = number(b);
		if (x != null && y != null) {
			return x.compareTo(y);
		}
		if (a instanceof Date && b instanceof Date) {
			return ((Date) a).compareTo((Date) b);
		}
		return text(a).compareTo(text(b));
	}

	private static BigDecimal number(Object v) {
		if (v instanceof Number) {
			return new BigDecimal(v.toString());
		}
		if (v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?")) {
			return new BigDecimal((String) v);
		}
		return null;
	}
}
