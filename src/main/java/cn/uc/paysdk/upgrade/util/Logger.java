/*
 * Thin wrappers over android.util.Log; error puts the code in brackets, e.g. code 3 logs "[3]
 * msg".
 */
package cn.uc.paysdk.upgrade.util;

import android.util.Log;

public class Logger {
	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void error(String tag, int code, String msg) {
		Log.e(tag, "[" + code + "] " + msg);
	}
}
