/*
 * Static file helpers for the upgrade flow that never throw checked exceptions: failures give
 * null, print a stack trace, or are ignored.
 */
package cn.uc.paysdk.core.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Scanner;

public class FileUtils {
	/** 删除文件或文件夹 */
	public static void delete(String path) {
		File file = new File(path);
		// listFiles gives null for a plain file or a missing path, so the recursion stops there,
		// and a missing path ends as a no-op.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child.getPath());
			}
		}
		// Children are removed first because File.delete fails on a non-empty directory; the
		// result is ignored.
		file.delete();
	}

	/** 复制文件，源文件不存在则不复制 */
	public static void copyFile(String from, String to) {
		File source = new File(from), target = new File(to);
		if (!source.exists()) {
			return;
		}
		// The target path needs a parent directory part, since getParentFile is used without a
		// null check.
		target.getParentFile().mkdirs();
		try {
			Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static String getFileMd5(String path) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(new File(path).toPath()));
			// %032x left-pads with zeros, so a digest whose first byte is 0x0a still gives 32 hex
			// characters starting with 0a.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			return null;
		}
	}

	/** 应用内置SDK的版本，见assets/shell_version */
	public static String getShellVersion(Context context) {
		try (Scanner scanner = new Scanner(context.getAssets().open("shell_version"))) {
			// Only the first whitespace-separated token of the asset is returned.
			return scanner.next();
		} catch (IOException e) {
			return null;
		}
	}
}
