/*
 * Keeps one shared MQTT client and callback connection for the app. login applies the client id,
 * broker host and port from PushUtil, a frame tracer and the credentials. It then drops any
 * earlier connection, connects, and subscribes to the default topic once the connection succeeds.
 * Incoming messages reach this class as the connection listener and are handed to the
 * OnPublishListener as plain strings. publish and subscribe reuse whatever connection login last
 * created, so login must run first. getFromBluetooth does not use MQTT: it asks the Push module's
 * remote service for data.
 */
package cn.solvodor.indroidsync.msgpush;

import android.util.Log;

import cn.solvodor.indroidsync.DefaultSyncManager;
import cn.solvodor.indroidsync.IRemoteBinder;

import java.net.URISyntaxException;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.CallbackConnection;
import org.fusesource.mqtt.client.Listener;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;
import org.fusesource.mqtt.client.Tracer;
import org.fusesource.mqtt.codec.MQTTFrame;

public class PushManager implements Listener {
	private static final String TAG = "PushManager";
	private static PushManager sInstance = null;
	private MQTT mqtt = null;
	private CallbackConnection mConnection = null;
	private OnPublishListener mListener = null;

	/**
	 * Creates the instance on the first call; every later caller shares the same client,
	 * connection and listener.
	 */
	public static PushManager getInstance() {
		if (sInstance == null) {
			sInstance = new PushManager();
		}
		return sInstance;
	}

	public interface OnPublishListener {
		void onPublish(String topic, String message);
	}

	public void login(String user, String pass, String id,
			OnPublishListener listener) {
		mListener = listener;
		initMqtt(user, pass, id);
		// Disconnects the previous connection before replacing it, so repeated logins do not leave
		// an older connection delivering to this listener.
		if (mConnection != null) {
			mConnection.disconnect(null);
			mConnection = null;
		}
		mConnection = mqtt.callbackConnection();
		// The listener is attached before connect so that messages arriving right after the
		// subscription are already routed here.
		mConnection.listener(this);
		mConnection.connect(new Callback<Void>() {
			public void onFailure(Throwable value) {
				Log.d(TAG, "connect onFailure!");
			}

			public void onSuccess(Void v) {
				Log.d(TAG, "connect onSuccess!");
				// Subscribes only inside onSuccess, because subscribing needs an established
				// connection; a failed connect leaves the client unsubscribed.
				Topic[] topics = { new Topic(PushUtil.DEFAULT_TOPIC, QoS.AT_LEAST_ONCE) };
				mConnection.subscribe(topics, null);
			}
		});
	}

	/**
	 * Needs a prior login, because mConnection stays null until then; the message is sent as bytes
	 * in the platform default charset.
	 */
	public void publish(String topic, String message, Callback<Void> cb) {
		mConnection.publish(topic, message.getBytes(), QoS.AT_LEAST_ONCE, false, cb);
	}

	public void subscribe(String topic, Callback<byte[]> cb) {
		Topic[] topics = { new Topic(topic, QoS.AT_LEAST_ONCE) };
		mConnection.subscribe(topics, cb);
	}

	/**
	 * The MQTT object is reused across logins, but every setting is reapplied, so the latest id
	 * and credentials take effect; the host comes from PushUtil.MQTT_HOST, which PushService sets
	 * before it logs in.
	 */
	private void initMqtt(String user, String pass, String id) {
		if (mqtt == null) {
			mqtt = new MQTT();
		}
		mqtt.setClientId(id);
		try {
			mqtt.setHost(PushUtil.MQTT_HOST, PushUtil.MQTT_BROKER_PORT_NUM);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		mqtt.setTracer(new Tracer() {
			public void onReceive(MQTTFrame frame) {
            	Log.d(TAG, "recv: " + frame);
            }
            public void onSend(MQTTFrame frame) {
            	Log.d(TAG, "send: " + frame);
            }
            public void debug(String message, Object... args) {
            	Log.d(TAG, String.format("debug: " + message, args));
            }
		});
		mqtt.setUserName(user);
		mqtt.setPassword(pass);
	}

	@Override
	public void onConnected() {
		Log.d(TAG, "onConnected");
	}

	@Override
	public void onDisconnected() {
		Log.d(TAG, "onDisconnected");
	}

	@Override
	public void onFailure(Throwable value) {
		Log.d(TAG, "onFailure: " + value);
		// On a listener-reported failure the current connection is closed; reconnecting takes
		// another login.
		mConnection.disconnect(null);
	}

	@Override
	public void onPublish(UTF8Buffer topic, Buffer payload, Runnable onComplete) {
		Log.d(TAG, "onPublish: " + topic + "," + payload);
		if (mListener != null) {
			mListener.onPublish(topic.toString(), payload.utf8().toString());
		}
		// Runs even when no listener is set, because it signals the client library that the
		// message has been handled.
		onComplete.run();
	}
	
	public String getFromBluetooth(String condition) {
		Log.d("PushUtil", "getFromBluetooth : " + condition);
		// Finds the remote binder registered under IPushRemoteService.DESCRIPTOR in the module
		// named PushModule.PUSH, wraps it in a proxy, and returns the proxy's string reply.
		IRemoteBinder binder = DefaultSyncManager.getDefault().getModule(PushModule.PUSH).getRemoteService(IPushRemoteService.DESCRIPTOR);
		return PushRemoteServiceImpl.asRemoteInterface(binder).get(condition);
	}
}
