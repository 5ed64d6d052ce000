/*
 * Stand-in of the vendor's update servers (part of VendorServer): the watch OTA versions per model
 * with their descriptions, and the newest phone app version with its change log and apk, from
 * stubs/data/updates.json.
 */
package cn.solvodor.standin;

import android.util.Base64;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateRoutes {
	private static final String APK_PATH = "/upgrade/apk/";

	public static void register(VendorServer server) throws IOException {
		final JSONObject data;
		final JSONObject app;
		try {
			data = new JSONObject(VendorServer.readData("updates.json"));
			app = data.getJSONObject("app");
		} catch (JSONException e) {
			throw new IOException(e);
		}
		server.route("/ota/versions", new VendorServer.Route() {
			@Override
			public VendorServer.Response handle(VendorServer.Request request) throws Exception {
				JSONArray versions = data.getJSONObject("ota").optJSONArray(String.valueOf(request.params.get("model")));
				if (versions == null) {
					return VendorServer.Response.status(404);
				}
				return VendorServer.Response.json(new JSONObject().put("model", request.params.get("model"))
						.put("versions", versions));
			}
		});
		server.route("/upgrade/newest", new VendorServer.Route() {
			@Override
			public VendorServer.Response handle(VendorServer.Request request) throws Exception {
				if (!app.getString("package").equals(request.params.get("package"))) {
					return VendorServer.Response.status(404);
				}
				return VendorServer.Response.json(new JSONObject().put("versionCode", app.getInt("versionCode"))
						.put("versionName", app.getString("versionName"))
						.put("changeLog", app.getString("changeLog"))
						.put("url", VendorServer.BASE_URL + APK_PATH + app.getString("apk")));
			}
		});
		server.route(APK_PATH, new VendorServer.Route() {
			@Override
			public VendorServer.Response handle(VendorServer.Request request) throws Exception {
				if (!request.path.equals(APK_PATH + app.getString("apk"))) {
					return VendorServer.Response.status(404);
				}
				return VendorServer.Response.bytes(Base64.decode(app.getString("apkData"), Base64.DEFAULT),
						"application/vnd.android.package-archive");
			}
		});
	}
}
