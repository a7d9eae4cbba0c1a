// Stand-in host example: signs in, stores a few shortcut rows, opens the shortcut settings and prints the screen.
package host;

import java.util.Date;

public class Example {
	public static void main(String[] args) {
		Host.reset();
		Store.put("bos_user", "id", 1L, "name", "admin");
		Store.put("perm_admin", "user", 1L);
		Host.login(1L);
		Store.put("bd_shortcuts", "operationnum", "save", "operationtype", "save", "type", "Save", "shortcut", "Ctrl+S",
				"defaultshortcut", "Ctrl+S", "keycode", "{\"keyCode\":83,\"ctrlKey\":true}", "opinstructions", "save bill",
				"issystem", true, "createdate", new Date(1000));
		Store.put("bd_shortcuts", "operationnum", "close", "operationtype", "close", "type", "Close", "shortcut", "Alt+Q",
				"defaultshortcut", "Alt+Q", "keycode", "{\"keyCode\":81,\"altKey\":true}", "opinstructions", "close page",
				"issystem", false, "createdate", new Date(2000));
		System.out.print(Host.screen(Host.open("bd_shortcuts")));
	}
}
