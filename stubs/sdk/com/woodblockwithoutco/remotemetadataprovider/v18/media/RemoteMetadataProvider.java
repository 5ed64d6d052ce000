/*
 * Stand-in for the remotemetadataprovider library (com.woodblockwithoutco), API 18+ part; no registry
 * serves it. Commands go out as media key events (down, then up) through AudioManager, or for
 * sendBroadcastMediaCommand as ordered ACTION_MEDIA_BUTTON broadcasts. The current player (the first
 * active media session that handles transport controls) reaches the listeners through
 * android.media.RemoteController once acquireRemoteControls has registered it.
 */
package com.woodblockwithoutco.remotemetadataprovider.v18.media;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.RemoteController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;

import com.woodblockwithoutco.remotemetadataprovider.v18.media.enums.MediaCommand;
import com.woodblockwithoutco.remotemetadataprovider.v18.media.enums.PlayState;
import com.woodblockwithoutco.remotemetadataprovider.v18.media.enums.RemoteControlFeature;
import com.woodblockwithoutco.remotemetadataprovider.v18.media.listeners.OnArtworkChangeListener;
import com.woodblockwithoutco.remotemetadataprovider.v18.media.listeners.OnMetadataChangeListener;
import com.woodblockwithoutco.remotemetadataprovider.v18.media.listeners.OnPlaybackStateChangeListener;
import com.woodblockwithoutco.remotemetadataprovider.v18.media.listeners.OnRemoteControlFeaturesChangeListener;

import java.util.ArrayList;
import java.util.List;

public class RemoteMetadataProvider {

	private static RemoteMetadataProvider sInstance;

	private final Context mContext;
	private final AudioManager mAudioManager;
	private final RemoteController mRemoteController;
	private String mClientPackage;

	private OnMetadataChangeListener mMetadataListener;
	private OnArtworkChangeListener mArtworkListener;
	private OnRemoteControlFeaturesChangeListener mFeaturesListener;
	private OnPlaybackStateChangeListener mPlaybackStateListener;

	public static synchronized RemoteMetadataProvider getInstance(Context context) {
		if (sInstance == null)
			sInstance = new RemoteMetadataProvider(context.getApplicationContext());
		return sInstance;
	}

	private RemoteMetadataProvider(Context context) {
		mContext = context;
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		mRemoteController = new RemoteController(context, new ClientUpdateListener(), context.getMainLooper());
	}

	public void setOnMetadataChangeListener(OnMetadataChangeListener listener) {
		mMetadataListener = listener;
	}

	public void setOnArtworkChangeListener(OnArtworkChangeListener listener) {
		mArtworkListener = listener;
	}

	public void setOnRemoteControlFeaturesChangeListener(OnRemoteControlFeaturesChangeListener listener) {
		mFeaturesListener = listener;
	}

	public void setOnPlaybackStateChangeListener(OnPlaybackStateChangeListener listener) {
		mPlaybackStateListener = listener;
	}

	public void acquireRemoteControls() {
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		int artworkSize = Math.max(metrics.widthPixels, metrics.heightPixels);
		mRemoteController.setArtworkConfiguration(artworkSize, artworkSize);
		mAudioManager.registerRemoteController(mRemoteController);
		mClientPackage = currentSessionPackage();
	}

	/** destroyRemoteControls also forgets the current client, so commands are refused until the next acquire. */
	public void dropRemoteControls(boolean destroyRemoteControls) {
		mAudioManager.unregisterRemoteController(mRemoteController);
		if (destroyRemoteControls)
			mClientPackage = null;
	}

	/** Sends the command's key events when there is a current client; false when there is none. */
	public boolean sendMediaCommand(MediaCommand command) {
		if (!isClientActive())
			return false;
		sendKeyEvents(command, false);
		return true;
	}

	public void sendBroadcastMediaCommand(MediaCommand command) {
		sendKeyEvents(command, true);
	}

	/** The launch intent of the current client's package, null when there is no client. */
	public Intent getCurrentClientIntent() throws PackageManager.NameNotFoundException {
		if (mClientPackage == null)
			return null;
		Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(mClientPackage);
		if (intent == null)
			throw new PackageManager.NameNotFoundException(mClientPackage);
		return intent;
	}

	public boolean isClientActive() {
		return mClientPackage != null;
	}

	private void sendKeyEvents(MediaCommand command, boolean broadcast) {
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
			KeyEvent event = new KeyEvent(now, now, action, command.getKeyCode(), 0);
			if (broadcast)
				mContext.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, event), null);
			else
				mAudioManager.dispatchMediaKeyEvent(event);
		}
	}

	/** The package of the session RemoteController follows: the first active one handling transport controls. */
	private String currentSessionPackage() {
		MediaSessionManager sessionManager = (MediaSessionManager) mContext.getSystemService(Context.MEDIA_SESSION_SERVICE);
		for (MediaController session : sessionManager.getActiveSessions(new ComponentName(mContext, ClientUpdateListener.class))) {
			if ((session.getFlags() & MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS) != 0)
				return session.getPackageName();
		}
		return null;
	}

	private class ClientUpdateListener implements RemoteController.OnClientUpdateListener {

		@Override
		public void onClientChange(boolean clearing) {
			mClientPackage = clearing ? null : currentSessionPackage();
		}

		@Override
		public void onClientPlaybackStateUpdate(int state) {
			onClientPlaybackStateUpdate(state, 0, RemoteControlClient.PLAYBACK_POSITION_INVALID, RemoteControlClient.PLAYBACK_SPEED_1X);
		}

		@Override
		public void onClientPlaybackStateUpdate(int state, long stateChangeTimeMs, long currentPosMs, float speed) {
			PlayState playState = PlayState.fromState(state);
			if (playState != null && mPlaybackStateListener != null)
				mPlaybackStateListener.onPlaybackStateChanged(playState, currentPosMs, speed);
		}

		@Override
		public void onClientTransportControlUpdate(int transportControlFlags) {
			if (mFeaturesListener == null)
				return;
			List<RemoteControlFeature> features = new ArrayList<RemoteControlFeature>();
			for (RemoteControlFeature feature : RemoteControlFeature.values()) {
				if ((transportControlFlags & feature.getFlag()) != 0)
					features.add(feature);
			}
			mFeaturesListener.onFeaturesChanged(features);
		}

		@Override
		public void onClientMetadataUpdate(RemoteController.MetadataEditor metadataEditor) {
			if (mMetadataListener != null) {
				mMetadataListener.onMetadataChanged(metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_ARTIST, null),
						metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_TITLE, null),
						metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_ALBUM, null),
						metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, null),
						metadataEditor.getLong(MediaMetadataRetriever.METADATA_KEY_DURATION, 0));
			}
			if (mArtworkListener != null)
				mArtworkListener.onArtworkChanged(metadataEditor.getBitmap(RemoteController.MetadataEditor.BITMAP_KEY_ARTWORK, null));
		}
	}
}
