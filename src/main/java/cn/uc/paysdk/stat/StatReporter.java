/*
 * Stores the event under the module key, so each report replaces that module's earlier event.
 */
package cn.uc.paysdk.stat;

import android.content.Context;

import cn.uc.paysdk.core.SharedPrefs;

/** 统计上报，记录每个模块的最后一个事件 */
public class StatReporter {
	public static void report(String module, String event, Context context) {
		SharedPrefs.putString(context, module, event);
	}
}
