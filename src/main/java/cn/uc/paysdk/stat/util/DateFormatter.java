/*
 * Formats a date as yyyy-MM-dd HH:mm:ss in the device's default time zone.
 */
package cn.uc.paysdk.stat.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatter {
	public static String format(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
	}
}
