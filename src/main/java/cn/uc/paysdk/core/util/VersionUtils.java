/*
 * Compares dotted numeric versions segment by segment and returns the sign of the first
 * difference.
 */
package cn.uc.paysdk.core.util;

public class VersionUtils {
	/** 按段比较版本号，如4.10.0大于4.9.0 */
	public static int compare(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			// Missing segments count as 0, so 4.9 equals 4.9.0; a non-numeric segment throws
			// NumberFormatException.
			int result = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
			if (result != 0) {
				return result;
			}
		}
		return 0;
	}
}
