/*
 * Holds a watch's model, version, Bluetooth address and unique id as strings and writes them to a
 * JSON object under the same field names.
 */
package cn.solvodor.indroidsync.statistic;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class WatchInfoData {
	String watchModel = "";
	String watchVersion = "";
	String watchBluetoothAddress = "";
	String uniqueId = "";

	/**
	 * Deterministic, like PhoneInfoData's: the same model and address give the same UUID.
	 */
	String genUUID() {
		// The model's hash fills the upper 32 bits of the high half, and the address's hash,
		// sign-extended, fills the low half; a null field hashes as the string "null".
		UUID watchUuid = new UUID((long) String.valueOf(watchModel).hashCode() << 32,
				(long) String.valueOf(watchBluetoothAddress).hashCode());
		return watchUuid.toString();
	}

	@Override
	public String toString() {
		return toJSONObject().toString();
	}

	public JSONObject toJSONObject() {
		JSONObject obj = new JSONObject();
		try {
			// A null field is left out of the JSON, since org.json's put with a null value removes
			// the key.
			obj.put("watchModel", watchModel);
			obj.put("watchVersion", watchVersion);
			obj.put("watchBluetoothAddress", watchBluetoothAddress);
			obj.put("uniqueId", uniqueId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}
}
