/*
 * Holds the phone's network, telephony and device identifiers as strings plus a version code,
 * converts them to and from JSON, and derives a repeatable UUID string from four of the
 * identifiers. Fields start non-null, so genUUID can hash them without a null check.
 */
package cn.solvodor.indroidsync.statistic;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneInfoData {
	String macAddress = "";		
	String routerMacAddress = "";
	String wifiRssi = "";		
	String wifiSSID = "";			
	String deviceId = "";			
	String simSerialNumber = "";	
	String androidId = "";			
	int versionCode = 0;
	String uniqueId = "";
	
	/**
	 * Each 64-bit half of the UUID packs two 32-bit hash codes, one shifted into the upper half
	 * and one masked into the lower half. The mask stops sign extension: a hash of -1 becomes
	 * 0x00000000FFFFFFFF rather than all ones, so it cannot overwrite the other hash in the upper
	 * 32 bits.
	 */
	String genUUID() {
		/*
		 * Derive a UUID from the device identifiers
		 */
		UUID deviceUuid = new UUID((long)macAddress.hashCode() << 32 | ((long)androidId.hashCode() & 0xffffffffL),
				                   (long)deviceId.hashCode() << 32 | ((long)simSerialNumber.hashCode() & 0xffffffffL));
		return deviceUuid.toString();
	}
	
	@Override
	public String toString() {
		return toJSONObject().toString();
	}
	
	public JSONObject toJSONObject() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("versionCode", versionCode);
			obj.put("macAddress", macAddress);
			obj.put("routerMacAddress", routerMacAddress);
			obj.put("wifiRssi", wifiRssi);
			obj.put("wifiSSID", wifiSSID);
			obj.put("deviceId", deviceId);
			obj.put("simSerialNumber", simSerialNumber);
			obj.put("androidId", androidId);
			obj.put("uniqueId", uniqueId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	public void fromJSONObject(JSONObject obj) {
		try {
			versionCode = obj.getInt("versionCode");
			macAddress = obj.getString("macAddress");
			routerMacAddress = obj.getString("routerMacAddress");
			wifiRssi = obj.getString("wifiRssi");
			wifiSSID = obj.getString("wifiSSID");
			deviceId = obj.getString("deviceId");
			simSerialNumber = obj.getString("simSerialNumber");
			androidId = obj.getString("androidId");
			uniqueId = obj.getString("uniqueId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
