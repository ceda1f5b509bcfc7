/*
 * Sends one JSON POST to the upgrade server and parses the reply as JSON. The callback fills the
 * data object and names the service and sign type, and the three are wrapped as service, sign_type
 * and data. Any exception, including a JSONException from buildParams, gives null, as does a
 * non-200 status, so callers cannot tell the kinds of failure apart.
 */
package cn.uc.paysdk.upgrade.control;

import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/** 向升级服务器发送请求 */
public class UpgradeRequest {
	public interface RequestCallback {
		void buildParams(JSONObject params) throws JSONException;

		String getMethodName();

		String getSignType();
	}

	/** POST请求，返回服务器的JSON对象，失败返回null */
	public static JSONObject request(String url, Context context, RequestCallback callback) {
		try {
			JSONObject params = new JSONObject();
			callback.buildParams(params);
			JSONObject body = new JSONObject().put("service", callback.getMethodName()).put("sign_type", callback.getSignType()).put("data", params);
			// The connection is never disconnected explicitly; the output and input streams are
			// closed by try-with-resources.
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.toString().getBytes("UTF-8"));
			}
			// getResponseCode completes the request after the body has been written and closed.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			try (InputStream in = connection.getInputStream()) {
				// The \A delimiter makes next() return the whole stream as one token; an empty
				// body throws, and the exception is turned into null below.
				return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
			}
		} catch (Exception e) {
			return null;
		}
	}
}
