// Stand-in for the host platform's StringUtils, handed on to commons-lang3.
package kd.bos.dataentity.utils;

public class StringUtils {
	public static boolean equals(String a, String b) {
		return org.apache.commons.lang3.StringUtils.equals(a, b);
	}

	public static String strip(String str, String stripChars) {
		return org.apache.commons.lang3.StringUtils.strip(str, stripChars);
	}
}
