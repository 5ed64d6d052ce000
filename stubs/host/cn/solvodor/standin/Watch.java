/*
 * Stand-in of the watch (a device, not rebuilt): it sits at the far end of the Bluetooth socket
 * that DefaultSyncManager opens (the shadow socket's streams), speaks the same packets, keeps its
 * own state (stubs/data/watch.json: name, address, model, version, installed apps with icons,
 * health data) and answers from it.
 */
package cn.solvodor.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import cn.solvodor.indroidsync.DefaultSyncManager;
import cn.solvodor.indroidsync.DefaultSyncManager.Packet;
import cn.solvodor.indroidsync.appmanager.AppColumn;
import cn.solvodor.indroidsync.data.CmdProjo;
import cn.solvodor.indroidsync.data.ControlProjo;
import cn.solvodor.indroidsync.data.DefaultProjo;
import cn.solvodor.indroidsync.data.Projo;
import cn.solvodor.indroidsync.data.ProjoList;
import cn.solvodor.indroidsync.data.ProjoType;
import cn.solvodor.indroidsync.data.RemoteParcel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public class Watch {
	public static final String DEVICE = "DEVICE";
	public static final String APPS = "AppManager.Module";
	public static final String PUSH = "Push";
	/** Codes of the device service: its model and its system version. */
	public static final int DEVICE_MODEL = 1;
	public static final int DEVICE_VERSION = 2;
	private static final int PUSH_HEALTH_DATA = 0x1002;
	private static final byte CMD_RETRIEVE_APP_LIST = 1;
	private static final byte CMD_UNINSTALL_APP = 3;
	private static final String PACKAGE_NAME = "PackageName";

	/** A module's side on the watch. */
	public interface Part {
		void onProjos(ArrayList<Projo> projos) throws Exception;
	}

	private static Watch sWatch;

	public final String name;
	public final String address;
	public String model;
	public String version;
	/** Installed apps, each a JSON object: label, package, versionCode, versionName, system, icon. */
	public final List<JSONObject> apps = Collections.synchronizedList(new ArrayList<JSONObject>());
	public final JSONObject health;
	/** DEVICE projos received, in order. */
	public final List<Projo> deviceCommands = Collections.synchronizedList(new ArrayList<Projo>());
	/** Files received, by name. */
	public final Map<String, byte[]> files = Collections.synchronizedMap(new HashMap<String, byte[]>());
	/** Whether the watch is on and takes connections. */
	public volatile boolean powered = true;
	/** Whether it answers the app list request. */
	public volatile boolean answersAppList = true;
	private final Map<String, Part> mParts = new HashMap<String, Part>();
	private final Map<String, ByteArrayOutputStream> mIncoming = new HashMap<String, ByteArrayOutputStream>();
	private volatile LinkedBlockingQueue<Packet> mOutgoing;

	private Watch() throws Exception {
		JSONObject state = new JSONObject(VendorServer.readData("watch.json"));
		name = state.getString("name");
		address = state.getString("address");
		model = state.getString("model");
		version = state.getString("version");
		JSONArray list = state.getJSONArray("apps");
		for (int i = 0; i < list.length(); i++) {
			apps.add(list.getJSONObject(i));
		}
		health = state.getJSONObject("health");
		mParts.put("SMS2", new WatchSms(this));
		mParts.put(DEVICE, new Part() {
			@Override
			public void onProjos(ArrayList<Projo> projos) {
				deviceCommands.addAll(projos);
			}
		});
		mParts.put(APPS, new Part() {
			@Override
			public void onProjos(ArrayList<Projo> projos) throws Exception {
				for (Projo projo : projos) {
					onAppCommand(projo);
				}
			}
		});
	}

	/** The watch of this run, as its data file gives it at first. */
	public static synchronized Watch get() {
		if (sWatch == null) {
			try {
				sWatch = new Watch();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return sWatch;
	}

	/** Back to the data file's state, for the next run in the same process. */
	public static synchronized void reset() {
		if (sWatch != null) {
			sWatch.mOutgoing = null;
		}
		sWatch = null;
	}

	public void addPart(String module, Part part) {
		mParts.put(module, part);
	}

	/** Takes the far end of a socket the phone opens to this watch. */
	public void attach(BluetoothSocket socket) {
		final DataInputStream in = new DataInputStream(shadowOf(socket).getOutputStreamSink());
		final DataOutputStream out = new DataOutputStream(shadowOf(socket).getInputStreamFeeder());
		final LinkedBlockingQueue<Packet> outgoing = new LinkedBlockingQueue<Packet>();
		mOutgoing = outgoing;
		Thread writer = new Thread("watch-writer") {
			@Override
			public void run() {
				try {
					while (mOutgoing == outgoing) {
						Packet packet = outgoing.poll(200, java.util.concurrent.TimeUnit.MILLISECONDS);
						if (packet != null) {
							DefaultSyncManager.writePacket(out, DefaultSyncManager.encode(packet));
						}
					}
				} catch (Exception e) {
					// the phone closed the link
				}
			}
		};
		Thread reader = new Thread("watch-reader") {
			@Override
			public void run() {
				try {
					while (mOutgoing == outgoing) {
						onPacket(DefaultSyncManager.decode(DefaultSyncManager.readEncoded(in)));
					}
				} catch (Exception e) {
					// the phone closed the link
				}
				if (mOutgoing == outgoing) {
					mOutgoing = null;
				}
			}
		};
		writer.setDaemon(true);
		reader.setDaemon(true);
		writer.start();
		reader.start();
	}

	public boolean isLinked() {
		return mOutgoing != null;
	}

	/** Sends projos to the phone under that module. */
	public void send(String module, ArrayList<Projo> projos) {
		Packet packet = new Packet();
		packet.kind = Packet.PROJOS;
		packet.module = module;
		packet.projos = projos;
		LinkedBlockingQueue<Packet> outgoing = mOutgoing;
		if (outgoing != null) {
			outgoing.add(packet);
		}
	}

	private void onPacket(Packet packet) throws Exception {
		if (packet.kind == Packet.PROJOS) {
			Part part = mParts.get(packet.module);
			if (part != null) {
				part.onProjos(packet.projos);
			}
		} else if (packet.kind == Packet.FILE) {
			ByteArrayOutputStream file = mIncoming.get(packet.name);
			if (file == null || packet.offset == 0) {
				file = new ByteArrayOutputStream();
				mIncoming.put(packet.name, file);
			}
			file.write(packet.data);
			if (file.size() >= packet.length) {
				mIncoming.remove(packet.name);
				files.put(packet.name, file.toByteArray());
				if (APPS.equals(packet.module)) {
					install(packet.name);
				}
			}
		} else if (packet.kind == Packet.CALL) {
			Packet reply = new Packet();
			reply.kind = Packet.REPLY;
			reply.module = packet.module;
			reply.id = packet.id;
			reply.code = packet.code;
			reply.parcel = call(packet.name, packet.code, packet.parcel);
			mOutgoing.add(reply);
		}
	}

	private RemoteParcel call(String descriptor, int code, RemoteParcel data) {
		RemoteParcel reply = new RemoteParcel();
		if ("DeviceRemoteService".equals(descriptor)) {
			reply.writeString(code == DEVICE_MODEL ? model : code == DEVICE_VERSION ? version : "unknown");
		} else if ("PushRemoteService".equals(descriptor) && code == PUSH_HEALTH_DATA
				&& "get_health_data".equals(data.readString())) {
			reply.writeString(health.toString());
		} else {
			reply.writeString(null);
		}
		return reply;
	}

	private void onAppCommand(Projo projo) throws Exception {
		if (!(projo instanceof CmdProjo)) {
			return;
		}
		byte command = ((CmdProjo) projo).getCommand();
		if (command == CMD_RETRIEVE_APP_LIST && answersAppList) {
			ArrayList<Projo> datas = new ArrayList<Projo>();
			synchronized (apps) {
				for (JSONObject app : apps) {
					DefaultProjo data = new DefaultProjo(EnumSet.allOf(AppColumn.class), ProjoType.DATA);
					data.put(AppColumn.Label, app.getString("label"));
					data.put(AppColumn.Icon, Base64.decode(app.getString("icon"), Base64.DEFAULT));
					data.put(AppColumn.PackageName, app.getString("package"));
					data.put(AppColumn.VersionCode, app.getInt("versionCode"));
					data.put(AppColumn.VersionName, app.getString("versionName"));
					data.put(AppColumn.IsSystem, app.getBoolean("system"));
					datas.add(data);
				}
			}
			ControlProjo control = new ControlProjo();
			control.put(ControlProjo.ControlColumn.feature, "AppList");
			ProjoList list = new ProjoList();
			list.put(ProjoList.ProjoListColumn.control, control);
			list.put(ProjoList.ProjoListColumn.datas, datas);
			reply(list);
		} else if (command == CMD_UNINSTALL_APP) {
			Object packages = projo.get(PACKAGE_NAME);
			for (String pkg : packages instanceof String[] ? (String[]) packages : new String[] { (String) packages }) {
				JSONObject app = findApp(pkg);
				boolean removed = app != null && !app.getBoolean("system") && apps.remove(app);
				reply(result("ResponseUninstallApp", pkg, removed));
			}
		}
	}

	/** Installs a received apk over any older version, as its manifest names and numbers it. */
	private void install(String fileName) throws Exception {
		File apk = File.createTempFile("received", ".apk");
		Files.write(apk.toPath(), files.get(fileName));
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		PackageInfo info = pm.getPackageArchiveInfo(apk.getPath(), 0);
		apk.delete();
		if (info == null) {
			reply(result("ResponseInstallApp", fileName.replaceFirst("(_watch)?\\.apk$", ""), false));
			return;
		}
		JSONObject app = findApp(info.packageName);
		if (app == null) {
			app = new JSONObject();
			app.put("package", info.packageName);
			app.put("system", false);
			app.put("icon", apps.get(0).getString("icon"));
			apps.add(app);
		}
		app.put("label", info.applicationInfo.loadLabel(pm).toString());
		app.put("versionCode", info.versionCode);
		app.put("versionName", info.versionName);
		reply(result("ResponseInstallApp", info.packageName, true));
	}

	private JSONObject findApp(String pkg) throws Exception {
		synchronized (apps) {
			for (JSONObject app : apps) {
				if (app.getString("package").equals(pkg)) {
					return app;
				}
			}
		}
		return null;
	}

	private static Projo result(String key, String pkg, boolean ok) {
		DefaultProjo projo = new DefaultProjo();
		projo.put(key, ok);
		projo.put(PACKAGE_NAME, pkg);
		return projo;
	}

	private void reply(Projo projo) {
		ArrayList<Projo> projos = new ArrayList<Projo>();
		projos.add(projo);
		send(APPS, projos);
	}
}
