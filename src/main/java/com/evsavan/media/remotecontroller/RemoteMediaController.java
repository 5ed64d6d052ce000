/*
 * Wraps a RemoteMetadataProvider in one shared controller that sends transport commands to the
 * current media player and keeps the player's metadata, supported features and play state. The
 * constructor registers four provider listeners. Each copies incoming data into a field
 * (mMetadata, mSupportFeatures, mIsPlaying) and then notifies the single listener of that kind, if
 * one is set. The request methods send a targeted command, return whether it succeeded and log any
 * Error. The broadcast methods send a broadcast command with no result and no error handling.
 * Callers get the instance through getController, which fails with a RuntimeException on API
 * levels above JELLY_BEAN_MR1 (17).
 */
package com.evsavan.media.remotecontroller;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import com.woodblockwithoutco.remotemetadataprovider.media.RemoteMetadataProvider;
import com.woodblockwithoutco.remotemetadataprovider.media.enums.MediaCommand;
import com.woodblockwithoutco.remotemetadataprovider.media.enums.PlayState;
import com.woodblockwithoutco.remotemetadataprovider.media.enums.RemoteControlFeature;
import com.woodblockwithoutco.remotemetadataprovider.media.listeners.OnArtworkChangeListener;
import com.woodblockwithoutco.remotemetadataprovider.media.listeners.OnMetadataChangeListener;
import com.woodblockwithoutco.remotemetadataprovider.media.listeners.OnPlaybackStateChangeListener;
import com.woodblockwithoutco.remotemetadataprovider.media.listeners.OnRemoteControlFeaturesChangeListener;

import java.util.List;

public class RemoteMediaController {

	private static final String TAG = "RemoteMediaController";

	/**
	 * Each FEATURE value is a distinct single bit. The features listener ORs them into
	 * mSupportFeatures, and supportFeature tests them.
	 */
	public static final int FEATURE_PAUSE = 0x1;
	public static final int FEATURE_PLAY = 0x8;
	public static final int FEATURE_PLAY_PAUSE = 0x40;
	public static final int FEATURE_STOP = 0x200;
	public static final int FEATURE_PREVIOUS = 0x1000;
	public static final int FEATURE_NEXT = 0x8000;
	public static final int FEATURE_REWIND = 0x40000;
	public static final int FEATURE_FORWARD = 0x200000;
	
	public static final int STATE_ERROR = 8;
    public static final int STATE_BUFFERING = 1;
    public static final int STATE_SKIPPING_FORWARDS = 1<<21;
    public static final int STATE_SKIPPING_BACKWARDS = 1<<18;
    public static final int STATE_FAST_FORWARDING = 1<<6;
    public static final int STATE_REWINDING = 1<<15;
    public static final int STATE_PLAYING = 1<<12;
    public static final int STATE_PAUSED = 1<<9;
    public static final int STATE_STOPPED = 1<<24;
    
	/**
	 * The same Metadata object is reused for every change. metadataChanged overwrites its fields
	 * and hands this same instance to the listener, so a listener that keeps the reference will
	 * see later updates.
	 */
	protected Metadata mMetadata;

	private RemoteMetadataProvider mProvider;

	protected Context mContext;
	
	/**
	 * Bitmask of FEATURE flags. It is rebuilt from scratch on each features callback and stays 0
	 * until the first callback arrives.
	 */
	protected int mSupportFeatures;
	/**
	 * True only when the last reported play state was PLAYING. It is false until the first
	 * playback callback.
	 */
	protected boolean mIsPlaying;
	
	/**
	 * Each listener kind has one slot. A setter replaces the previous listener, and null stops
	 * notifications of that kind.
	 */
	protected OnMediaMetadataChangeListener mMetadataChangeListener;
	protected OnSupportFeaturesChangeListener mSupportFeaturesChangeListener;
	protected OnPlayStateChangeListener mPlayStateChangeListener;
	
	/**
	 * Created lazily by getController with the Context of the first call.
	 */
	private static RemoteMediaController sInstance;

	//Constructors
	//////////////////////////////////
	protected RemoteMediaController(Context aContext) {
		mContext = aContext;
		mMetadata = new Metadata();

		// The provider and its listeners are created here. The RuntimeException thrown on API
		// levels above 17 therefore escapes from this constructor and from getController.
		setupRemoteControlProvider();
	}

	//Public API Methods
	//////////////////////////////////
	public static RemoteMediaController getController(Context aContext) {
		// Only the first successful call constructs the instance, and later Context arguments are
		// ignored. If the constructor throws, sInstance stays null and the next call tries again.
		if (sInstance == null) {
			sInstance = new RemoteMediaController(aContext);
		}
		return sInstance;
	}

	/**
	 * Prioritize requesting control over current player
	 */
	public void acquireControl() {
		Log.i(TAG,"Request Acquire Control!");
		// Only Error subclasses are caught and logged, so a RuntimeException from the provider
		// still reaches the caller. The same pattern is used in every request method below.
		try {
			mProvider.acquireRemoteControls();
		} catch (Error e) {
			Log.w(TAG, e);
		}
	}

	/**
	 * Tries to remove control over current player
	 */
	public void releaseControl() {
		Log.i(TAG,"Request Release Control!");
		try {
			mProvider.dropRemoteControls(true);
		} catch (Error e) {
			Log.w(TAG, e);
		}
	}

	/**
	 * Send Pause Command
	 */
	public boolean requestPause() {
		// The result becomes true only when sendMediaCommand returns true. It stays false both
		// when the send reports failure and when it throws an Error.
		boolean result = false;

		Log.i(TAG,"Request Pause!");
		try {
			if(!mProvider.sendMediaCommand(MediaCommand.PAUSE)) {
				Log.w(TAG,"Failed to send PAUSE!");
			} else {
				result = true;
			}
		} catch (Error e) {
			Log.w(TAG, e);
		}

		return result;
	}

	public void broadcastPause() {
		
		// Unlike requestPause, there is no try/catch and no result, so any Error from the provider
		// reaches the caller. The other broadcast methods behave the same way.
		mProvider.sendBroadcastMediaCommand(MediaCommand.PAUSE);
		Log.d(TAG, "Broadcasted PAUSE!");
	}

	/**
	 * Send Play Command
	 */
	public boolean requestPlay() {
		boolean result = false;

		Log.i(TAG,"Request Play!");
		try {
			if(!mProvider.sendMediaCommand(MediaCommand.PLAY)) {
				Log.w(TAG,"Failed to send PLAY!");
			} else {
				
				result = true;
			}
		} catch (Error e) {
			Log.w(TAG, e);
		}

		return result;
	}
	
	public void broadcastPlay() {
		mProvider.sendBroadcastMediaCommand(MediaCommand.PLAY);
		Log.d(TAG,"Broadcasted PLAY");
	}

	/**
	 * Send Play/Pause Command
	 */
	public boolean requestPlayPause() {
		boolean result = false;

		Log.i(TAG,"Request PlayPause!");
		try {
			if(!mProvider.sendMediaCommand(MediaCommand.PLAY_PAUSE)) {
				Log.w(TAG,"Failed to send PLAY_PAUSE!");
			} else {
				result = true;
			}
		} catch (Error e) {
			Log.w(TAG, e);
		}

		return result;
	}
	
	public void broadcastPlayPause() {

		mProvider.sendBroadcastMediaCommand(MediaCommand.PLAY_PAUSE);
		Log.d(TAG,"Broadcasted PLAY_PAUSE!");
	}

	/**
	 * Send Stop Command
	 */
	public boolean requestStop() {
		boolean result = false;

		Log.i(TAG,"Request Stop!");
		try {
			if(!mProvider.sendMediaCommand(MediaCommand.STOP)) {
				Log.w(TAG,"Failed to send STOP!");
			} else {
				result = true;
			}
		} catch (Error e) {
			Log.w(TAG, e);
		}

		return result;
	}
	
	public void broadcastStop() {
		mProvider.sendBroadcastMediaCommand(MediaCommand.STOP);
		Log.d(TAG,"Broadcasted STOP");
	}

	/**
	 * Send Previous Command
	 */
	public boolean requestPrevious() {

		boolean result = false;

		Log.i(TAG,"Request Previous!");
		try {
			if(!mProvider.sendMediaCommand(MediaCommand.PREVIOUS)) {
				Log.w(TAG,"Failed to send PREVIOUS!");
			} else {
				result = true;
			}
		} catch (Error e) {
			Log.w(TAG, e);
		}

		return result;
	}
	
	public void broadcastPrevious() {
		mProvider.sendBroadcastMediaCommand(MediaCommand.PREVIOUS);
		Log.d(TAG,"Broadcasted PREVIOUS");
	}

	/**
	 * Send Next Command
	 */
	public boolean requestNext() {

		boolean result = false;

		Log.i(TAG,"Request Next!");
		try {
			if(!mProvider.sendMediaCommand(MediaCommand.NEXT)) {
				Log.w(TAG,"Failed to send NEXT!");
			} else {
				result = true;
			}
		} catch (Error e) {
			Log.w(TAG, e);
		}
		
		return result;
	}
	
	public void broadcastNext() {
		mProvider.sendBroadcastMediaCommand(MediaCommand.NEXT);
		Log.d(TAG,"Broadcasted NEXT");
	}

	/**
	 * Send Rewind Command
	 */
	public boolean requestRewind() {
		boolean result = false;

		Log.i(TAG,"Request Rewind!");
		try {
			if(!mProvider.sendMediaCommand(MediaCommand.REWIND)) {
				Log.w(TAG,"Failed to send REWIND!");
			} else {
				result = true;
			}
		} catch (Error e) {
			Log.w(TAG, e);
		}
		
		return result;
	}
	
	public void broadcastRewind() {
		mProvider.sendBroadcastMediaCommand(MediaCommand.REWIND);
		Log.d(TAG,"Broadcasted REWIND");
	}

	/**
	 * Send Fast forward command
	 */
	public boolean requestForward() {
		
		boolean result = false;

		Log.i(TAG,"Request Forward!");
		try {
			if(!mProvider.sendMediaCommand(MediaCommand.FAST_FORWARD)) {
				Log.w(TAG,"Failed to send FORWARD!");
			} else {
				result = true;
			}
		} catch (Error e) {
			Log.w(TAG, e);
		}

		return result;
	}
	
	public void broadcastForward() {
		mProvider.sendBroadcastMediaCommand(MediaCommand.FAST_FORWARD);
		Log.d(TAG,"Broadcasted FORWARD");
	}

	/**
	 * Open active player
	 */
	public void openPlayer() {
		try {
			// A null intent means nothing is started and nothing is logged. The
			// NameNotFoundException catch is there because getCurrentClientIntent declares that
			// checked exception. The method is called a second time to get the intent it starts.
			if (mProvider.getCurrentClientIntent() != null)
				mContext.startActivity(mProvider.getCurrentClientIntent());
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Failed to find player!", e);
		} catch (Error e) {
			Log.w(TAG, e);
		}
	}

	public boolean isPlayerActive() {
		// Returns false both when no client is active and when the query throws an Error, so
		// callers cannot tell these cases apart.
		boolean result = false;

		try {
			result = mProvider.isClientActive();
		} catch (Error e) {
			Log.w(TAG, e);
		}
		
		return result;
	}

	public boolean supportFeature(int aFeature) {
		// Returns true if any bit of aFeature is set. For example, a features list of USES_PAUSE
		// and USES_NEXT gives a mask of 0x1|0x8000 = 0x8001. Then supportFeature(FEATURE_NEXT)
		// computes 0x8001&0x8000, which is non-zero, so it is true. supportFeature(FEATURE_PLAY)
		// computes 0x8001&0x8, which is 0, so it is false.
		return ((mSupportFeatures & aFeature) != 0);
	}
	
	public boolean isPlayerPlaying() {
		// Returns the cached flag from the last playback callback and does not query the provider.
		return mIsPlaying;
	}

	//Listeners Getters & Setters
	//////////////////////////////////
	public void setOnMetadataChangeListener(OnMediaMetadataChangeListener aListener) {
		mMetadataChangeListener = aListener;
	}
	
	public void setOnSupportFeaturesChangeListener(OnSupportFeaturesChangeListener aListener) {
		mSupportFeaturesChangeListener = aListener;
	}
	
	public void setOnPlayStateChangeListener(OnPlayStateChangeListener aListener) {
		mPlayStateChangeListener = aListener;
	}

	//Getters & Setters
	//////////////////////////////////
	public RemoteMetadataProvider getProvider() {
		return mProvider;
	}

	//Callbacks
	/**
	 * Triggered when remote metadata changed
	 */
	protected void metadataChanged(String artist, String trackTitle, String albumTitle, String albumArtist, long duration) {

		Log.i(TAG, "Metadata Changed!!");

		// Every field is overwritten, including with null values passed by the provider, so no
		// value from an earlier track survives.
		mMetadata.setArtist(artist);
		mMetadata.setTitle(trackTitle);
		mMetadata.setAlbum(albumTitle);
		mMetadata.setAlbumArtist(albumArtist);
		mMetadata.setDuration(duration);

		// The metadata is logged before the listener runs.
		Metadata.log(TAG, mMetadata);
		
		if(mMetadataChangeListener != null)
			mMetadataChangeListener.onMetadataChanged(mMetadata);

	}

	/**
	 * Triggered when metadata's artwork changed
	 */
	protected void artworkChanged(Bitmap aArtwork) {

		Log.i(TAG, "Metadata Artwork Changed!!");
		Log.d(TAG, "Artwork : "+aArtwork);
		
		// The artwork is only forwarded and is not stored in mMetadata, so a listener that wants
		// it later must keep it itself.
		if(mMetadataChangeListener != null)
			mMetadataChangeListener.onMetadataArtworkChanged(aArtwork);
	}

	protected void setupRemoteControlProvider() {

		// Fails fast on any API level above 17, before the provider is created.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
			throw new RuntimeException("Unsupported API level! Maximum supported API level is 17");
		}

		mProvider = RemoteMetadataProvider.getInstance(mContext);

		mProvider.setOnMetadataChangeListener(new OnMetadataChangeListener() {

			@Override
			public void onMetadataChanged(String artist, String trackTitle, String albumTitle, String albumArtist, long duration) {
				metadataChanged(artist, trackTitle, albumTitle, albumArtist, duration);
			}
		});

		mProvider.setOnArtworkChangeListener(new OnArtworkChangeListener() {

			@Override
			public void onArtworkChanged(Bitmap aArtwork) {
				artworkChanged(aArtwork);
			}

		});

		mProvider.setOnRemoteControlFeaturesChangeListener(new OnRemoteControlFeaturesChangeListener() {

			@Override
			public void onFeaturesChanged(List<RemoteControlFeature> aFeatures) {

				Log.i(TAG, "Remote Control Features Changed!!");
				// Reset before the loop so that features the player no longer reports lose their
				// bits. An empty list leaves the mask at 0. A feature with no matching branch is
				// logged but adds no bit.
				mSupportFeatures = 0;
				StringBuilder sb = new StringBuilder();
				
				sb.append("Uses Features:\n");
				for(RemoteControlFeature feature : aFeatures) {

					// Every name is followed by a comma, including the last one. The result is
					// used only for the debug log.
					sb.append(feature.name()).append(",");
					
					if(feature == RemoteControlFeature.USES_PAUSE) {
						mSupportFeatures |= FEATURE_PAUSE;
					} else if(feature == RemoteControlFeature.USES_PLAY) {
						mSupportFeatures |= FEATURE_PLAY;
					} else if(feature == RemoteControlFeature.USES_PLAY_PAUSE) {
						mSupportFeatures |= FEATURE_PLAY_PAUSE;
					} else if(feature == RemoteControlFeature.USES_STOP) {
						mSupportFeatures |= FEATURE_STOP;
					} else if(feature == RemoteControlFeature.USES_PREVIOUS) {
						mSupportFeatures |= FEATURE_PREVIOUS;
					} else if(feature == RemoteControlFeature.USES_NEXT) {
						mSupportFeatures |= FEATURE_NEXT;
					} else if(feature == RemoteControlFeature.USES_REWIND) {
						mSupportFeatures |= FEATURE_REWIND;
					} else if(feature == RemoteControlFeature.USES_FAST_FORWARD) {
						mSupportFeatures |= FEATURE_FORWARD;
					}
				}
				Log.d(TAG, sb.toString());
				
				if(mSupportFeaturesChangeListener != null) {
					mSupportFeaturesChangeListener.onFeaturesChanged();
				}
			}
		});

		mProvider.setOnPlaybackStateChangeListener(new OnPlaybackStateChangeListener() {

			@Override
			public void onPlaybackStateChanged(PlayState aState) {

				Log.i(TAG, "PlayState Changed!!");
				Log.d(TAG, "State "+aState.name());

				// Any state other than PLAYING sets the flag to false.
				mIsPlaying = false;
				if(aState == PlayState.PLAYING) {
					mIsPlaying = true;
				}
				
				// The listener receives no state and must call isPlayerPlaying, which is already
				// updated at this point.
				if(mPlayStateChangeListener != null) {
					mPlayStateChangeListener.onStateChanged();
				}
			}

		});

		
	}

	//Listeners
	//////////////////////////////////
	/**
	 * Listener to get notified when metadata change
	 */
	public interface OnMediaMetadataChangeListener {

		/**
		 * Receives the shared mMetadata instance, which later changes will overwrite.
		 */
		public void onMetadataChanged(Metadata aMetadata);

		public void onMetadataArtworkChanged(Bitmap aArtwork);
	}
	
	/**
	 * Listener to get notified when features support change
	 */
	public interface OnSupportFeaturesChangeListener {

		/**
		 * Carries no data. Implementations query supportFeature, whose mask is already rebuilt
		 * when this is called.
		 */
		public void onFeaturesChanged();
	}
	
	/**
	 * Listener to get notified when player's play state change
	 */
	public interface OnPlayStateChangeListener {

		/**
		 * Carries no data. Implementations read isPlayerPlaying, which was set just before this
		 * call.
		 */
		public void onStateChanged();
	}
}
