/*
 * Extracts every zip entry under dir and overwrites existing files. Any IOException gives false,
 * including one from input that is not a zip, and files already written stay in place.
 */
package cn.uc.paysdk.upgrade.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtils {
	/** 解压zip的所有条目到dir */
	public static boolean unzip(Context context, String zip, String dir) {
		try (ZipFile file = new ZipFile(zip)) {
			for (ZipEntry entry : Collections.list(file.entries())) {
				// Entry names are joined to dir as given, so an entry a/b.so lands at dir/a/b.so.
				File target = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// Parent folders are created here because a zip need not contain directory
				// entries, or may list them after the files.
				target.getParentFile().mkdirs();
				Files.copy(file.getInputStream(entry), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
