/*
 * Runs UpgradeCtrl.checkUpdate against an in-process HTTP server on a free port. Any POST gets the
 * JSON in answer, and a GET gets the bytes stored in packages for its path, or 404 when there are
 * none. Each test checks the callbacks collected in calls, the ucpaysdk preferences and the files
 * under the activity's files directory. Within a test, each check depends on the state the earlier
 * ones left, such as the installed library and the backup.
 */
package cn.uc.paysdk.upgrade.control;

import static org.junit.Assert.*;

import android.app.*;
import android.net.*;

import cn.uc.paysdk.common.utils.NativeApi;
import cn.uc.paysdk.core.CommonVars;
import cn.uc.paysdk.core.util.VersionUtils;
import cn.uc.paysdk.face.commons.*;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.*;
import java.util.zip.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpgradeCtrlTest {
	/**
	 * Package bytes by URL path, served to GET requests.
	 */
	private final Map<String, byte[]> packages = new HashMap<>();
	/**
	 * Callback outcomes in order: okN for success with status N, otherwise the error message.
	 */
	private final List<String> calls = new ArrayList<>();
	private HttpServer server;
	/**
	 * Reply for the next POST; answer() must set it before a check reaches the server.
	 */
	private JSONObject answer;
	/**
	 * Last POST body, kept so tests can assert what was sent.
	 */
	private String request;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		// Port 0 picks a free port; url() reads it back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// An empty default makes unknown paths answer 404 below.
			byte[] body = packages.getOrDefault(exchange.getRequestURI().getPath(), new byte[0]);
			if (exchange.getRequestMethod().equals("POST")) {
				request = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
				body = answer.toString().getBytes("UTF-8");
			}
			// A length of 0 selects chunked encoding; an empty body is sent as 404 so that
			// download fails.
			exchange.sendResponseHeaders(body.length == 0 ? 404 : 200, 0);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// CommonVars is static and shared by all tests, so each setUp points it at the new
		// activity and server.
		CommonVars.context = activity;
		CommonVars.serverUrl = url("/");
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** 游戏的调用方式，回调记入calls */
	private void check() {
		new UpgradeCtrl(activity, new SDKCallbackListener() {
			public void onSuccessful(int status, Object response) {
				calls.add("ok" + status);
			}

			public void onErrorResponse(SDKError error) {
				calls.add(error.getMessage());
			}
		}).checkUpdate();
	}

	/**
	 * Serves data at /ver and sets the next reply's check_result, update_type and ver, plus
	 * down_url, down_size and down_md5 that match data. Tests then change single fields to cause
	 * failures, e.g. removing down_md5 or adding 1 to down_size.
	 */
	private void answer(int checkResult, int updateType, String ver, byte[] data) throws Exception {
		packages.put("/" + ver, data);
		answer = new JSONObject().put("check_result", checkResult).put("update_type", updateType).put("ver", ver)
				.put("down_url", url("/" + ver)).put("down_size", data.length).put("down_md5", md5(data));
	}

	private static String md5(byte[] data) throws Exception {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
	}

	/** 升级包，动态库的内容为so */
	private static byte[] pack(String so) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// The one entry uses NativeApi.getLoadSDKPath(), the path the rollback tests read back
			// under the files directory.
			zip.putNextEntry(new ZipEntry(NativeApi.getLoadSDKPath()));
			// Versions are ASCII, so the default charset used here and in read() gives the same
			// text back.
			zip.write(so.getBytes());
		}
		return bytes.toByteArray();
	}

	private File file(String path) {
		return new File(activity.getFilesDir(), path);
	}

	private File so() {
		return new File(NativeApi.getSoFullPath(activity));
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()));
	}

	/**
	 * Reads what StatReporter and the upgrade flow store, e.g. upgrade holds the last event and
	 * onlineUpdateTime appears after an install.
	 */
	private String stat(String key) {
		return activity.getSharedPreferences("ucpaysdk", 0).getString(key, null);
	}

	@Test
	public void checkUpdate() throws Exception {
		ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
		NetworkInfo network = manager.getActiveNetworkInfo();
		// With no active network the first check should fail with 网络不可用!.
		Shadows.shadowOf(manager).setActiveNetworkInfo(null);
		check();
		Shadows.shadowOf(manager).setActiveNetworkInfo(network);
		// Stopping the server makes the version request fail, expected as response==null and the
		// get_remote_version_error stat.
		server.stop(0);
		check();
		assertEquals("upgrade.get_remote_version_error", stat("upgrade"));
		// setUp starts a new server on a new port and a new activity; calls is a field, so its
		// entries are kept.
		setUp();
		// check_result 0 means no update, giving ok0; the body sent must name the check service
		// and report pay_sdk_ver 4.8.0.
		answer(0, 1, "4.8.0", new byte[1]);
		check();
		JSONObject sent = new JSONObject(request);
		assertEquals("cn.uc.paysdk.update.check", sent.getString("service"));
		assertEquals("4.8.0", sent.getJSONObject("data").getString("pay_sdk_ver"));
		// Each pass drops one download field from a forced-upgrade reply, and each should fail
		// parameter validation with the same message.
		for (String key : new String[] {"down_url", "down_size", "down_md5"}) {
			answer(1, 1, "4.9.0", new byte[1]);
			answer.remove(key);
			check();
		}
		String error = "校验服务器返回的参数失败!";
		// Six outcomes in order: no network, no server, no update, then three rejected replies.
		assertEquals(List.of("网络不可用!", "检查版本失败:response==null", "ok0", error, error, error), calls);
	}

	@Test
	public void forcedUpgrade() throws Exception {
		byte[] first = upgradeTwice();
		// pack("4.9.1") is the same size as first, so a progress equal to first.length means the
		// whole second download was counted.
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(first.length, dialog.getProgress());
		// The dialog is dismissed once the download ends.
		assertFalse(dialog.isShowing());
		assertEquals("4.9.1", read(so()));
		assertNotNull(stat("onlineUpdateTime"));
		// After the second upgrade the backup holds the first package.
		assertArrayEquals(first, Files.readAllBytes(file("ucpaysdk/backup/resource.zip").toPath()));
		assertEquals(List.of("ok1", "ok1"), calls);
	}

	/** 两次强制升级，备份为第一个升级包 */
	private byte[] upgradeTwice() throws Exception {
		byte[] first = pack("4.9.0");
		answer(1, 1, "4.9.0", first);
		check();
		// No backup exists after the first install.
		assertFalse(file("ucpaysdk/backup").exists());
		answer(1, 1, "4.9.1", pack("4.9.1"));
		check();
		return first;
	}

	@Test
	public void forcedUpgradeErrors() throws Exception {
		byte[] data = pack("4.9.0");
		answer(1, 1, "4.9.0", data);
		// Clearing packages makes the download answer 404.
		packages.clear();
		check();
		assertEquals("upgrade.download_error", stat("upgrade"));
		answer(1, 1, "4.9.0", data);
		// The MD5 of empty data does not match the package, giving verify_download_file_failed.
		answer.put("down_md5", md5(new byte[0]));
		check();
		assertEquals("upgrade.verify_download_file_failed", stat("upgrade"));
		answer(1, 1, "4.9.0", data);
		// A size one byte too large should also fail verification, and the downloaded zip should
		// be removed.
		answer.put("down_size", answer.getInt("down_size") + 1);
		check();
		assertFalse(file("ucpaysdk/download/resource.zip").exists());
		// Bytes that are not a zip match the size and MD5 sent but fail to unzip.
		answer(1, 1, "4.9.0", "no zip".getBytes());
		check();
		assertEquals("upgrade.unzip_failed", stat("upgrade"));
		assertFalse(file("ucpaysdk/download/resource.zip").exists());
		assertFalse(so().exists());
		// Four failures in total and no success callback.
		assertEquals(4, calls.size());
		assertFalse(calls.contains("ok1"));
	}

	@Test
	public void backgroundUpgrade() throws Exception {
		byte[] first = pack("4.9.0");
		// update_type 0 is a background upgrade: ok0 comes back at once and the install finishes
		// later, so the loop polls up to 100 × 100 ms = 10 s for onlineUpdateTime.
		answer(1, 0, "4.9.0", first);
		check();
		answer(1, 0, "4.9.1", pack("4.9.1"));
		for (int i = 0; i < 100 && stat("onlineUpdateTime") == null; i++) {
			Thread.sleep(100);
		}
		check();
		File backup = file("ucpaysdk/backup/resource.zip");
		// Polls until the backup reaches the first package's size; length() is 0 while the file is
		// missing.
		for (int i = 0; i < 100 && backup.length() < first.length; i++) {
			Thread.sleep(100);
		}
		assertArrayEquals(first, Files.readAllBytes(backup.toPath()));
		assertEquals("4.9.1", read(so()));
		// Background upgrades show no dialog.
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(List.of("ok0", "ok0"), calls);
	}

	@Test
	public void rollbackToBackup() throws Exception {
		// check_result 2 asks for 4.9.0, the version in the backup, and packages are cleared so
		// that any download would fail.
		answer(2, 1, "4.9.0", upgradeTwice());
		packages.clear();
		check();
		assertEquals("4.9.0", read(so()));
		assertEquals("4.9.0", read(file(NativeApi.getLoadSDKPath())));
		// Temp and download leftovers must be gone after the restore.
		assertFalse(file("ucpaysdk/temp").exists());
		assertFalse(file("ucpaysdk/download/resource.zip").exists());
		assertEquals("4.9.0", CommonVars.currentVersion);
		assertEquals(List.of("ok1", "ok1", "ok1"), calls);
	}

	@Test
	public void rollbackByDownload() throws Exception {
		// 4.10.0 must rank above 4.9.0 segment by segment, although "4.10.0" sorts lower as text.
		assertTrue(VersionUtils.compare("4.10.0", "4.9.0") > 0);
		byte[] first = upgradeTwice();
		// The target 4.10.0 differs from the 4.9.0 backup, so it is downloaded, and the backup
		// stays the first package.
		answer(2, 1, "4.10.0", pack("4.10.0"));
		check();
		assertEquals("4.10.0", read(so()));
		assertEquals("4.10.0", read(file(NativeApi.getLoadSDKPath())));
		assertArrayEquals(first, Files.readAllBytes(file("ucpaysdk/backup/resource.zip").toPath()));
		assertEquals("4.10.0", CommonVars.currentVersion);
		assertEquals(List.of("ok1", "ok1", "ok1"), calls);
	}

	@Test
	public void rollbackToShell() throws Exception {
		// With no backup, a rollback to 4.9.0 installs the downloaded package and creates
		// UCPaySDK.
		answer(2, 1, "4.9.0", pack("4.9.0"));
		check();
		assertTrue(file("UCPaySDK").exists());
		// 4.8.0 is the pay_sdk_ver a fresh install reports, as checkUpdate asserts, and rolling
		// back to it should remove the downloaded library entirely.
		answer(2, 1, "4.8.0", pack("4.8.0"));
		check();
		assertFalse(file("UCPaySDK").exists());
		assertFalse(so().exists());
		assertFalse(file("ucpaysdk/download/resource.zip").exists());
		assertEquals("4.8.0", CommonVars.currentVersion);
		assertEquals(List.of("ok1", "ok1"), calls);
	}
}
