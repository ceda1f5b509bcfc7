/*
 * Streams a URL into a file in 8 KB chunks, passing each chunk to the listener and, if given,
 * advancing a progress dialog. onStart runs only after a 200 reply and before any data. The
 * reporter is closed in every outcome through finally, even when the request fails before any data
 * is read.
 */
package cn.uc.paysdk.upgrade.download;

import cn.uc.paysdk.upgrade.view.ProgressReporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Downloader {
	public interface DownloadListener {
		void onStart();

		void onData(byte[] buffer, int off, int len);
	}

	/** 下载url到path，失败返回false */
	public static boolean download(String url, String dir, String path, ProgressReporter reporter, DownloadListener listener) {
		// The mkdirs result is ignored, so a directory that already exists is fine.
		new File(dir).mkdirs();
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// getResponseCode sends the GET; a non-200 reply returns false before the file is
			// opened, so no file is created.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			listener.onStart();
			// FileOutputStream truncates any earlier file at path.
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(path)) {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) > 0) {
					out.write(buffer, 0, len);
					listener.onData(buffer, 0, len);
					if (reporter != null) {
						reporter.advance(len);
					}
				}
			}
			return true;
		} catch (IOException e) {
			// A read that fails midway can leave a partial file at path.
			return false;
		} finally {
			if (reporter != null) {
				reporter.close();
			}
		}
	}
}
