/*
 * Static helpers used across the app. They cover null-tolerant JSONObject getters and setters, and
 * calendar conversions that count hours before a configurable changeover hour as part of the
 * previous working day. They also cover hex and byte utilities, device identification from the
 * Wi-Fi or Ethernet MAC, photo timestamp discovery and quiet resource closing. Every method is
 * static and no state is shared beyond the TAG constant. Most failures are turned into defaults
 * (null, -1, "", or the caller's default) rather than thrown.
 */
package com.jalmeno.kokotime_recorder.util;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.Selector;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtil {
	private static final String TAG = "AppUtil";
	/**
	 * True for null, for "" and for whitespace-only strings such as "  \t".
	 */
	public static boolean isBlank(String str) {
		return (str == null || str.trim().length() == 0);
	}
	/**
	 * A null value is skipped so the key stays absent instead of being written; putLong and
	 * putString follow the same rule.
	 */
	public static void putInteger(JSONObject jo, String key, Integer value) {
		if (null == value ) {
			return;
		}
		try {
			jo.put(key, value);
		} catch (JSONException e) {
			logException(e);
		}
	}

	public static void putLong(JSONObject jo, String key, Long value) {
		if (null == value ) {
			return;
		}
		try {
			jo.put(key, value);
		} catch (JSONException e) {
			logException(e);
		}
	}

	public static void putString(JSONObject jo, String key, String value) {
		if (null == value ) {
			return;
		}
		try {
			jo.put(key, value);
		} catch (JSONException e) {
			logException(e);
		}
	}

	/**
	 * Returns null both when the key is missing and when its value is not a JSON object.
	 */
	public static JSONObject optJSONObject(JSONObject jo, String key) {
		JSONObject obj = null;
		if (jo.has(key)) {
			try {
				obj = jo.getJSONObject(key);
			} catch (JSONException e) {
				logException(e);
				obj = null;
			}
		}
		return obj;
	}

	public static void putJSONObject(JSONObject jo, String key, JSONObject value) {
		try {
			jo.put(key, value);
		} catch (JSONException e) {
			logException(e);
		}
	}

	/**
	 * The caller's default comes back when the key is absent or getInt fails, e.g. on a
	 * non-numeric string; optLong and optString work the same way.
	 */
	public static int optInt(JSONObject jo, String key, int defaultValue) {
		if (jo.has(key)) {
			try {
				defaultValue = jo.getInt(key);
			} catch (JSONException e) {
				logException(e);
			}
		}
		return defaultValue;
	}

	public static long optLong(JSONObject jo, String key, long defaultValue) {
		if (jo.has(key)) {
			try {
				defaultValue = jo.getLong(key);
			} catch (JSONException e) {
				logException(e);
			}
		}
		return defaultValue;
	}

	public static String optString(JSONObject jo, String key, String defaultValue) {
		if (jo.has(key)) {
			try {
				defaultValue = jo.getString(key);
			} catch (JSONException e) {
				logException(e);
			}
		}
		return defaultValue;
	}

	/**
	 * Parses the eight-digit yyyymmdd key as an int, so later working days compare as larger
	 * numbers.
	 */
	public static int getDayNumber(long timestamp, int hourOfDayChangeOver) {
		return Integer.valueOf(getDateKey(timestamp, hourOfDayChangeOver));
	}

	/**
	 * With changeover 5, 03:00 on the 10th yields the 9th's key while 05:00 yields the 10th's; a
	 * changeover of 0 never shifts the day.
	 */
	public static String getDateKey(long timestamp, int hourOfDayChangeOver) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timestamp);
		if (calendar.get(Calendar.HOUR_OF_DAY) < hourOfDayChangeOver) {
			calendar.add(Calendar.DAY_OF_MONTH, -1);
		}

		String key = String.format("%04d%02d%02d",calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
		return key;
	}

	/**
	 * Returns the start of a monthly period that ends on this timestamp's day, keeping its time of
	 * day. Adding and then removing one day detects the last day of a month, and in that case the
	 * result is day 1 of the same month. Otherwise it steps back one month and forward one day, so
	 * the 15th gives the 16th of the previous month.
	 */
	public static long getPeriodStart(long timestamp) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timestamp);
		int month = calendar.get(Calendar.MONTH);
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		int nextDayMonth = calendar.get(Calendar.MONTH);
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		if (month != nextDayMonth) {
			calendar.set(Calendar.DAY_OF_MONTH, 1);
		} else {
			calendar.add(Calendar.MONTH, -1);
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}
		return calendar.getTimeInMillis();
	}

	/**
	 * Hours before the changeover continue past 24 so a shift stays on one working day: 02:30 with
	 * changeover 5 prints "26:30". A timestamp of 0 means unset and yields "".
	 */
	public static String formatTimeOfDay(long timestamp, int hourOfDayChangeOver) {
		if (0 == timestamp) {
			return "";
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timestamp);
		String strTime;
		if (calendar.get(Calendar.HOUR_OF_DAY) < hourOfDayChangeOver) {
			strTime = String.format("%02d:%02d",calendar.get(Calendar.HOUR_OF_DAY)+24, calendar.get(Calendar.MINUTE));
		} else {
			strTime = String.format("%02d:%02d",calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
		}
		return strTime;
	}

	public static String formatDateTime(long timestamp) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timestamp);

		return String.format("%04d-%02d-%02dT%02d:%02d",calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
	}

	/**
	 * Convert a date to a serial day number counted from 1900-01-01 (day 1),
	 * keeping the 1900-02-29 leap-year quirk of spreadsheet dates.
	 *
	 * @param year,month,day The date.
	 * @return The serial day number of the specified date.
	 */
	public static int toJulianDay(int year, int month, int day) {
		if ( 29 == day && 2 == month && 1900 == year ) {
			return 60;
		}
		// Integer-only Julian day formula rebased by 2415019; year 1900, month 1, day 1 produces 2
		// here before the shift below turns it into 1. Java division truncates toward zero, so
		// (month-14)/12 is -1 for months 1 and 2 and 0 for the rest.
		long jdn = (year+4800+(month-14)/12)*1461/4+(month-2-(month-14)/12*12)*367/12-(year+4900+(month-14)/12)/100*3/4+day-32075-2415019;

		return (int) (jdn <= 60 ? jdn - 1 : jdn); // dates before the fake 1900-02-29 shift back by one
	}

	public static String toJulianDateString(long timestamp) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timestamp);
		int jdn = toJulianDay(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
		// Only hours and minutes count and seconds are dropped; noon adds 43200 / 86400.0 = 0.5 to
		// the day number.
		long seconds = 60 * (60 * calendar.get(Calendar.HOUR_OF_DAY) + calendar.get(Calendar.MINUTE));

		return Double.toString(jdn + seconds / 86400.0);
	}

	public static String bytesToUtf8(byte[] bytes) {
		String strText;
		try {
			strText = new String(bytes, "UTF-8");
		} catch (Exception ex) {
			logException(ex);
			strText = "";
		}
		return strText;
	}

	/**
	 * Uppercase hex without separators; %02X formats a negative byte as unsigned, so -1 gives
	 * "FF". If size runs past the array, the digits built so far are returned.
	 */
	public static String toHex(byte[] data, int size) {
		StringBuffer sb = new StringBuffer();
		String strByte;
		try {
			for (int n = 0; n < size; ++n) {
				strByte = String.format("%02X", data[n]);
				sb.append(strByte);
			}
		} catch (Throwable e) {
			logException(e);
		}

		return sb.toString();
	}

	public static String toHexString(byte[] data) {
		return toHexString(data, 0, data.length);
	}
	public static String toHexString(byte[] data, int size) {
		return toHexString(data, 0, size);
	}
	/**
	 * Colon-separated form: {0x0A, 0xFF} gives "0A:FF", with no colon after the last byte.
	 */
	public static String toHexString(byte[] data, int offset, int size) {
		StringBuffer sb = new StringBuffer();
		String temp;
		try {
			for (int n = offset; n < offset + size; ) {
				temp = String.format("%02X", data[n]);
				sb.append(temp);
				++n;
				if (n != offset + size) {
					sb.append(":");
				}
			}
		} catch (Throwable e) {
			logException(e);
		}

		return sb.toString();
	}

	/**
	 * Returns -1 for text that is not an int; an input of "-1" returns the same value.
	 */
	public static int parseIntSafe(String eventCode) {
		int num;
		try {
			num = Integer.valueOf(eventCode);
		} catch (NumberFormatException e) {
			num = -1;
		}
		return num;
	}

	/**
	 * Uses the Wi-Fi MAC address first. When that is null or empty and the active network is
	 * Ethernet, it falls back to the eth0 address read from sysfs. Returns "" when neither source
	 * yields a value.
	 */
	public static String getDeviceId(Context context) {
		WifiManager wifimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiinfo = wifimanager.getConnectionInfo();
		String device1 = wifiinfo.getMacAddress();

		if(device1 == null ){
			device1 = "";
		}
		if(device1.length() == 0){
			// Wi Fi has macaddress null. so get ethernet device address
			ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
			if ( (networkInfo != null) && (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) ) {
				String device2 = readEthernetMac();
				if (null != device2 && !isBlank(device2) ) {
					device1 = device2;
				}
			}
		}
		logDebug(TAG, "device number:" + device1);

		return device1;
	}

	//Ethernetのmacアドレスを取得
	private static String readEthernetMac(){
		try {
			// Keeps the first 17 characters, the length of six colon-separated hex pairs, which
			// drops any trailing newline; a null or short read throws and null is returned.
			return readFileText("/sys/class/net/eth0/address").toUpperCase().substring(0, 17);
		}
		catch (Exception e2) {
			e2.printStackTrace();
		}
		return null;
	}

	//ファイルに書いてある内容を取得する
	private static String readFileText(String filename){
		String result = null;
		BufferedReader buff = null;

		try {
			buff = new BufferedReader(new FileReader(filename));
			char[] buf = new char[1024];
			StringBuffer s = new StringBuffer(1000);
			for (;;) {
				int len = buff.read(buf);
				if (-1 == len) break;
				s.append(String.valueOf(buf, 0, len));
			}
			result = s.toString();
		} catch (Exception e2) {
		} finally {
			try {buff.close();}catch (Exception e) {}
		}

		return result;
	}

	/**
	 * Collects timestamps from files named "<digits>.jpg" in the public Pictures/timeclock
	 * directory, in listFiles order. Returns an empty list when the directory is missing or cannot
	 * be listed.
	 */
	public static LinkedList<Long> listPhotoTimestamps() {
		LinkedList<Long> stamps = new LinkedList<>();
		File strDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File dir = new File(strDir, "timeclock");
		if (dir.isDirectory()) {
			File targets[] = dir.listFiles();
			if (null == targets) {
				return stamps;
			}
			File p;
			String name;
			Long stamp;
			for (int idx = 0; idx < targets.length; ++idx) {
				p = targets[idx];
				name = p.getName();
				if (name.endsWith(".jpg")) {
					// Names are expected to be "<millis>.jpg"; a name that is not a number is skipped.
					try {
						stamp = Long.valueOf(name.substring(0, name.length() - 4));
					} catch (NumberFormatException e) {
						continue;
					}
					stamps.add(stamp);
				}
			}
			return stamps;
		} else {
			return new LinkedList<Long>();
		}
	}

	/**
	 * A blank device id yields "" without hashing; otherwise the id joined with the device model
	 * goes to Sha256Utils.sha256Hex.
	 */
	public static String getDeviceHash(Context context) {
		String deviceNumber = getDeviceId(context);
		if ( isBlank(deviceNumber) ) {
			return "";
		}
		return Sha256Utils.sha256Hex(deviceNumber + Build.MODEL);
	}

	/**
	 * Writes the UUID big-endian: bytes 0..7 come from the most significant half and bytes 8..15
	 * from the least.
	 */
	public static byte[] uuidToBytes(UUID uuid) {
		long msb = uuid.getMostSignificantBits();
		long lsb = uuid.getLeastSignificantBits();
		byte[] buffer = new byte[16];

		for (int i = 0; i < 8; i++) {
			buffer[i] = (byte) (msb >>> 8 * (7 - i));
		}
		for (int i = 8; i < 16; i++) {
			// For i >= 8 the shift count 8 * (7 - i) is negative, but Java masks long shift counts
			// to their low six bits. So i = 8 shifts by 56 and i = 15 by 0, giving the same
			// big-endian order as the first loop.
			buffer[i] = (byte) (lsb >>> 8 * (7 - i));
		}

		return buffer;
	}

	/**
	 * An empty token always matches; a target shorter than the token never does.
	 */
	public static boolean startsWithBytes(byte[] target, byte[] token) {
		if (target.length < token.length) {
			return false;
		}
		try {
			for (int idx = 0; idx < token.length; ++idx) {
				if (target[idx] != token[idx]) {
					return false;
				}
			}
		} catch (Throwable e) {
			return false;
		}
		return true;
	}

	/**
	 * Null is ignored. Closeable instances go to IOUtils.closeQuietly, and any other object with a
	 * public no-argument close() is closed by reflection. Exceptions from every branch are caught
	 * and never propagated.
	 */
	public static void closeQuietly(Object obj) {
		try {
			if (null != obj) {
				if (obj instanceof Closeable) {
					IOUtils.closeQuietly((Closeable) obj);
				} else if (obj instanceof InputStream) {
					IOUtils.closeQuietly((InputStream) obj);
				} else if (obj instanceof OutputStream) {
					IOUtils.closeQuietly((OutputStream) obj);
				} else if (obj instanceof Reader) {
					IOUtils.closeQuietly((Reader) obj);
				} else if (obj instanceof Selector) {
					IOUtils.closeQuietly((Selector) obj);
				} else if (obj instanceof ServerSocket) {
					IOUtils.closeQuietly((ServerSocket) obj);
				} else if (obj instanceof Socket) {
					IOUtils.closeQuietly((Socket) obj);
				} else if (obj instanceof Cursor) {
					((Cursor) obj).close();
				} else {
					try {
						Method method = obj.getClass().getMethod("close");
						method.invoke(obj);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Throwable e) {
			logException(e);
		}
	}

	public static void logException(Throwable e) {
	}

	public static void logDebug(String strTag, String strMessage) {
	}

	public static void logWarning(String strTag, String strMessage) {
	}
}
