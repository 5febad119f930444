// Stand-in for the host platform's ResManager: no other language is loaded, so the text is returned.
package kd.bos.dataentity.resource;

public class ResManager {
	public static String loadKDString(String text, String key, String project, Object... args) {
		return text;
	}
}
