/*
 * Holds per-module counters of bytes read, bytes written and calls, and converts them to and from
 * a JSON object with the same four keys. Both conversions print and swallow JSONException, so a
 * missing key in fromJSONObject leaves that field and those after it at their previous values.
 */
package cn.solvodor.indroidsync.statistic;

import org.json.JSONException;
import org.json.JSONObject;

public class ModuleInfoData {
	String moduleName = ""; 
	long totalReadBytes = 0;
	long totalWriteBytes = 0;
	long totalCallCount = 0;
	
	@Override
	public String toString() {
		return toJSONObject().toString();
	}
	
	public JSONObject toJSONObject() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("moduleName", moduleName);
			obj.put("totalReadBytes", totalReadBytes);
			obj.put("totalWriteBytes", totalWriteBytes);
			obj.put("totalCallCount", totalCallCount);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	public void fromJSONObject(JSONObject obj) {
		try {
			moduleName = obj.getString("moduleName");
			totalReadBytes = obj.getLong("totalReadBytes");
			totalWriteBytes = obj.getLong("totalWriteBytes");
			totalCallCount = obj.getLong("totalCallCount");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
