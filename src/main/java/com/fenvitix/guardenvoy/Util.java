/*
 * Shared helpers: server URLs built from BuildConfig hosts, typed getters and setters over the
 * private "envoy" SharedPreferences, date formatting and parsing, bitmap loading and rounding, and
 * external storage checks. The preference helpers go through HealthDayApplication.getContext(), so
 * they work only after the application object has been created.
 */
package com.fenvitix.guardenvoy;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Util {

	public static final String URI_APP_SERVER = "http://" + BuildConfig.JAVALOGINSERVER + "/app";
	public static final String URI_FILE_SERVER = "http://" + BuildConfig.JAVAFILESERVER + "/upload";
	public static final String LOCAL_MEDIA_PICTURE_RELATIVE_PATH = Environment.DIRECTORY_PICTURES + "/Watch";

	private static SharedPreferences prefs() {
		return HealthDayApplication.getContext().getSharedPreferences("envoy", Context.MODE_PRIVATE);
	}

	public static boolean getPrefKeyValue(String key, boolean defValue) {
		return prefs().getBoolean(key, defValue);
	}

	public static int getPrefKeyValue(String key, int defValue) {
		return prefs().getInt(key, defValue);
	}

	public static String getPrefKeyValue(String key, String defValue) {
		return prefs().getString(key, defValue);
	}

	public static void setPrefKeyValue(String key, boolean value) {
		// apply writes to disk in the background, and later getters see the new value at once.
		prefs().edit().putBoolean(key, value).apply();
	}

	public static void setPrefKeyValue(String key, int value) {
		prefs().edit().putInt(key, value).apply();
	}

	public static void setPrefKeyValue(String key, String value) {
		prefs().edit().putString(key, value).apply();
	}

	public static String getAppId() {
		return BuildConfig.APPLICATION_ID;
	}

	public static String formatDateTime(Date date, String format) {
		// A new SimpleDateFormat is made for each call, since that class is not thread-safe. The
		// default locale and time zone are used.
		return new SimpleDateFormat(format, Locale.getDefault()).format(date);
	}

	public static String formatDateTime(long millis, String format) {
		return formatDateTime(new Date(millis), format);
	}

	public static String formatDateTime(Calendar cal, String format) {
		return formatDateTime(cal.getTime(), format);
	}

	/** The date and the time of day of millis, joined by separator. */
	public static String formatDateTime(Context context, long millis, String separator) {
		// The date as yyyy-MM-dd, then the separator, then the time in the device's 12- or 24-hour
		// setting.
		return formatDate(context, millis) + separator + DateFormat.getTimeFormat(context).format(new Date(millis));
	}

	public static String format24HourTime(Calendar cal, String format) {
		return formatDateTime(cal, format);
	}

	public static String format24HourTime(Context context, Calendar cal, String format) {
		return formatDateTime(cal, format);
	}

	public static String formatDate(Context context, long millis) {
		// Ignores the device's date settings and gives yyyy-MM-dd in the default time zone.
		return formatDateTime(millis, "yyyy-MM-dd");
	}

	public static String formatTime(Context context, Calendar cal) {
		return DateFormat.getTimeFormat(context).format(cal.getTime());
	}

	/** Null when the text does not match the format. */
	public static Date StrToDate(String str, String format) {
		try {
			// parse reads from the start of str and may ignore trailing text; only a failure at
			// the start returns null.
			return new SimpleDateFormat(format, Locale.getDefault()).parse(str);
		} catch (ParseException e) {
			return null;
		}
	}

	/** Midnight at the start of the given day; month is zero-based. */
	public static Date getDate(int year, int month, int day) {
		Calendar cal = Calendar.getInstance();
		// clear zeroes every field first, so the result is local midnight and not the current time
		// of day.
		cal.clear();
		// Because month is zero-based, getDate(y, 0, 1) is the first of January of year y.
		cal.set(year, month, day);
		return cal.getTime();
	}

	public static Bitmap getLoacalBitmap(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/** The picture at path with round corners, or null when it cannot be read. */
	public static Bitmap getRoundedCornerBitmap(String path) {
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap == null) {
			return null;
		}
		// The output is a transparent ARGB_8888 bitmap of the same size, so the corners cut away
		// stay see-through.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// The radius is half the shorter side, so a 200×100 picture gets radius 50 and its short
		// ends are fully round.
		float radius = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2f;
		canvas.drawRoundRect(rect, radius, radius, paint);
		// SRC_IN keeps the bitmap's pixels only where the round rect was drawn.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return output;
	}

	public static boolean isExistSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** At least 1 MB free on external storage. */
	public static boolean diskSpaceAvailable() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// 1024 * 1024 bytes is 1 MB, and exactly 1 MB free returns false.
		return stat.getAvailableBytes() > 1024 * 1024;
	}
}
