// Stand-in XML serializer of annotated objects: whole objects, or only their differences from a base object, and back.
package kd.bos.dataentity.serialization;

import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

public class DcxmlSerializer {
	private final DcBinder binder;
	private boolean indent;
	private boolean newlines;

	public DcxmlSerializer(DcBinder binder) {
		this.binder = binder;
	}

	public void setIndent(boolean indent) {
		this.indent = indent;
	}

	/** Collection items are read without their primary keys (the stand-in keeps none anyway). */
	public void setColloctionIgnorePKValue(boolean ignore) {
	}

	public void setNewlines(boolean newlines) {
		this.newlines = newlines;
	}

	/** The object as XML; with a base object only what differs from it (items matched by primary key). */
	public String serializeToString(Object obj, Object base) {
		Document doc = DocumentHelper.createDocument();
		doc.setXMLEncoding("UTF-8");
		Element root = doc.addElement(obj.getClass().getSimpleName());
		write(root, obj, base);
		return doc.asXML();
	}

	/** Reads XML written by serializeToString over a copy of the base object (a new object when there is none). */
	public Object deserializeFromString(String xml, Object base) {
		try {
			SAXReader reader = new SAXReader();
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element root = reader.read(new StringReader(xml)).getRootElement();
			Object target = base != null ? copy(base) : newObject(root);
			read(root, target);
			return target;
		} catch (Exception e) {
			throw new IllegalStateException("cannot read " + xml, e);
		}
	}

	private Object newObject(Element root) throws ReflectiveOperationException {
		Map<String, String> attrs = new LinkedHashMap<>();
		root.attributes().forEach(a -> attrs.put(a.getName(), a.getValue()));
		return Class.forName(binder.tryBindToType(root.getName(), attrs).getName()).getDeclaredConstructor().newInstance();
	}

	private static String name(Method getter) {
		return getter.getName().replaceFirst("^(get|is)", "");
	}

	private static Object get(Method m, Object o) {
		try {
			return m.invoke(o);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void set(Object o, Method getter, Object value) {
		try {
			o.getClass().getMethod("set" + name(getter), getter.getReturnType()).invoke(o, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Object key(Object o) {
		for (Method m : o.getClass().getMethods()) {
			SimplePropertyAttribute a = m.getAnnotation(SimplePropertyAttribute.class);
			if (a != null && a.isPrimaryKey()) {
				return get(m, o);
			}
		}
		return null;
	}

	private static Object find(List<?> items, Object key) {
		if (items != null && key != null) {
			for (Object i : items) {
				if (key.equals(key(i))) {
					return i;
				}
			}
		}
		return null;
	}

	private void write(Element e, Object obj, Object base) {
		for (Method m : obj.getClass().getMethods()) {
			if (m.isAnnotationPresent(SimplePropertyAttribute.class)) {
				Object v = get(m, obj);
				if (base == null ? v != null : !Objects.equals(v, get(m, base))) {
					Element p = e.addElement(name(m));
					if (v == null) {
						p.addAttribute("null", "true");
					} else {
						p.setText(String.valueOf(v));
					}
				}
			} else if (m.isAnnotationPresent(CollectionPropertyAttribute.class)) {
				List<?> items = (List<?>) get(m, obj);
				List<?> baseItems = base == null ? null : (List<?>) get(m, base);
				Element list = DocumentHelper.createElement(name(m));
				if (items != null) {
					for (Object item : items) {
						Object old = find(baseItems, key(item));
						Element ie = DocumentHelper.createElement(item.getClass().getSimpleName());
						ie.addAttribute("oid", String.valueOf(key(item)));
						ie.addAttribute("action", old == null ? "add" : "edit");
						write(ie, item, old);
						if (old == null || !ie.elements().isEmpty()) {
							list.add(ie);
						}
					}
				}
				if (baseItems != null) {
					for (Object old : baseItems) {
						if (find(items, key(old)) == null) {
							list.addElement(old.getClass().getSimpleName()).addAttribute("oid", String.valueOf(key(old))).addAttribute("action", "remove");
						}
					}
				}
				if (!list.elements().isEmpty()) {
					e.add(list);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void read(Element e, Object target) throws ReflectiveOperationException {
		for (Method m : target.getClass().getMethods()) {
			Element p = e.element(name(m));
			if (p == null) {
				continue;
			}
			if (m.isAnnotationPresent(SimplePropertyAttribute.class)) {
				set(target, m, "true".equals(p.attributeValue("null")) ? null : parse(p.getText(), m.getReturnType()));
			} else if (m.isAnnotationPresent(CollectionPropertyAttribute.class)) {
				Class<?> type = m.getAnnotation(CollectionPropertyAttribute.class).collectionItemPropertyType();
				List<Object> items = (List<Object>) get(m, target);
				if (items == null) {
					items = new ArrayList<>();
					set(target, m, items);
				}
				for (Element ie : p.elements()) {
					Object item = null;
					for (Object i : items) {
						if (ie.attributeValue("oid").equals(String.valueOf(key(i)))) {
							item = i;
						}
					}
					if ("remove".equals(ie.attributeValue("action"))) {
						items.remove(item);
						continue;
					}
					if (item == null) {
						item = type.getDeclaredConstructor().newInstance();
						items.add(item);
					}
					read(ie, item);
				}
			}
		}
	}

	private static Object parse(String text, Class<?> type) {
		if (type == String.class) {
			return text;
		}
		if (type == Long.class || type == long.class) {
			return Long.valueOf(text);
		}
		if (type == Short.class || type == short.class) {
			return Short.valueOf(text);
		}
		if (type == Integer.class || type == int.class) {
			return Integer.valueOf(text);
		}
		if (type == Boolean.class || type == boolean.class) {
			return Boolean.valueOf(text);
		}
		return text;
	}

	@SuppressWarnings("unchecked")
	private static Object copy(Object src) throws ReflectiveOperationException {
		Object dst = src.getClass().getDeclaredConstructor().newInstance();
		for (Method m : src.getClass().getMethods()) {
			if (m.getName().startsWith("get") && m.getParameterCount() == 0 && m.getDeclaringClass() != Object.class) {
				Object v = get(m, src);
				if (v instanceof List) {
					List<Object> items = new ArrayList<>();
					for (Object i : (List<Object>) v) {
						items.add(i == null || i.getClass().getName().startsWith("java.") ? i : copy(i));
					}
					v = items;
				}
				try {
					src.getClass().getMethod("set" + m.getName().substring(3), m.getReturnType()).invoke(dst, v);
				} catch (NoSuchMethodException ignored) {
					// read-only property
				}
			}
		}
		return dst;
	}
}
