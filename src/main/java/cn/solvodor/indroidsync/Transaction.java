/*
 * Base for handlers of one projo batch for a module. DefaultSyncManager makes a new one per batch
 * on the main thread, calls onCreate with a Config naming the module, then onStart.
 */
package cn.solvodor.indroidsync;

import android.content.Context;

import cn.solvodor.indroidsync.data.Projo;

import java.util.ArrayList;

/**
 * Handles the projos that the watch sends to one module: onCreate, then onStart with the batch.
 */
public abstract class Transaction {
	protected Context mContext;
	protected Config mConfig;

	/**
	 * Subclasses that override this should call it, or mConfig and mContext stay null.
	 */
	public void onCreate(Config config, Context context) {
		mConfig = config;
		mContext = context;
	}

	/**
	 * The default ignores the batch.
	 */
	public void onStart(ArrayList<Projo> projos) {
	}
}
