/*
 * Collects usage statistics. Per-module byte and call counters are kept in memory and mirrored to
 * private SharedPreferences, while phone and watch identity records are held only in memory. init
 * must run before getInstance returns anything but null; the constructor reloads the saved
 * counters and schedules a daily wake-up alarm that starts StatisticService. getInfoString joins
 * everything into one JSON string for upload, and after a successful upload, clearStatisticData
 * followed by saveStatisticPostTime empties the counters and records when the post happened.
 */
package cn.solvodor.indroidsync.statistic;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Statistic {
	final public static String KEY_STATISTIC_INFO = "statistic_info";
	final public static String KEY_STATISTIC_TIME = "statistic_time";
	final public static String STATISTIC_XML = "statistic";
	/**
	 * Set only by init; a second init replaces it and schedules the alarm again.
	 */
	private static Statistic instance = null;
	private Context mContext = null;
	private HashMap<String, ModuleInfoData> moduleInfoDatas = new HashMap<String, ModuleInfoData>();
	private WatchInfoData mWatchInfoData = null;
	private PhoneInfoData mPhoneInfoData = null;
	private SharedPreferences mSp = null;

	public Statistic(Context c) {
		mContext = c;
		mSp = mContext.getSharedPreferences(STATISTIC_XML, Context.MODE_PRIVATE);
		// Counters must be loaded before any addModuleInfoData call, because each add rewrites the
		// stored JSON from the in-memory map.
		readModuleInfo();

		AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		Intent it = new Intent();
		it.setClass(mContext, StatisticService.class);
		// FLAG_UPDATE_CURRENT with the same request code yields an equal PendingIntent on every
		// construction, so setRepeating replaces the earlier alarm instead of adding a second one.
		PendingIntent pi = PendingIntent.getService(mContext, 0, it,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// RTC_WAKEUP wakes the device. The repeat interval is one day.
		am.setRepeating(AlarmManager.RTC_WAKEUP, getNextStatisticTime(),
				AlarmManager.INTERVAL_DAY, pi);
	}

	public static void init(Context c) {
		instance = new Statistic(c);
	}

	public static Statistic getInstance() {
		return instance;
	}

	private long getNextStatisticTime() {
		/*
		 * post in ten minutes, or in 24 hours if a post was already
		 * made today
		 */
		long lastStatisticTime = readLastStatisticPostTime();
		// The default is ten minutes ahead, which also applies when no post time has been saved
		// (-1).
		long nextStatisticPostTime = System.currentTimeMillis()+(10*60*1000);
		if (lastStatisticTime != -1) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new Date(lastStatisticTime));
			// The comparison uses calendar day and year. If the last post was on day 100 of this
			// year and today is also day 100, the first run moves a full day ahead; if today is
			// day 101, the ten-minute delay stays.
			int lastStatisticDay = calendar.get(Calendar.DAY_OF_YEAR);
			int lastStatisticYear = calendar.get(Calendar.YEAR);
			
			calendar.setTime(new Date());
			int nowDay = calendar.get(Calendar.DAY_OF_YEAR);
			int nowYear = calendar.get(Calendar.YEAR);
			
			// If the last post was on the current day or later, the first run moves from 10
			// minutes away to 24 hours away.
			if(nowYear < lastStatisticYear || (nowYear == lastStatisticYear && nowDay <= lastStatisticDay))
				nextStatisticPostTime = System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS;
		}
		return nextStatisticPostTime;
	}
	
	/**
	 * Type 0 adds to read bytes, type 1 adds to write bytes, and any other type only counts the
	 * call. For example, a first call (0, m, 100) creates read 100 and count 1; a later call (1,
	 * m, 50) gives write 50 and count 2.
	 */
	public void addModuleInfoData(int type, String moduleName, int dataLength) {
		if(moduleInfoDatas.containsKey(moduleName)) {
			ModuleInfoData data = moduleInfoDatas.get(moduleName);
			if(type == 0)
				data.totalReadBytes += dataLength;
			else if(type == 1)
				data.totalWriteBytes += dataLength;
			data.totalCallCount += 1;
		}
		else {
			ModuleInfoData data = new ModuleInfoData();
			data.moduleName = moduleName;
			if(type == 0)
				data.totalReadBytes = dataLength;
			else if(type == 1)
				data.totalWriteBytes = dataLength;
			data.totalCallCount = 1;
			moduleInfoDatas.put(moduleName, data);
		}
		// Every call rewrites the whole counter JSON with a synchronous commit.
		saveModuleInfo();
	}
	
	public void addWatchInfoData(String model, String version,String bluetoothAddress) {
		WatchInfoData data = new WatchInfoData();
		data.watchModel = model;
		data.watchVersion = version;
		data.watchBluetoothAddress = bluetoothAddress;
		data.uniqueId = data.genUUID();
		mWatchInfoData = data;
	}
	
	public PhoneInfoData generatePhoneInfoData() {
		PhoneInfoData data = new PhoneInfoData();
		
		try {
			// If the package lookup throws, the version code stays 0.
			data.versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (Exception e){}

		WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		// Appending an empty string turns a null result into the text "null", so every identifier
		// field stays non-null for genUUID.
		data.macAddress = wm.getConnectionInfo().getMacAddress()+"";
		data.routerMacAddress = wm.getConnectionInfo().getBSSID()+"";
		data.wifiRssi = wm.getConnectionInfo().getRssi()+""; 
		data.wifiSSID = wm.getConnectionInfo().getSSID()+"";

		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		data.deviceId = tm.getDeviceId()+"";
		data.simSerialNumber = tm.getSimSerialNumber()+"";
		data.androidId = Settings.Secure.getString(mContext.getContentResolver(),
				Settings.Secure.ANDROID_ID)+"";
		data.uniqueId = data.genUUID();
		mPhoneInfoData = data;
		return data;
	}
	
	public String getInfoString() {
		JSONObject obj = new JSONObject();
		try {
			if(mPhoneInfoData != null)
				obj.put("phone_info_data", mPhoneInfoData.toJSONObject());
			if(mWatchInfoData != null )
				obj.put("watch_info_data", mWatchInfoData.toJSONObject());
			// The key module_info_data appears twice in the output: the outer key holds the object
			// from moduleInfoToJSONObject, which itself wraps the array under the same key.
			JSONObject moduleInfoObj = moduleInfoToJSONObject();
			if(moduleInfoObj != null)
				obj.put("module_info_data", moduleInfoObj);
		} catch (JSONException e) {

		}
		return obj.toString();
	}

	private String moduleInfoToString() {
		JSONObject obj = moduleInfoToJSONObject();
		return obj !=null ? moduleInfoToJSONObject().toString():null;
	}
	
	public JSONObject moduleInfoToJSONObject() {
		JSONObject obj = new JSONObject();
		try {
			// An empty map yields null, so getInfoString leaves out the module field and
			// saveModuleInfo writes nothing.
			if(!moduleInfoDatas.isEmpty()) {
				JSONArray array = new JSONArray();
				Iterator<Map.Entry<String, ModuleInfoData>> iter = moduleInfoDatas.entrySet()
						                                                          .iterator();
				while (iter.hasNext()) {
					Map.Entry<String, ModuleInfoData> entry = iter.next();
					array.put(entry.getValue().toJSONObject());
				}
				obj.put("module_info_data", array);
			}
			else 
				obj = null;
		} catch (JSONException e) {
			obj = null;
		}
		return obj;
	}
	
	public void clearStatisticData() {
		moduleInfoDatas.clear();
		clearSharedPreferences();
		mWatchInfoData = null;
		mPhoneInfoData = null;
	}

	private void clearSharedPreferences() {
		// Clears every stored key, including the last post time, so saveStatisticPostTime must run
		// after this call, not before it.
		mSp.edit().clear().commit();
	}

	public void saveStatisticPostTime() {
		mSp.edit().putLong(KEY_STATISTIC_TIME, System.currentTimeMillis()).commit();
	}
	
	public long readLastStatisticPostTime() {
		return mSp.getLong(KEY_STATISTIC_TIME, -1);
	}
	
	private void saveModuleInfo() {
		String moduleInfoStr = moduleInfoToString();
		if(moduleInfoStr != null)
			mSp.edit().putString(KEY_STATISTIC_INFO, moduleInfoStr).commit();
	}
	
	private void readModuleInfo() {
		String moduleInfos = mSp.getString(KEY_STATISTIC_INFO, null);
		// Expects the format saveModuleInfo writes, an object holding a module_info_data array. A
		// parse failure keeps the entries already read and silently drops the rest.
		if (moduleInfos != null && moduleInfos.length() >= 1) {
			try {
				JSONObject object = new JSONObject(moduleInfos);
				JSONArray array = object.getJSONArray("module_info_data");
				int size = array.length();
				for (int i = 0; i < size ; i++) {
					ModuleInfoData moduleData = new ModuleInfoData();
					moduleData.fromJSONObject(array.getJSONObject(i));
					// Entries are keyed by module name, so if the array holds a name twice, the
					// later entry wins.
					moduleInfoDatas.put(moduleData.moduleName, moduleData);
				}
			} catch (JSONException e) {}
		}
	}
}
