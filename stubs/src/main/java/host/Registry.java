// Stand-in registrations: properties files under registrations/ (name -> class), read by the host.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class Registry {
	/** The registrations of one kind: consumers, tasks, webapis, upgrades, asynchandlers, aicommands. */
	public static Properties of(String kind) {
		Properties p = new Properties();
		try (InputStream in = Registry.class.getResourceAsStream("/registrations/" + kind + ".properties")) {
			if (in != null) {
				p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return p;
	}

	/** The class registered under a name, or fails when there is none. */
	public static Object create(String kind, String name) {
		String className = of(kind).getProperty(name);
		if (className == null) {
			throw new IllegalArgumentException("nothing registered as " + kind + " " + name);
		}
		return newInstance(className.trim());
	}

	/** A registered class, or fails when the class is not registered under any name. */
	public static Object createRegistered(String kind, Class<?> type) {
		if (!of(kind).values().stream().anyMatch(v -> type.getName().equals(v.toString().trim()))) {
			throw new IllegalArgumentException(type.getName() + " is not registered in " + kind);
		}
		return newInstance(type.getName());
	}

	static Object newInstance(String className) {
		try {
			return Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot create " + className, e);
		}
	}
}
