/*
 * Runs the upload cycle that the daily alarm starts. Each start command fetches the watch model
 * and version on a background thread and, one minute later, uploads the collected statistics. Both
 * steps post messages to a Handler on the main thread, so Statistic is updated from that thread;
 * the one-minute delay gives the watch info time to arrive before getInfoString is built. A failed
 * upload leaves the data in place for the next cycle.
 */
package cn.solvodor.indroidsync.statistic;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.format.DateUtils;

import cn.solvodor.indroidsync.DefaultSyncManager;
import cn.solvodor.indroidsync.appstore.ZWatchRestClient;
import cn.solvodor.indroidsync.updater.UpdateManager;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class StatisticService extends Service {
	private final int MSG_GET_WATCH_INFO_FINISHED = 1;
	private final int MSG_SEND_STATISTIC_TO_SERVER = 2;
	private UpdateManager mUpdateManager = null;
	
	private Handler myHandler = null;

	public StatisticService() {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mUpdateManager = UpdateManager.getInstance(this);
		// Created without a Looper argument, so it binds to the thread running onCreate, which is
		// the main thread.
		myHandler = new Handler(){
			@Override
	        public void handleMessage(Message msg) {
				if(msg.what == MSG_GET_WATCH_INFO_FINISHED) {
					String modelAndVersion[] = (String[])msg.obj;
					// Statistic.init must have run before this, since getInstance otherwise
					// returns null.
					Statistic.getInstance().addWatchInfoData(modelAndVersion[0], modelAndVersion[1], DefaultSyncManager.getDefault()
								                                                                         .getLockedAddress());
				}
				else if(msg.what == MSG_SEND_STATISTIC_TO_SERVER) {
					genAndSend();
				}					
			}
		};
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	private void genAndSend() {
		/*
		 * generate PhoneInfoData
		 */
		Statistic.getInstance().generatePhoneInfoData();
		
		/*
		 * collect module statistic info
		 * these data are saved in memory and file
		 */
		String statisticInfo = Statistic.getInstance().getInfoString();
		//remote
	     String url = ZWatchRestClient.postUrl(9, null);
	      RequestParams rp = new RequestParams();
		rp.put("statistic_info", statisticInfo);
		ZWatchRestClient.post(url, rp, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, String content) {
				// Clearing comes first because it also wipes the stored preferences; saving the
				// post time afterwards keeps it for the next alarm scheduling.
				Statistic.getInstance().clearStatisticData();
				Statistic.getInstance().saveStatisticPostTime();
			}
			@Override
			public void onFailure(int statusCode, Throwable error, String content) {
			}
		});
	}
	
	/**
	 * Runs the two UpdateManager queries off the main thread and hands the results back through
	 * the Message it was given.
	 */
	class GetInfoThread extends Thread {
		Message mCallback = null;
		
		public GetInfoThread(Message msg) {
			mCallback = msg;
		}
		@Override
		public void run() {
			String modelAndVersion[] = new String[2];
			modelAndVersion[0] = mUpdateManager.getModelR();
			modelAndVersion[1] = mUpdateManager.getCurrentVersionR();
			// The handler reads modelAndVersion[0] as the model and modelAndVersion[1] as the version.
			mCallback.obj = modelAndVersion;
			mCallback.sendToTarget();
		}
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start launches a new fetch and queues another send, so repeated starts can upload
		// more than once.
		new GetInfoThread(myHandler.obtainMessage(MSG_GET_WATCH_INFO_FINISHED)).start();
		//wait for all data ready
		myHandler.sendEmptyMessageDelayed(MSG_SEND_STATISTIC_TO_SERVER, DateUtils.MINUTE_IN_MILLIS);
        // START_STICKY asks the system to restart the service if it is killed.
        return START_STICKY;
    }
}
