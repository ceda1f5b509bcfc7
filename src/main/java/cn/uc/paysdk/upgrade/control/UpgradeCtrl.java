/*
 * Checks a server for a newer version of the payment SDK's resource package, then downloads it,
 * rolls back to a backup, or does nothing, and reports the outcome to an SDKCallbackListener.
 * checkUpdate sends a signed request and passes the JSON reply to handleCheckResponse, which picks
 * a path from check_result, the server version and update_type. downloadAndVerify and
 * verifyLocalZip both unzip into the temp folder and copy the native library to its load path.
 * handleRollback then swaps the unzipped folder into the live SDK folder. The backupFailed field
 * links these methods: it is reset for each response and read inside downloadAndVerify, including
 * from the background download thread.
 */
package cn.uc.paysdk.upgrade.control;

import android.app.Activity;
import android.text.TextUtils;

import cn.uc.paysdk.core.CommonVars;
import cn.uc.paysdk.core.SharedPrefs;
import cn.uc.paysdk.core.util.HttpClient;
import cn.uc.paysdk.core.util.FileUtils;
import cn.uc.paysdk.core.util.VersionUtils;
import cn.uc.paysdk.stat.StatReporter;
import cn.uc.paysdk.stat.util.DateFormatter;
import cn.uc.paysdk.common.utils.NativeApi;
import cn.uc.paysdk.face.commons.SDKCallbackListener;
import cn.uc.paysdk.face.commons.SDKError;
import cn.uc.paysdk.upgrade.download.Downloader;
import cn.uc.paysdk.upgrade.view.ProgressReporter;
import cn.uc.paysdk.upgrade.util.Logger;
import cn.uc.paysdk.upgrade.util.UpgradeCleaner;
import cn.uc.paysdk.upgrade.util.Md5Computer;
import cn.uc.paysdk.upgrade.util.NetworkType;
import cn.uc.paysdk.upgrade.util.ZipUtils;

import java.io.File;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 升级模块
 * 
 */
public class UpgradeCtrl {
	private static final String LOG_TAG = "UpgradeCtrl";
	/**
	 * Sent to the server as pay_sdk_ver; the local version comparisons use shellVersion instead.
	 */
	private static final String SDK_VERSION = "4.8.0";
	/** 当前无升级 */
	private static final int RESULT_NO_UPDATE = 0;
	/** 有升级，无需回滚 */
	private static final int RESULT_UPDATE_AVAILABLE = 1;
	/** 回滚已存在备份文件 */
	private static final int RESULT_ROLLBACK = 2;
	/** 后台升级 */
	private static final int UPDATE_TYPE_BACKGROUND = 0;
	/** 强制升级 */
	private static final int UPDATE_TYPE_FORCE = 1;
	/** 失败 */
	private static final int STATUS_FAILED = 0;
	/** 成功 */
	private static final int STATUS_SUCCESS = 1;
	/** 根目录名称 */
	private static final String ROOT_DIR_NAME = "ucpaysdk";
	/** 临时文件夹名称 */
	private static final String TEMP_DIR_NAME = "temp";
	/** 下载文件夹名称 */
	private static final String DOWNLOAD_DIR_NAME = "download";
	/** 资源文件名称 */
	private static final String RESOURCE_ZIP_NAME = "resource.zip";
	/** 备份文件夹名称 */
	private static final String BACKUP_DIR_NAME = "backup";
	private static final String SDK_DIR_NAME = "UCPaySDK";
	private static final String TEMP_ZIP_NAME = "temp.zip";
	/** 本地备份文件无法用于回滚，需要重新下载 */
	private boolean backupFailed = false;

	/** 当前上下文 */
	private final Activity activity;
	
	/** 回调接口 */
	private final SDKCallbackListener callbackListener;
	/** 临时文件夹 */
	private final String tempDir;
	private final String downloadDir;
	private final String resourceZipPath;
	private final String tempZipPath;
	/** 备份文件的全路径 */
	private final String backupZipPath;
	private final String sdkDir;
	/**
	 * Read once in the constructor and compared with the server's ver to decide between rollback,
	 * reset or no action.
	 */
	private final String shellVersion;

	/** 构造函数 */
	public UpgradeCtrl(Activity activity, SDKCallbackListener callbackListener) {
		this.activity = activity;
		this.callbackListener = callbackListener;

		// 初始化目录
		String rootDir = activity.getFilesDir() + File.separator + ROOT_DIR_NAME;
		// All paths hang off the app's files directory, for example
		// <filesDir>/ucpaysdk/download/resource.zip for the download. The live SDK folder sits
		// directly in <filesDir>/UCPaySDK, beside the ucpaysdk root rather than inside it.
		tempDir = rootDir + File.separator + TEMP_DIR_NAME;
		downloadDir = rootDir + File.separator + DOWNLOAD_DIR_NAME;
		resourceZipPath = downloadDir + File.separator + RESOURCE_ZIP_NAME;
		tempZipPath = downloadDir +  File.separator + TEMP_ZIP_NAME;
		// The backup lives outside the download folder, so deleting resource.zip or temp.zip never
		// touches it.
		backupZipPath = rootDir + File.separator + BACKUP_DIR_NAME+ File.separator + RESOURCE_ZIP_NAME;
		sdkDir =  activity.getFilesDir()+File.separator+SDK_DIR_NAME;
		shellVersion = FileUtils.getShellVersion(activity);
	}

    /**
     * 处理回滚
     * @param version
     */
    private void handleRollback(String version){
         // The old SDK folder is deleted before the rename, which clears the target path for
         // temp/UCPaySDK. The rename outcome is only logged; the temp folder is still cleared and
         // currentVersion still set either way.
         Logger.debug(LOG_TAG, "handleRollback start...");
         // 删除SDK下面的文件
         FileUtils.delete(sdkDir); 
         // 重命名temp
         String src =tempDir+ File.separator + SDK_DIR_NAME;
         boolean resultRename = new File(src).renameTo(
                  new File(sdkDir));
         Logger.debug(LOG_TAG, "重命名文件夹"+ (resultRename?"成功":"失败")
                          +" src:"+ src+ "  dest"+ sdkDir);   
         //清空临时文件夹
         UpgradeCleaner.clearTempDir();  
         // 更新版本
         CommonVars.currentVersion = version;   
    }

	/**
	 * 向用户报告错误
	 * 
	 * @param errInfo
	 *            错误信息
	 * @param notify
	 *            是否需要通知用户.
	 */
	private void reportError(String errInfo, boolean notify) {
		// Every error is logged with code 8013; the listener hears about it only when notify is
		// true, so background downloads fail silently.
		Logger.error(LOG_TAG, 8013, errInfo);
		if (notify) {
			callbackListener.onErrorResponse(new SDKError(errInfo));
		}
	}

	/** 处理查询响应 */
	private void handleCheckResponse(final JSONObject response) {

		// optInt yields 0 when the key is absent, which equals RESULT_NO_UPDATE and leads to the
		// no-update callback.
		int checkResult = response.optInt("check_result");
		final String downMd5 = response.optString("down_md5");
		final String version = response.optString("ver");
		// Reset for each response, because it steers the branches below and the download steps in
		// downloadAndVerify.
		backupFailed = false;
		Logger.debug(LOG_TAG, "检查版本成功checkResult:" + checkResult + ";version="+version);
		// Three rollback cases. If the server version is above shellVersion, the local backup is
		// tried first. If it is equal, the SDK folder and native library are deleted. If it is
		// lower, nothing happens here and the final else-if reports 0.
		if (checkResult == RESULT_ROLLBACK) {
			if(VersionUtils.compare(version, shellVersion) > 0){
				if(verifyLocalZip(downMd5,backupZipPath)){
					handleRollback(version);
					callbackListener.onSuccessful(STATUS_SUCCESS, null);
				}
				else{
					// A missing or mismatched backup turns the rollback into a foreground download
					// through the update branch below.
					backupFailed =true;
				}
			}
			else if(VersionUtils.compare(version, shellVersion) == 0){
				// 删除SDK下面的文件
               FileUtils.delete(sdkDir); 
               //删除so
               FileUtils.delete(NativeApi.getSoFullPath(activity));
               callbackListener.onSuccessful(STATUS_SUCCESS, null);
               CommonVars.currentVersion = version;  
			}
		    // In every rollback case the current resource.zip is discarded.
		    FileUtils.delete(resourceZipPath); 			 
		}

		// When neither this branch nor a completed rollback applies, the trailing else-if sends
		// onSuccessful(0), which covers no update and a rollback to a lower version. A successful
		// or equal-version rollback has already called back, so it is not called twice.
		if (checkResult == RESULT_UPDATE_AVAILABLE || backupFailed) {
			int updateType = response.optInt("update_type");
			final String downUrl = response.optString("down_url");
			final int downSize = response.optInt("down_size");
			Logger.debug(LOG_TAG, "检查版本详细参数checkResult:" + checkResult + " version:" + version
					+ " update_type:" + updateType + " down_url:" + downUrl + " size:" + downSize + " md5:" + downMd5);
			// A missing URL or MD5, or a size of zero or less, aborts the update and always
			// notifies the listener.
			if (TextUtils.isEmpty(downUrl) || downSize <= 0 || TextUtils.isEmpty(downMd5)) {
				StatReporter.report("upgrade", "upgrade.response_data_parse_error", CommonVars.context);
				reportError("校验服务器返回的参数失败!",true);
			}
			else{
			// 后台升级，不展示UI
			if (updateType != UPDATE_TYPE_FORCE && !backupFailed) {
				// Background upgrade. The download runs on a new thread with no progress UI, and
				// backupFailed is false here. On success, temp.zip, the copy of the earlier
				// resource.zip, becomes the new backup.
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (downloadAndVerify(downUrl, downSize, downMd5, false, version)) {
							// 升级成功
							FileUtils.copyFile(tempZipPath,backupZipPath);
						} else {
							FileUtils.delete(tempZipPath); 
						}
					}
				}).start();
				// Called right away with 0, before the background download finishes; its result
				// never reaches the listener.
				callbackListener.onSuccessful(STATUS_FAILED, null);
			}
			
			else {
				// A forced update or a failed backup downloads on the calling thread with progress
				// UI, so this call blocks until downloadAndVerify returns.
				Logger.debug(LOG_TAG, "升级类型为强制升级或回滚!");
				// 前台升级，展示UI
				if (downloadAndVerify(downUrl, downSize, downMd5, true, version)) {
					// 升级成功
					callbackListener.onSuccessful(STATUS_SUCCESS, null);
					// On the rollback path the backup is left alone.
					if(!backupFailed){
					   FileUtils.copyFile(tempZipPath,backupZipPath);
					}
				} else {
					FileUtils.delete(tempZipPath); 
				}
			}
		    }
		} else if (checkResult != RESULT_ROLLBACK || VersionUtils.compare(version, shellVersion) < 0) {
			// 无升级
			callbackListener.onSuccessful(STATUS_FAILED, null);
		}
	}

	/** 下载并校验文件，并更新版本 如 resource.zip 动态库 版本信息 */
	private boolean downloadAndVerify(String downUrl, int downSize, final String expectedMd5, boolean notify, String version) {
		boolean success = false;
		// 不是回滚则下载新的文件
		if(!backupFailed){
		   // Saves the current package as temp.zip before the download overwrites resource.zip;
		   // the caller later promotes or deletes that copy.
		   FileUtils.copyFile(resourceZipPath,tempZipPath);
		}
		// 创建进度报告器
		ProgressReporter progressReporter = null;
		// Without notify, progressReporter stays null and is passed to Downloader that way.
		if (notify) {
			progressReporter = new ProgressReporter(activity, downSize);
		}

		// 创建MD5计算器
		final Md5Computer md5Computer = new Md5Computer();

		// 创建下载监听器
		Downloader.DownloadListener listener = new Downloader.DownloadListener() {
			@Override
			public void onStart() {
				// Resetting on start lets the digest and byte count cover only the bytes of this
				// download.
				md5Computer.reset();
			}

			@Override
			public void onData(byte[] buffer, int off, int len) {
				md5Computer.update(buffer, off, len);
			}
		};

		// The bytes are streamed into resource.zip while the listener feeds the same bytes to the
		// MD5 computer.
		if (!Downloader.download(downUrl, downloadDir, resourceZipPath, progressReporter, listener)) {
			// 下载失败
			StatReporter.report("upgrade", "upgrade.download_error", CommonVars.context);
			reportError("下载文件失败!", notify);
			success = false;
		} else {
			Logger.debug(LOG_TAG, "完成下载，开始校验数据!");
			// 校验MD5
			Logger.debug(LOG_TAG, "检查版本详细参数getDigest:" + md5Computer.getDigest() + ":md5Computer.getLength()=" + md5Computer.getLength());
			// The hex digest is compared case-insensitively, and the byte count must equal
			// down_size exactly. For example, the right MD5 with 1023 bytes against a size of 1024
			// is still rejected.
			if (!expectedMd5.equalsIgnoreCase(md5Computer.getDigest()) || md5Computer.getLength() != downSize) {
				// 校验失败
				// 删除下载失败的文件
				FileUtils.delete(resourceZipPath);
				StatReporter.report("upgrade", "upgrade.verify_download_file_failed", CommonVars.context);
				reportError("校验md5失败,删除已下载文件 " + resourceZipPath + "!", notify);
				success = false;
			} else {
				Logger.debug(LOG_TAG, "完成数据校验，开始解压缩!");
				// Unzips into tempDir, the same folder handleRollback later moves from.
				if (!ZipUtils.unzip(activity, resourceZipPath, tempDir)) {
					// 解压失败
					// 删除解压失败的文件
					FileUtils.delete(resourceZipPath);
					StatReporter.report("upgrade", "upgrade.unzip_failed", CommonVars.context);
					reportError("解压失败,删除已下载文件：" + resourceZipPath + " 删除下载文件夹：" + downloadDir + "!", notify);
					success = false;
				} else {
					Logger.debug(LOG_TAG, "解压缩成功From:" + resourceZipPath + " To:" + tempDir + " To:" + downloadDir);
					//删除老的so
                    String targetFile = NativeApi.getSoFullPath(activity);
                    //解压目录下的路径
                    String fileFullPath = tempDir + File.separator + NativeApi.getLoadSDKPath();
                    // The unzipped library at tempDir plus NativeApi.getLoadSDKPath() is copied
                    // over the library path the SDK uses.
                    Logger.debug(LOG_TAG, "targetFile="+targetFile+"\n fileFullPath="+fileFullPath);
                    //复制新的so                 
                    FileUtils.copyFile(fileFullPath, targetFile);	
                    //回滚则清空文件夹并更新version
                    if(backupFailed){
                      // Only on the rollback path is the unzipped folder swapped into the live SDK
                      // folder here.
                      handleRollback(version);
                    }
					// The time is stored only after a successful unzip and library copy.
					SharedPrefs.putString(activity, "onlineUpdateTime", DateFormatter.format(new Date()));
					success = true;
				}
			}
		}
		return success;
	}
	
	/**
	 * Returns true only if the zip exists, its MD5 matches serMd5 exactly (case-sensitive, unlike
	 * the download check) and it unzips. The library is copied only after a successful unzip.
	 */
	private boolean verifyLocalZip(String serMd5,String zipPath){
		 boolean success = false;
		 //判断备份文件是否存在
		 File file = new File(zipPath);
		 if(file.exists()){
		    // 备份文件存在则计算md5
		    String zipMd5 = FileUtils.getFileMd5(zipPath);
		    Logger.debug(LOG_TAG, "serMd5=" + serMd5+"\nzipMd5="+zipMd5);
		    if (serMd5.equals(zipMd5)) {
			    success = ZipUtils.unzip(activity, zipPath, tempDir);
			    //删除老的so
                String targetFile = NativeApi.getSoFullPath(activity);
                //解压目录下的路径
                String fileFullPath = tempDir + File.separator + NativeApi.getLoadSDKPath();
                Logger.debug(LOG_TAG, "targetFile="+targetFile+"\n fileFullPath="+fileFullPath);
                //复制新的so                 
                if (success) {
                    FileUtils.copyFile(fileFullPath, targetFile);
                }
		    }
		 }
		return success;
	}
	
	/** 检测升级时调用该方法 */
	public void checkUpdate() {
		// 检查网络环境
		 Logger.debug(LOG_TAG, "检查网络状态...");
		// Without a network the listener gets an error, and no request is sent.
		if (!HttpClient.isNetworkAvailable(activity)) {
			// 网络不可用
			callbackListener.onErrorResponse(new SDKError("网络不可用!"));
			return;
		}
		Logger.debug(LOG_TAG, "网络状态可用， 加载密钥信息!");
		// 请求中心服务器校验升级
		Logger.debug(LOG_TAG, "加载密钥信息成功， 开始检查版本!");
		// The request is made synchronously, and a null result is treated as a failure to reach
		// the server.
		JSONObject response = UpgradeRequest.request(CommonVars.serverUrl, CommonVars.context, new UpgradeRequest.RequestCallback() {

			@Override
			public void buildParams(JSONObject params) throws JSONException {
				params.put("game_ver", CommonVars.gameVersion);
				params.put("game_sdk_ver", CommonVars.gameSdkVersion);
				params.put("pay_sdk_ver", SDK_VERSION);
				params.put("channel_id", CommonVars.channelId);
				params.put("imei", CommonVars.imei);
				params.put("network", NetworkType.getNetworkType(activity));
				params.put("ucid", CommonVars.ucid);
				Logger.debug(LOG_TAG, "构建检查升级业务参数："+params.toString());
			}

			@Override
			public String getMethodName() {
				return "cn.uc.paysdk.update.check";
			}

			@Override
			public String getSignType() {
				// signMode 1 selects RSA_BIZ; any other value selects RSA.
				return CommonVars.signMode == 1 ? "RSA_BIZ" : "RSA";
			}

		});
		Logger.debug(LOG_TAG, "CommonVars.SDK_SHELL_VERSION="+SDK_VERSION+";mShellVersion="+shellVersion);
		// 是否响应
		if (response == null) {
			// 发送无响应的日志
			StatReporter.report("upgrade", "upgrade.get_remote_version_error", CommonVars.context);
			// A missing response always notifies the listener, and handleCheckResponse is skipped.
			reportError("检查版本失败:response==null", true);
			return;
		}

		// 是否找到新版本
		handleCheckResponse(response);
	}
}
