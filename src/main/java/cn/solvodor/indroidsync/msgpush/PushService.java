/*
 * Background service that connects to the MQTT broker and shows pushed messages. onCreate starts a
 * handler thread and builds a publish listener that forwards each topic and message pair to that
 * thread. It also loads or creates the client id, sets PushUtil.MQTT_HOST from resources, and
 * queues a health-data request. onStartCommand logs in with stored credentials, using the client
 * id and listener that onCreate prepared, which Android runs first. The handler shows incoming
 * messages as system alert dialogs and parses the health JSON fetched through the push remote
 * service.
 */
package cn.solvodor.indroidsync.msgpush;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

import cn.solvodor.indroidsync.R;

public class PushService extends Service {
	
	private static final String TAG = "PushService";
	
	private static final int MSG_SHOW_PUBLISH = 0x1002;
	/**
	 * 0x1002 and 0x1003, the two message codes that handleMessage switches on.
	 */
	private static final int MSG_GET_HEALTH_DATA = MSG_SHOW_PUBLISH + 1;
	
	private MyHandler myHandler = null;
	private PushManager.OnPublishListener mPublishListener = null;
    private String mqttClientId = "";
    
    @Override
    public IBinder onBind(Intent intent) {
        
        return null;
    }

    @Override
    public void onCreate() {
        
        super.onCreate();
        
        HandlerThread thread = new HandlerThread(TAG);
        
        thread.start(); 
        
        myHandler = new MyHandler(thread.getLooper());
        
        mPublishListener = new PushManager.OnPublishListener() {
			@Override
			public void onPublish(String topic, String message) {
				Message msg = new Message();
				msg.what = MSG_SHOW_PUBLISH;
				// The topic goes at index 0 and the message at index 1, the order handleMessage
				// unpacks them in.
				msg.obj = new String[]{topic, message};
				myHandler.sendMessage(msg);
			}
		};
        
		mqttClientId = getMqttClientId(this);
		// Set before any login, because PushManager.initMqtt reads this field when onStartCommand
		// calls login.
		PushUtil.MQTT_HOST = getString(R.string.mqtt_host);
		
		// The health request is queued to the handler thread, so the remote call and JSON parsing
		// run off the main thread.
		myHandler.sendEmptyMessage(MSG_GET_HEALTH_DATA);
    }

    class MyHandler extends Handler {

        public MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
            case MSG_SHOW_PUBLISH:
				String[] data = (String[]) msg.obj;
				showMsgDialog(data[0], data[1]);
            	break;
            case MSG_GET_HEALTH_DATA:
            	try {
            		String health = PushManager.getInstance().getFromBluetooth(PushUtil.REQ_BT_GET_HEALTH_DATA);
            		Log.d("PushUtil", "health data : " + health);
					// Expects an object holding a HealthUserInfo object with string fields sex,
					// birthday, height, weight and unit, and a HealthStepRecord array whose
					// records have userId, step and date. Any missing key or unparsable reply
					// throws, and the catch below only logs it.
					org.json.JSONObject healthData = new org.json.JSONObject(health);
					
					org.json.JSONObject info = healthData.getJSONObject("HealthUserInfo");
					String sex=info.getString("sex");
					String birthday=info.getString("birthday");
					String height=info.getString("height");
					String weight=info.getString("weight");
					String unit=info.getString("unit");
					Log.d("PushUtil", "sex:"+sex+",birthday:"+birthday+",height:"+height+",weight:"+weight+",unit:"+unit);
					
					org.json.JSONArray stepRecords = healthData.getJSONArray("HealthStepRecord");
					int count=stepRecords.length();//获取JSONArray的长度
					for(int i = 0; i < count; i++) {
						org.json.JSONObject record = (org.json.JSONObject)stepRecords.get(i);
						String userId=record.getString("userId");
						String step=record.getString("step");
						String date=record.getString("date");
						Log.d("PushUtil", "userId:"+userId+",step:"+step+",date:"+date);
					}
            	} catch (Exception e) {
            		Log.d("PushUtil", "MSG_GET_HEALTH_DATA Exception:" + e.getMessage());
            	}
            	break;
            }
        }
    }

    private String getMqttClientId(Context c) {
		SharedPreferences sp = c.getSharedPreferences(PushUtil.TAG, Context.MODE_PRIVATE);
		// An empty string means no id has been stored yet, so a new one is generated.
		String mqttClientId = sp.getString(PushUtil.PREF_DEVICE_ID, "");
		if (mqttClientId.length() < 1) {
			mqttClientId = PushUtil.generateClientId(c);
		}
		
		// Writes the id back on every call, so a newly generated id is kept and later service
		// starts reuse the same client id.
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(PushUtil.PREF_DEVICE_ID, mqttClientId);
		editor.commit();
		
		return mqttClientId;
	}
	
	private void showMsgDialog(String topic, String msg) {
		// Built on the application context because a service has no activity window, which is why
		// the dialog below is given the system alert window type.
		AlertDialog.Builder builder = new AlertDialog.Builder(getApplicationContext());
		builder.setTitle(topic);
		builder.setMessage(msg);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		Dialog dlg = builder.create();
		dlg.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dlg.show();
	}

    @Override
    public void onStart(Intent intent, int startId) {
        
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        // Credentials come from the same preferences file as the client id, under the USER_NAME
        // and PASSWORD keys, with built-in defaults when those keys are absent.
        SharedPreferences sp = this.getSharedPreferences(PushUtil.TAG, Context.MODE_PRIVATE);
		String userName = sp.getString(PushUtil.USER_NAME, "sampleuser");
		String password = sp.getString(PushUtil.PASSWORD, "PASSWORD_PLACEHOLDER");
		PushManager.getInstance().login(userName, password, mqttClientId, mPublishListener);
		
        // START_STICKY asks Android to recreate the service after it is killed; this method then
        // runs again and logs in anew.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Quitting the looper ends the handler thread; messages still in its queue are not
        // handled.
        myHandler.getLooper().quit();
        super.onDestroy();
    }
}
