package cn.uc.paysdk.upgrade;

import android.app.Activity;

import cn.uc.paysdk.core.CommonVars;
import cn.uc.paysdk.face.commons.*;
import cn.uc.paysdk.upgrade.control.UpgradeCtrl;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** 游戏接入示例 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeExample {
	@Test
	public void checkUpdate() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// CommonVars must point at this activity and server before checkUpdate runs.
		CommonVars.context = activity;
		CommonVars.serverUrl = System.getProperty("upgrade.server", "http://127.0.0.1:8090/");
		new UpgradeCtrl(activity, new SDKCallbackListener() {
			public void onSuccessful(int status, Object response) {
				System.out.println("onSuccessful(" + status + ")");
			}

			public void onErrorResponse(SDKError error) {
				System.out.println("onErrorResponse(" + error.getMessage() + ")");
			}
		}).checkUpdate();
		// Fixed wait, because background work can outlast checkUpdate; anything slower than 3 s is
		// not seen in the printout.
		Thread.sleep(3000);
		Files.walk(activity.getFilesDir().toPath()).forEach(System.out::println);
		System.out.println("onlineUpdateTime=" + activity.getSharedPreferences("ucpaysdk", 0).getString("onlineUpdateTime", null));
		System.out.println("currentVersion=" + CommonVars.currentVersion);
	}
}
