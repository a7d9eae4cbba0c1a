// Stand-in resource manager: returns the given text, with its arguments formatted in.
package kd.bos.dataentity.resource;

public class ResManager {
	public static String loadKDString(String text, String resKey, String project, Object... args) {
		// In this stub the resource key and project are ignored and the given text is returned;
		// the platform's ResManager looks up the text by key.
		return args == null || args.length == 0 ? text : String.format(text, args);
	}
}
