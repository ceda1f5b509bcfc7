/*
 * Builds the native library's two paths: the installed copy under the app's files directory, and
 * the same file name inside an upgrade package.
 */
package cn.uc.paysdk.common.utils;

import android.content.Context;

import java.io.File;

/** SDK动态库的位置 */
public class NativeApi {
	private static final String SO_NAME = "libucpaysdk.so";

	/** 动态库在应用私有目录中的安装路径 */
	public static String getSoFullPath(Context context) {
		return context.getFilesDir() + File.separator + SO_NAME;
	}

	/** 动态库在升级包中的相对路径 */
	public static String getLoadSDKPath() {
		return "UCPaySDK" + File.separator + SO_NAME;
	}
}
