/*
 * Stand-in of the vendor's app store server (routes of VendorServer): accounts (register, login by
 * email and password or by openid), the catalogue of stubs/data/store.json with paging, ads,
 * per-user ratings, check update, apk addresses and the apk files. Apks are real archives made at
 * run time: aapt packages a manifest with the app's package and version code, then a stored
 * padding entry brings the file to the catalogue's size. Icons, screenshots and ad images are
 * solid PNGs made at run time from the data file's colours.
 */
package cn.solvodor.standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class StoreRoutes {
	private static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

	/** While true the store answers every request with 503, as a store that is down. */
	public static volatile boolean sDown;

	private final List<JSONObject> mAccounts = new ArrayList<JSONObject>();
	private final List<JSONObject> mApps = new ArrayList<JSONObject>();
	private final List<JSONObject> mRatings = new ArrayList<JSONObject>();
	private final JSONArray mAds;
	/** Security string of each login, with its user id. */
	private final Map<String, Integer> mSessions = new HashMap<String, Integer>();

	private StoreRoutes() throws Exception {
		JSONObject data = new JSONObject(VendorServer.readData("store.json"));
		addAll(mAccounts, data.getJSONArray("accounts"));
		addAll(mApps, data.getJSONArray("apps"));
		addAll(mRatings, data.getJSONArray("ratings"));
		mAds = data.getJSONArray("ads");
	}

	private static void addAll(List<JSONObject> list, JSONArray array) throws Exception {
		for (int i = 0; i < array.length(); i++) {
			list.add(array.getJSONObject(i));
		}
	}

	public static void register(VendorServer server) throws IOException {
		final StoreRoutes store;
		try {
			store = new StoreRoutes();
		} catch (Exception e) {
			throw new IOException(e);
		}
		VendorServer.Route route = new VendorServer.Route() {
			@Override
			public VendorServer.Response handle(VendorServer.Request request) throws Exception {
				synchronized (store) {
					return store.handle(request);
				}
			}
		};
		for (String prefix : new String[] { "/account/", "/app/", "/ad/", "/store/" }) {
			server.route(prefix, route);
		}
	}

	private VendorServer.Response handle(VendorServer.Request request) throws Exception {
		Map<String, String> p = request.params;
		String path = request.path;
		if (sDown) {
			return VendorServer.Response.status(503);
		} else if (path.equals("/account/login")) {
			return login(p);
		} else if (path.equals("/account/register")) {
			return register(p);
		} else if (path.equals("/app/list")) {
			return page(Integer.parseInt(p.get("page")), Integer.parseInt(p.get("size")));
		} else if (path.equals("/ad/list")) {
			JSONArray ads = new JSONArray();
			for (int i = 0; i < mAds.length(); i++) {
				JSONObject ad = mAds.getJSONObject(i);
				ads.put(new JSONObject().put("img", image(ad.getString("color"), 320, 120))
						.put("url", ad.getString("url")));
			}
			return answer(ads.length(), ads);
		} else if (path.equals("/app/info")) {
			Integer user = user(p);
			JSONObject app = find("watchpackagename", p.get("packagename"));
			if (user == null) {
				return VendorServer.Response.json(new JSONObject().put("code", 401));
			}
			return app == null ? answer(0, new JSONArray()) : answer(1, describe(app, user));
		} else if (path.equals("/app/checkupdate")) {
			JSONArray list = new JSONArray();
			for (String pkg : p.get("packages").split(",")) {
				JSONObject app = find("watchpackagename", pkg);
				if (app != null) {
					list.put(versions(app).put("watchversioncode", app.getString("watchversioncode"))
							.put("phoneversioncode", app.optString("phoneversioncode"))
							.put("star", String.valueOf(star(app))));
				}
			}
			return answer(list.length(), list);
		} else if (path.equals("/app/rate")) {
			return rate(p);
		} else if (path.equals("/app/apkaddress")) {
			JSONObject app = find("wid", p.get("wid"));
			if (user(p) == null || app == null) {
				return VendorServer.Response.json(new JSONObject().put("code", 401));
			}
			String url = VendorServer.BASE_URL + "/store/apk/" + app.getString("wid") + "/"
					+ p.get("type") + ".apk";
			return answer(1, new JSONObject().put("apkurl", url));
		} else if (path.startsWith("/store/apk/")) {
			String[] parts = path.substring("/store/apk/".length()).split("/");
			JSONObject app = find("wid", parts[0]);
			boolean watch = "watch.apk".equals(parts[1]);
			if (app == null || (!watch && app.optInt("phoneversioncode") == 0)) {
				return VendorServer.Response.status(404);
			}
			app.put("downloadcount", app.optInt("downloadcount") + (watch ? 1 : 0));
			return VendorServer.Response.bytes(apk(app, watch ? "watch" : "phone"),
					"application/vnd.android.package-archive");
		} else if (path.startsWith("/store/image/")) {
			String[] spec = path.substring("/store/image/".length()).replace(".png", "").split("[_x]");
			return VendorServer.Response.bytes(png(Integer.parseInt(spec[1]), Integer.parseInt(spec[2]),
					Integer.parseInt(spec[0], 16)), "image/png");
		}
		return VendorServer.Response.status(404);
	}

	private VendorServer.Response login(Map<String, String> p) throws Exception {
		String openid = p.get("openid");
		for (JSONObject account : mAccounts) {
			boolean match = openid != null && !openid.isEmpty()
					? openid.equals(account.optString("openid"))
					: account.getString("email").equalsIgnoreCase(p.get("email"))
							&& account.getString("password").equals(p.get("password"));
			if (match) {
				return session(account, "Login success");
			}
		}
		return result(0, openid != null && !openid.isEmpty() ? "Unknown openid" : "Wrong email or password");
	}

	private VendorServer.Response register(Map<String, String> p) throws Exception {
		for (JSONObject account : mAccounts) {
			if (account.getString("email").equalsIgnoreCase(p.get("email"))) {
				return result(0, "Email already registered");
			}
		}
		JSONObject account = new JSONObject().put("userid", mAccounts.size() + 1)
				.put("email", p.get("email")).put("password", p.get("password"))
				.put("openid", p.containsKey("openid") ? p.get("openid") : "")
				.put("nickname", p.containsKey("nickname") ? p.get("nickname") : "");
		mAccounts.add(account);
		return session(account, "Register success");
	}

	/** The user of a request's uid and security, or null when they are not a login's. */
	private Integer user(Map<String, String> p) {
		Integer user = mSessions.get(p.get("security"));
		return user != null && user.toString().equals(p.get("uid")) ? user : null;
	}

	private VendorServer.Response session(JSONObject account, String message) throws Exception {
		String security = UUID.randomUUID().toString();
		mSessions.put(security, account.getInt("userid"));
		return answer(1, new JSONObject().put("success", 1).put("message", message)
				.put("userid", account.getInt("userid")).put("security", security));
	}

	private VendorServer.Response rate(Map<String, String> p) throws Exception {
		Integer user = user(p);
		JSONObject app = find("wid", p.get("wid"));
		if (user == null || app == null) {
			return result(2, "Please login first");
		}
		if (userRating(app, user) > 0) {
			return result(3, "You have rated this app");
		}
		mRatings.add(new JSONObject().put("userid", user.intValue()).put("wid", app.getString("wid"))
				.put("star", Integer.parseInt(p.get("star"))));
		return result(1, "Thanks for rating");
	}

	private VendorServer.Response page(int page, int size) throws Exception {
		JSONArray list = new JSONArray();
		for (int i = (page - 1) * size; i >= 0 && i < page * size && i < mApps.size(); i++) {
			list.put(describe(mApps.get(i), null));
		}
		JSONObject data = new JSONObject().put("total", mApps.size()).put("page", page).put("list", list);
		return VendorServer.Response.json(new JSONObject().put("code", 200).put("data", data));
	}

	private static VendorServer.Response answer(int total, Object list) throws Exception {
		JSONObject data = new JSONObject().put("total", total).put("list", list);
		return VendorServer.Response.json(new JSONObject().put("code", 200).put("data", data));
	}

	private static VendorServer.Response result(int success, String message) throws Exception {
		return answer(1, new JSONObject().put("success", success).put("message", message));
	}

	private JSONObject find(String key, String value) throws Exception {
		for (JSONObject app : mApps) {
			if (app.getString(key).equals(value)) {
				return app;
			}
		}
		return null;
	}

	private static JSONObject versions(JSONObject app) throws Exception {
		JSONObject json = new JSONObject();
		for (String key : new String[] { "watchpackagename", "watchversionname", "phonepackagename",
				"phoneversionname" }) {
			json.put(key, app.optString(key));
		}
		return json;
	}

	/** The app as the list and the app info give it; with a user, that user's own rating. */
	private JSONObject describe(JSONObject app, Integer user) throws Exception {
		JSONObject json = versions(app);
		for (String key : new String[] { "id", "wid", "name", "description", "changelog", "updatetime",
				"developername", "developermail", "developerurl" }) {
			json.put(key, app.getString(key));
		}
		json.put("watchversioncode", app.getInt("watchversioncode"));
		json.put("phoneversioncode", app.optInt("phoneversioncode"));
		json.put("watchapksize", app.getInt("watchapksize"));
		json.put("phoneapksize", app.optInt("phoneapksize"));
		json.put("downloadcount", app.optInt("downloadcount"));
		json.put("icon", image(app.getString("icon"), 96, 96));
		JSONArray screenshots = new JSONArray();
		JSONArray colors = app.getJSONArray("screenshots");
		for (int i = 0; i < colors.length(); i++) {
			screenshots.put(image(colors.getString(i), 120, 200));
		}
		json.put("screenshots", screenshots);
		json.put("star", star(app));
		json.put("ratingcount", ratings(app)[1]);
		json.put("userrating", user == null ? 0 : userRating(app, user));
		return json;
	}

	/** The sum of the app's stars and the number of its ratings. */
	private int[] ratings(JSONObject app) throws Exception {
		int[] sumAndCount = new int[2];
		for (JSONObject rating : mRatings) {
			if (rating.getString("wid").equals(app.getString("wid"))) {
				sumAndCount[0] += rating.getInt("star");
				sumAndCount[1]++;
			}
		}
		return sumAndCount;
	}

	private double star(JSONObject app) throws Exception {
		int[] sumAndCount = ratings(app);
		return sumAndCount[1] == 0 ? 0 : Math.round(sumAndCount[0] * 10d / sumAndCount[1]) / 10d;
	}

	private int userRating(JSONObject app, int user) throws Exception {
		for (JSONObject rating : mRatings) {
			if (rating.getString("wid").equals(app.getString("wid")) && rating.getInt("userid") == user) {
				return rating.getInt("star");
			}
		}
		return 0;
	}

	private static String image(String color, int width, int height) {
		return VendorServer.BASE_URL + "/store/image/" + color + "_" + width + "x" + height + ".png";
	}

	/** A solid colour PNG. */
	static byte[] png(int width, int height, int rgb) throws IOException {
		byte[] row = new byte[1 + width * 3];
		for (int x = 0; x < width; x++) {
			row[1 + x * 3] = (byte) (rgb >> 16);
			row[2 + x * 3] = (byte) (rgb >> 8);
			row[3 + x * 3] = (byte) rgb;
		}
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < height; y++) {
			raw.write(row);
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw.toByteArray());
		deflater.finish();
		ByteArrayOutputStream compressed = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		while (!deflater.finished()) {
			compressed.write(buffer, 0, deflater.deflate(buffer));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		data.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		new DataOutputStream(header).writeInt(width);
		new DataOutputStream(header).writeInt(height);
		header.write(new byte[] { 8, 2, 0, 0, 0 });
		chunk(data, "IHDR", header.toByteArray());
		chunk(data, "IDAT", compressed.toByteArray());
		chunk(data, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(DataOutputStream out, String type, byte[] body) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(body);
		out.writeInt(body.length);
		out.writeBytes(type);
		out.write(body);
		out.writeInt((int) crc.getValue());
	}

	/** The app's watch or phone apk: package and version code of the catalogue, its apk size. */
	private static byte[] apk(JSONObject app, String type) throws Exception {
		String pkg = app.getString(type + "packagename");
		int versionCode = app.getInt(type + "versioncode");
		int size = app.getInt(type + "apksize");
		File dir = new File(System.getProperty("user.dir"), "target/store-apks/" + pkg + "-" + versionCode);
		dir.mkdirs();
		File manifest = new File(dir, "AndroidManifest.xml");
		Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
				+ " package=\"" + pkg + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\""
				+ app.getString(type + "versionname") + "\"><application android:label=\""
				+ app.getString("name") + "\"/></manifest>").getBytes(StandardCharsets.UTF_8));
		File base = new File(dir, "base.apk");
		// Neither aapt package nor pad adds a signature, so the archive has no certificate, unlike
		// an installable apk, which Android accepts only when it is signed.
		Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I", FRAMEWORK,
				"-F", base.getPath()).inheritIO().start();
		if (aapt.waitFor() != 0) {
			throw new IOException("aapt failed for " + pkg);
		}
		byte[] apk = pad(base, 0);
		return pad(base, Math.max(0, size - apk.length));
	}

	/** The archive's entries plus a stored padding entry of that many bytes. */
	private static byte[] pad(File base, int padding) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		ZipFile source = new ZipFile(base);
		for (ZipEntry entry : Collections.list(source.entries())) {
			zip.putNextEntry(new ZipEntry(entry.getName()));
			zip.write(readAll(source, entry));
			zip.closeEntry();
		}
		source.close();
		byte[] bytes = new byte[padding];
		CRC32 crc = new CRC32();
		crc.update(bytes);
		ZipEntry entry = new ZipEntry("assets/padding.bin");
		entry.setMethod(ZipEntry.STORED);
		entry.setSize(padding);
		entry.setCrc(crc.getValue());
		zip.putNextEntry(entry);
		zip.write(bytes);
		zip.closeEntry();
		zip.close();
		return out.toByteArray();
	}

	private static byte[] readAll(ZipFile zip, ZipEntry entry) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = zip.getInputStream(entry);
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
