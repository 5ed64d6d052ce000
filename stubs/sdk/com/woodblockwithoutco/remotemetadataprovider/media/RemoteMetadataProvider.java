/*
 * Stand-in for the remotemetadataprovider library (com.woodblockwithoutco), API 17-and-lower part; no
 * registry serves it. The hidden display API that part used is gone from this SDK, so it works through
 * the v18 stand-in (same commands, same player updates) with this part's enums and listener signatures.
 */
package com.woodblockwithoutco.remotemetadataprovider.media;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.woodblockwithoutco.remotemetadataprovider.media.enums.MediaCommand;
import com.woodblockwithoutco.remotemetadataprovider.media.enums.PlayState;
import com.woodblockwithoutco.remotemetadataprovider.media.enums.RemoteControlFeature;
import com.woodblockwithoutco.remotemetadataprovider.media.listeners.OnArtworkChangeListener;
import com.woodblockwithoutco.remotemetadataprovider.media.listeners.OnMetadataChangeListener;
import com.woodblockwithoutco.remotemetadataprovider.media.listeners.OnPlaybackStateChangeListener;
import com.woodblockwithoutco.remotemetadataprovider.media.listeners.OnRemoteControlFeaturesChangeListener;

import java.util.ArrayList;
import java.util.List;

public class RemoteMetadataProvider {

	private static RemoteMetadataProvider sInstance;

	/**
	 * Both parts share the single v18 instance, so listeners set through either replace the
	 * other's, while the library's two parts each keep their own.
	 */
	private final com.woodblockwithoutco.remotemetadataprovider.v18.media.RemoteMetadataProvider mProvider;

	public static synchronized RemoteMetadataProvider getInstance(Context context) {
		if (sInstance == null)
			sInstance = new RemoteMetadataProvider(context);
		return sInstance;
	}

	private RemoteMetadataProvider(Context context) {
		mProvider = com.woodblockwithoutco.remotemetadataprovider.v18.media.RemoteMetadataProvider.getInstance(context);
	}

	public void setOnMetadataChangeListener(final OnMetadataChangeListener listener) {
		mProvider.setOnMetadataChangeListener(new com.woodblockwithoutco.remotemetadataprovider.v18.media.listeners.OnMetadataChangeListener() {
			@Override
			public void onMetadataChanged(String artist, String title, String album, String albumArtist, long duration) {
				listener.onMetadataChanged(artist, title, album, albumArtist, duration);
			}
		});
	}

	public void setOnArtworkChangeListener(final OnArtworkChangeListener listener) {
		mProvider.setOnArtworkChangeListener(new com.woodblockwithoutco.remotemetadataprovider.v18.media.listeners.OnArtworkChangeListener() {
			@Override
			public void onArtworkChanged(Bitmap artwork) {
				listener.onArtworkChanged(artwork);
			}
		});
	}

	public void setOnRemoteControlFeaturesChangeListener(final OnRemoteControlFeaturesChangeListener listener) {
		mProvider.setOnRemoteControlFeaturesChangeListener(new com.woodblockwithoutco.remotemetadataprovider.v18.media.listeners.OnRemoteControlFeaturesChangeListener() {
			@Override
			public void onFeaturesChanged(List<com.woodblockwithoutco.remotemetadataprovider.v18.media.enums.RemoteControlFeature> features) {
				List<RemoteControlFeature> converted = new ArrayList<RemoteControlFeature>();
				for (com.woodblockwithoutco.remotemetadataprovider.v18.media.enums.RemoteControlFeature feature : features)
					converted.add(RemoteControlFeature.valueOf(feature.name()));
				listener.onFeaturesChanged(converted);
			}
		});
	}

	public void setOnPlaybackStateChangeListener(final OnPlaybackStateChangeListener listener) {
		mProvider.setOnPlaybackStateChangeListener(new com.woodblockwithoutco.remotemetadataprovider.v18.media.listeners.OnPlaybackStateChangeListener() {
			@Override
			public void onPlaybackStateChanged(com.woodblockwithoutco.remotemetadataprovider.v18.media.enums.PlayState playState, long playbackPosition, float speed) {
				listener.onPlaybackStateChanged(PlayState.valueOf(playState.name()));
			}
		});
	}

	public void acquireRemoteControls() {
		mProvider.acquireRemoteControls();
	}

	public void dropRemoteControls(boolean destroyRemoteControls) {
		mProvider.dropRemoteControls(destroyRemoteControls);
	}

	public boolean sendMediaCommand(MediaCommand command) {
		return mProvider.sendMediaCommand(com.woodblockwithoutco.remotemetadataprovider.v18.media.enums.MediaCommand.valueOf(command.name()));
	}

	public void sendBroadcastMediaCommand(MediaCommand command) {
		mProvider.sendBroadcastMediaCommand(com.woodblockwithoutco.remotemetadataprovider.v18.media.enums.MediaCommand.valueOf(command.name()));
	}

	public Intent getCurrentClientIntent() throws PackageManager.NameNotFoundException {
		return mProvider.getCurrentClientIntent();
	}

	public boolean isClientActive() {
		return mProvider.isClientActive();
	}
}
