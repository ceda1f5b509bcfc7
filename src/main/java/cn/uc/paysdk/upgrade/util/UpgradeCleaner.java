/*
 * Deletes the files/ucpaysdk/temp tree; CommonVars.context must be set first, or this throws
 * NullPointerException.
 */
package cn.uc.paysdk.upgrade.util;

import cn.uc.paysdk.core.CommonVars;
import cn.uc.paysdk.core.util.FileUtils;

import java.io.File;

public class UpgradeCleaner {
	/** 清空升级的临时文件夹 */
	public static void clearTempDir() {
		FileUtils.delete(CommonVars.context.getFilesDir() + File.separator + "ucpaysdk" + File.separator + "temp");
	}
}
