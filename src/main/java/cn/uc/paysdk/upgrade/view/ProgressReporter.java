/*
 * Wraps a horizontal ProgressDialog whose maximum is the expected byte total, and runs every
 * change on the activity's UI thread. Called on that thread, creation runs at once; called from
 * another thread it is posted first, so advance and close, posted later, find dialog assigned.
 */
package cn.uc.paysdk.upgrade.view;

import android.app.Activity;
import android.app.ProgressDialog;

/** 下载进度对话框，在UI线程创建和更新 */
public class ProgressReporter {
	private final Activity activity;
	private ProgressDialog dialog;

	public ProgressReporter(Activity activity, int total) {
		this.activity = activity;
		activity.runOnUiThread(() -> {
			dialog = new ProgressDialog(activity);
			dialog.setTitle("正在下载升级包...");
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setMax(total);
			// Not cancelable, so the back key does not dismiss it.
			dialog.setCancelable(false);
			dialog.show();
		});
	}

	/** 进度前进bytes字节 */
	public void advance(int bytes) {
		activity.runOnUiThread(() -> dialog.incrementProgressBy(bytes));
	}

	public void close() {
		activity.runOnUiThread(() -> dialog.dismiss());
	}
}
