/*
 * Wires up the app at process start. It points the store client at its server, creates the sync
 * manager and registers the four modules, and starts statistics, the image loader and the push
 * service. Then it reconnects to a saved watch address. Modules are registered before connect, so
 * they are all present when connectivity is first reported.
 */
package cn.solvodor.indroidsync;

import android.app.Application;
import android.content.Intent;

import cn.solvodor.indroidsync.appmanager.AppManagerModule;
import cn.solvodor.indroidsync.appstore.ZWatchRestClient;
import cn.solvodor.indroidsync.contactsms.sms2.Sms2Transaction;
import cn.solvodor.indroidsync.msgpush.PushModule;
import cn.solvodor.indroidsync.msgpush.PushService;
import cn.solvodor.indroidsync.statistic.Statistic;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Creates the sync link and its modules, starts statistics, the image loader and the push
 * service, and reconnects to a watch locked before.
 */
public class SyncApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// Must run before any store request, since every address starts with the base URL read
		// here.
		ZWatchRestClient.init(this);
		// Must precede the registrations and any Module.getRemoteService call, which go through
		// getDefault.
		DefaultSyncManager manager = DefaultSyncManager.create(this);
		manager.registerModule(AppManagerModule.getModule());
		manager.registerModule(new PushModule());
		// Uses only the default hooks, so projos for this module are not handled.
		manager.registerModule(new Module("DEVICE"));
		manager.registerModule(new Module("SMS2") {
			@Override
			protected Transaction createTransaction() {
				// Each incoming SMS2 batch gets a new Sms2Transaction.
				return new Sms2Transaction();
			}
		});
		Statistic.init(this);
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		startService(new Intent(this, PushService.class));
		// Reconnects to the address a previous successful connect saved.
		if (manager.hasLockedAddress()) {
			manager.connect(manager.getLockedAddress());
		}
	}
}
