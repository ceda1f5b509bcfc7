/*
 * Shared static settings with no synchronization; unset strings stay null and signMode defaults to
 * 0.
 */
package cn.uc.paysdk.core;

import android.content.Context;

/** SDK公共变量，由调用方在检查升级前设置 */
public class CommonVars {
	public static Context context;
	public static String serverUrl, gameVersion, gameSdkVersion, channelId, imei, ucid, currentVersion;
	/** 签名方式，1为RSA_BIZ */
	public static int signMode;
}
