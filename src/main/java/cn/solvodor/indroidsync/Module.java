/*
 * Base class of the named parts of the sync link; the default hooks do nothing and return null.
 * DefaultSyncManager keys modules by getName, calls onCreate on registration, and calls
 * onConnectivityStateChange on the main thread. It asks createTransaction for each projo batch and
 * getFileChannelCallBack when a file is sent.
 */
package cn.solvodor.indroidsync;

import android.content.Context;

/**
 * A named part of the sync link: it gets the watch's projos through its transaction, hears
 * connectivity changes and file channel events, and reaches the watch's services.
 */
public class Module {
	private final String mName;

	public Module(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}

	protected void onCreate(Context context) {
	}

	protected void onConnectivityStateChange(boolean connected) {
	}

	/**
	 * Null means the watch's projos for this module are dropped.
	 */
	protected Transaction createTransaction() {
		return null;
	}

	/**
	 * Null means file transfers of this module report nothing.
	 */
	public DefaultSyncManager.OnFileChannelCallBack getFileChannelCallBack() {
		return null;
	}

	/**
	 * The binder of the watch's service with that descriptor; transact asks the watch and returns
	 * its reply, or null when the watch cannot be reached.
	 */
	public IRemoteBinder getRemoteService(String descriptor) {
		// Requires DefaultSyncManager.create to have run, since getDefault returns null before
		// that.
		return DefaultSyncManager.getDefault().getRemoteBinder(mName, descriptor);
	}
}
