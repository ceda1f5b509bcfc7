/*
 * Writes strings into the private ucpaysdk preferences; apply() updates memory at once and writes
 * to disk in the background.
 */
package cn.uc.paysdk.core;

import android.content.Context;

/** SDK自己的配置文件 */
public class SharedPrefs {
	private static final String PREFS_NAME = "ucpaysdk";

	public static void putString(Context context, String key, String value) {
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
	}
}
