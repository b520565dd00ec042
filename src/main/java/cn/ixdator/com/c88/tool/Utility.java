/*
 * Static settings and shared state for the app. loadSettings must run before any setting getter,
 * because every getter reads preferences and resources through the context it stores. The house
 * search filter lives in static fields, so it lasts only as long as the process, while the push
 * payload is stored in the preferences.
 */
package cn.ixdator.com.c88.tool;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import cn.ixdator.com.c88.R;

/**
 * The app's settings and shared state. Each setting ships in res/values/settings.xml; a value of
 * the same name in the default SharedPreferences overrides it.
 */
public class Utility {
	/**
	 * Set by loadSettings to the application context, so it outlives any screen.
	 */
	private static Context sContext;

	/** The look of the inner screens: inside is the background picture, or null. */
	public static class LayoutData {
		public String inside;
	}

	public static void loadSettings(Context context) {
		sContext = context.getApplicationContext();
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(sContext);
	}

	/**
	 * setting, flag and number look up the same key in the preferences and use the resource only
	 * when the key is absent; a value stored there with another type makes the SharedPreferences
	 * getter throw instead of falling back.
	 */
	private static String setting(String key, int resId) {
		return prefs().getString(key, sContext.getString(resId));
	}

	private static boolean flag(String key, int resId) {
		return prefs().getBoolean(key, sContext.getResources().getBoolean(resId));
	}

	private static int number(String key, int resId) {
		return prefs().getInt(key, sContext.getResources().getInteger(resId));
	}

	public static String getAID() {
		return setting("aid", R.string.aid);
	}

	/** The app's member id on the server, sent with each user's requests. */
	public static String getWMID() {
		return setting("wmid", R.string.wmid);
	}

	/**
	 * Also the base that ImageLoader puts in front of relative picture paths.
	 */
	public static String getAPIURL() {
		return setting("api_url", R.string.api_url);
	}

	public static String getCarAPIURL() {
		return setting("car_api_url", R.string.car_api_url);
	}

	public static String getCarAPIKey() {
		return setting("car_api_key", R.string.car_api_key);
	}

	/**
	 * The key both cart drawers build their Baidu client with when they check or open a session.
	 */
	public static String getBaiduAPIKey() {
		return setting("baidu_api_key", R.string.baidu_api_key);
	}

	public static String getBaiduIconUrl() {
		return setting("baidu_icon_url", R.string.baidu_icon_url);
	}

	public static String getBaiduMapType() {
		return setting("baidu_map_type", R.string.baidu_map_type);
	}

	/**
	 * True makes the cart drawers use the Facebook session instead of Weibo or Baidu.
	 */
	public static boolean isTaiwan() {
		return flag("taiwan", R.bool.taiwan);
	}

	/** 0 Weibo, 1 Baidu. */
	public static int getSNSLoginType() {
		return number("sns_login_type", R.integer.sns_login_type);
	}

	/**
	 * False makes the carts load with no user and skips every sign-in.
	 */
	public static boolean getLoginSwitch() {
		return flag("login_switch", R.bool.login_switch);
	}

	public static boolean isCashFlow() {
		return flag("cash_flow", R.bool.cash_flow);
	}

	public static int getTicketSwitch() {
		return number("ticket_switch", R.integer.ticket_switch);
	}

	public static boolean isBooking1Login() {
		return flag("booking1_login", R.bool.booking1_login);
	}

	/**
	 * An empty layout_inside, whether from the resources or the preferences, is returned as null.
	 */
	public static LayoutData getAPPLayoutData() {
		LayoutData data = new LayoutData();
		String inside = setting("layout_inside", R.string.layout_inside);
		data.inside = inside.length() == 0 ? null : inside;
		return data;
	}

	/** The car member logged in, or "" when nobody is. */
	public static String carGetUsername() {
		// There is no resource fallback here: with no stored name the result is "".
		return prefs().getString("car_username", "");
	}

	/** Whether the app of the given package is installed on the device. */
	public static boolean haveInstallApp(Context context, String packageName) {
		// Only existence matters: a lookup that throws NameNotFoundException means the app is not
		// installed.
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	// The house search filter: HouseSearchOneActivity sets it, HouseBaiduActivity reads it after a
	// RESULT_OK and clears it when it closes. "" stands for any.
	private static String sSearchData = "";
	/** The region ids chosen: county (country), state, city and area. */
	private static final String[] sLocationList = {"", "", "", ""};
	private static String sSearchAreaLat = "", sSearchAreaLng = "";

	/**
	 * Replaces all six values together and checks none of them; each of the three clear methods
	 * below resets only part of this state.
	 */
	public static void setSearchFilter(String data, String county, String state, String city, String area,
			String lat, String lng) {
		sSearchData = data;
		sLocationList[0] = county;
		sLocationList[1] = state;
		sLocationList[2] = city;
		sLocationList[3] = area;
		sSearchAreaLat = lat;
		sSearchAreaLng = lng;
	}

	public static String getSearchData() {
		return sSearchData;
	}

	public static String getSearchCounty() {
		return sLocationList[0];
	}

	public static String getSearchState() {
		return sLocationList[1];
	}

	public static String getSearchCity() {
		return sLocationList[2];
	}

	public static String getSearchArea() {
		return sLocationList[3];
	}

	/** The chosen area's position in decimal degrees. */
	public static String getSearchAreaLat() {
		return sSearchAreaLat;
	}

	public static String getSearchAreaLng() {
		return sSearchAreaLng;
	}

	/**
	 * Clears only the filter text; the region ids and position keep their values until
	 * clearLoactionList and cleanSelectLocation.
	 */
	public static void clearSearchContent() {
		sSearchData = "";
	}

	public static void clearLoactionList() {
		// Resets all four region ids to "" in place; the array itself is final and is never
		// replaced.
		java.util.Arrays.fill(sLocationList, "");
	}

	public static void cleanSelectLocation() {
		sSearchAreaLat = "";
		sSearchAreaLng = "";
	}

	/** A time of the server ("yyyy-MM-dd HH:mm:ss") as the user reads it, in the device's 12 or 24-hour style; "" for none. */
	public static String getTimeFormat(Context context, String time) {
		try {
			// Locale.US keeps parsing independent of the device language; text that does not
			// follow the pattern returns "" through the ParseException.
			java.util.Date date = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).parse(time);
			// Seconds are dropped: 14:30:05 reads as 14:30 on a 24-hour device and as 2:30 PM on a
			// 12-hour one.
			return android.text.format.DateFormat.format(android.text.format.DateFormat.is24HourFormat(context)
					? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd h:mm a", date).toString();
		} catch (java.text.ParseException e) {
			return "";
		}
	}

	/** The server's clock minus the device's, in seconds; server times are shifted back by it. */
	public static long getTimeDiff() {
		// Read as an int, with the time_diff resource as the default.
		return number("time_diff", R.integer.time_diff);
	}

	// The push payload (a JSON text with cspm_id) kept until the app shows what it names.
	public static String getPushCSPMID(Context context) {
		// Returns the whole stored payload, not just its cspm_id, or "" when there is none. It
		// uses the given context, so it works before loadSettings.
		return PreferenceManager.getDefaultSharedPreferences(context).getString("push_data", "");
	}

	public static void setPushData(Context context, String data) {
		// commit writes synchronously, so the payload is saved when this returns.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("push_data", data).commit();
	}

	public static void clearPushData(Context context) {
		// Removes the key, so getPushCSPMID gives "" afterwards.
		PreferenceManager.getDefaultSharedPreferences(context).edit().remove("push_data").commit();
	}

	/** Whether the app's process is in the foreground (one of its screens shows). */
	public static boolean isTopActivity(Context context) {
		// Only the first process named exactly as the package decides the answer. A null process
		// list, or no match, counts as not in the foreground.
		java.util.List<android.app.ActivityManager.RunningAppProcessInfo> processes =
				((android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
		if (processes != null) {
			for (android.app.ActivityManager.RunningAppProcessInfo process : processes) {
				if (process.processName.equals(context.getPackageName())) {
					return process.importance == android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		}
		return false;
	}
}
