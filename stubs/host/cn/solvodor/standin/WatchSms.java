/*
 * Stand-in of the watch's SMS part (module "SMS2"), a part of the watch stand-in: it keeps the
 * watch's own messages (stubs/data/watch_sms.json, keyed by SmsColumn2 names), sends SMS2 projos
 * with a tag built from them, and records the SMS2 projos the phone sends back.
 */
package cn.solvodor.standin;

import cn.solvodor.indroidsync.contactsms.sms2.SmsColumn2;
import cn.solvodor.indroidsync.data.DefaultProjo;
import cn.solvodor.indroidsync.data.Projo;
import cn.solvodor.indroidsync.data.ProjoType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

public class WatchSms implements Watch.Part {
	public static final String MODULE = "SMS2";
	private static WatchSms sCurrent;

	private final Watch mWatch;
	public final List<JSONObject> messages = new ArrayList<JSONObject>();
	/** What the phone sent, in order. */
	public final List<Projo> received = Collections.synchronizedList(new ArrayList<Projo>());

	WatchSms(Watch watch) throws Exception {
		mWatch = watch;
		JSONArray list = new JSONArray(VendorServer.readData("watch_sms.json"));
		for (int i = 0; i < list.length(); i++) {
			messages.add(list.getJSONObject(i));
		}
		sCurrent = this;
	}

	/** The SMS part of the watch of this run. */
	public static WatchSms get() {
		Watch.get();
		return sCurrent;
	}

	@Override
	public void onProjos(ArrayList<Projo> projos) {
		received.addAll(projos);
	}

	/** Sends the tag to the phone with one projo per own message, carrying all its values. */
	public void send(String tag) throws JSONException {
		ArrayList<Projo> projos = new ArrayList<Projo>();
		for (JSONObject message : messages) {
			DefaultProjo projo = new DefaultProjo(EnumSet.allOf(SmsColumn2.class), ProjoType.DATA);
			projo.put(SmsColumn2.tag, tag);
			for (Iterator<String> keys = message.keys(); keys.hasNext();) {
				String key = keys.next();
				projo.put(key, message.get(key));
			}
			projos.add(projo);
		}
		mWatch.send(MODULE, projos);
	}
}
