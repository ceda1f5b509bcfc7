/*
 * Names the active connection type on top of HttpClient's availability check.
 */
package cn.uc.paysdk.upgrade.util;

import android.content.Context;
import android.net.ConnectivityManager;

import cn.uc.paysdk.core.util.HttpClient;

public class NetworkType {
	/** 当前网络类型：wifi、mobile或none */
	public static String getNetworkType(Context context) {
		if (!HttpClient.isNetworkAvailable(context)) {
			return "none";
		}
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Any connected type other than Wi-Fi, such as Ethernet, is reported as mobile.
		return manager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
	}
}
