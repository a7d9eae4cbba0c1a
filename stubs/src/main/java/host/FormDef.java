// Stand-in form metadata: reads forms/<formId>.properties from the class path.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class FormDef {
	private static final Map<String, FormDef> CACHE = new ConcurrentHashMap<>();

	public final String formId;
	public final Properties props;

	private FormDef(String formId, Properties props) {
		this.formId = formId;
		this.props = props;
	}

	/** The definition of a form or entity; null when none ships. */
	public static FormDef find(String formId) {
		if (formId == null) {
			return null;
		}
		return CACHE.computeIfAbsent(formId, id -> {
			try (InputStream in = FormDef.class.getResourceAsStream("/forms/" + id + ".properties")) {
				if (in == null) {
					return null;
				}
				Properties p = new Properties();
				p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
				return new FormDef(id, p);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		});
	}

	/** A definition the host makes itself (a plain list of an entity that ships no list form). */
	public static FormDef of(String formId, Properties props) {
		return new FormDef(formId, props);
	}

	public static FormDef get(String formId) {
		FormDef def = find(formId);
		if (def == null) {
			throw new IllegalArgumentException("no form definition forms/" + formId + ".properties");
		}
		return def;
	}

	public String get(String key, String dflt) {
		String v = props.getProperty(key);
		return v == null ? dflt : v.trim();
	}

	public List<String> list(String key) {
		List<String> out = new ArrayList<>();
		for (String s : get(key, "").split(",")) {
			if (!s.trim().isEmpty()) {
				out.add(s.trim());
			}
		}
		return out;
	}

	/** key:value pairs of a property, keys lower-cased, in order. */
	public Map<String, String> pairs(String key) {
		Map<String, String> out = new LinkedHashMap<>();
		for (String s : list(key)) {
			int i = s.indexOf(':');
			out.put((i < 0 ? s : s.substring(0, i)).trim().toLowerCase(Locale.ROOT), i < 0 ? "" : s.substring(i + 1).trim());
		}
		return out;
	}

	public String entity() {
		return get("entity", formId);
	}

	public boolean isList() {
		return Boolean.parseBoolean(get("list", "false"));
	}
}
