/*
 * onCreate either shows the versions at once or starts a thread that reads the model and then the
 * current version from the watch. That thread posts MSG_INFO_READ, the handler then calls sync,
 * and sync's callback returns as MSG_SYNCED to show either the versions or a failure text.
 */
package cn.solvodor.indroidsync.updater;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import cn.solvodor.indroidsync.R;

/**
 * Shows the watch's current system version and the newer versions with their descriptions. From
 * the automatic check (extra "from_auto_check" 1) the list is already synced; otherwise the watch
 * and the update server are asked first.
 */
public class CheckUpdateActivity extends Activity {
	private static final int MSG_INFO_READ = 1;
	private static final int MSG_SYNCED = 2;

	private UpdateManager mUpdateManager = null;
	private TextView mCurrentVersionTv = null;
	private TextView mNewVersionsTv = null;

	/**
	 * Created on the main thread along with the activity, so both messages and sync's callback are
	 * handled there.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_INFO_READ) {
				// Runs only after the model has been read, since sync sends the model to the
				// server; obtainMessage targets this handler.
				mUpdateManager.sync(obtainMessage(MSG_SYNCED));
			} else if (msg.what == MSG_SYNCED) {
				if (msg.arg1 == 1) {
					showVersions();
				} else {
					mNewVersionsTv.setText(R.string.check_update_failed);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_update);
		mCurrentVersionTv = (TextView) findViewById(R.id.current_version);
		mNewVersionsTv = (TextView) findViewById(R.id.new_versions);
		mUpdateManager = UpdateManager.getInstance(this);
		if (getIntent().getIntExtra("from_auto_check", 0) == 1) {
			showVersions();
		} else {
			mNewVersionsTv.setText(R.string.checking_update);
			new Thread() {
				public void run() {
					mUpdateManager.getModelR();
					mUpdateManager.getCurrentVersionR();
					mHandler.sendEmptyMessage(MSG_INFO_READ);
				}
			}.start();
		}
	}

	private void showVersions() {
		String curVersion = mUpdateManager.getCurrentVersion();
		mCurrentVersionTv.setText(getString(R.string.current_version, curVersion));
		String text = "";
		// With a list of 1.0, 1.1 and 1.2 and current 1.1, this yields 1.1 and 1.2, and only 1.2
		// is shown; a current version missing from the list, such as "unknown", leads to
		// no_new_version.
		for (String version : mUpdateManager.getVersionListBaseCurrent()) {
			if (!version.equals(curVersion)) {
				// Descriptions may hold a literal backslash-n, which becomes a real line break
				// here.
				text += version + "\n" + mUpdateManager.getUpdateInfoTo(version).description
						.replace("\\n", "\n") + "\n\n";
			}
		}
		mNewVersionsTv.setText(text.length() > 0 ? text : getString(R.string.no_new_version));
	}
}
