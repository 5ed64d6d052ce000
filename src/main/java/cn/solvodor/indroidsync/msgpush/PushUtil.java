/*
 * Shared constants and one helper for the push feature. It holds the broker host and port, and the
 * preference keys for credentials and the client id. It also holds the default topic, intent
 * action and extra keys, and content URIs with column names for the health user-info and
 * step-record tables. generateClientId builds the MQTT client id that PushService stores and
 * reuses.
 */
package cn.solvodor.indroidsync.msgpush;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.Settings;

import java.util.Date;

public class PushUtil {
	public final static String TAG = "PushUtil";
	/**
	 * Mutable and null until PushService.onCreate fills it from resources; PushManager reads it at
	 * each login.
	 */
	public static String MQTT_HOST = null;                          //服务器地址: @string/mqtt_host, set by PushService
	public static int MQTT_BROKER_PORT_NUM = 1883;                  //服务器端口
	
	public final static String USER_NAME = "un";                    //登录用户
	public final static String PASSWORD = "ps";                     //登录密码
	public final static String PREF_DEVICE_ID = "deviceID";         //MQTT登录需要的ClientId
	/**
	 * Upper bound on the client id length; generateClientId cuts longer ids down to this many
	 * characters.
	 */
	public static final int MAX_MQTT_CLIENTID_LENGTH = 22;
	
	public final static String DEFAULT_TOPIC = "GoWatch";
	
	public static final String ACTION_PUBLISH = "action_publish_to_topic";
	public static final String KEY_TOPIC = "key_topic";
	public static final String KEY_MESSAGE = "key_message";
	public static final String ACTION_SUBSCRIBE = "action_subscribe_to_topic";
	
	final static String AUTHORITY = "com.smartdevices.watch.health";               //健康表查询uri
	
	//健康表
    final static String TABLE_USER_INFO = "userInfo";
    final static String TABLE_STEP_RECORD = "stepRecord";
    public final static String REQ_BT_GET_HEALTH_DATA = "get_health_data";

    // HealthUserInfo表中字段
    public static class HealthUserInfo implements BaseColumns {
        public final static String TAG = "HealthUserInfo";
        public final static String SEX = "sex";
        public final static String HEIGHT = "height";
        public final static String WEIGHT = "weight";
        public final static String BIRTHDAY = "birthday";
        public final static String UNIT = "unit"; 
        
        public final static Uri CONTENT_URI =
        		Uri.parse("content://" + AUTHORITY + "/" + PushUtil.TABLE_USER_INFO);
    }
    
    //  HealthStepRecord表中字段
    public static class HealthStepRecord implements BaseColumns {
        public final static String TAG = "HealthStepRecord";
        public final static String USER_ID = "userId";
        public final static String STEP = "step";
        public final static String DATE = "date";
        
        public final static Uri CONTENT_URI =
        		Uri.parse("content://" + AUTHORITY + "/" + PushUtil.TABLE_STEP_RECORD);
    }
    
	/**
	 * Concatenates the current time in milliseconds with the device's Android ID, then keeps at
	 * most the first 22 characters. For example, a 13-digit time followed by a 16-character ID
	 * gives 29 characters, so only the first 9 characters of the ID survive. A null ID is appended
	 * as the text "null".
	 */
	public static String generateClientId(Context context) {
		StringBuilder sb = new StringBuilder();
		sb.append(new Date().getTime());
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		sb.append(androidId);
		String clientId = sb.toString();
		if (clientId.length() > MAX_MQTT_CLIENTID_LENGTH) {
			clientId = clientId.substring(0, MAX_MQTT_CLIENTID_LENGTH);
		}
		
		return clientId;
	}
}
