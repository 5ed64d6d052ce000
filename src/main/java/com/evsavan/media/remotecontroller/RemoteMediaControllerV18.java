/*
 * Adapts a RemoteMetadataProvider from the v18 remote-metadata library to the
 * RemoteMediaController contract, and getInstance hands out one shared instance.
 * setupRemoteControlProvider fetches the provider and registers four listeners. Two forward
 * metadata and artwork to the inherited handlers, one rebuilds the support-feature bit mask, and
 * one sets the playing flag, with the last two notifying any registered listener after each
 * update. The request methods send one media command through sendMediaCommand and report success
 * as a boolean, while the broadcast methods send the same command through
 * sendBroadcastMediaCommand and return nothing. Every method that uses mProvider relies on
 * setupRemoteControlProvider having run first, since that is the only place the field is assigned.
 */
package com.evsavan.media.remotecontroller;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import com.woodblockwithoutco.remotemetadataprovider.v18.media.RemoteMetadataProvider;
import com.woodblockwithoutco.remotemetadataprovider.v18.media.enums.MediaCommand;
import com.woodblockwithoutco.remotemetadataprovider.v18.media.enums.PlayState;
import com.woodblockwithoutco.remotemetadataprovider.v18.media.enums.RemoteControlFeature;
import com.woodblockwithoutco.remotemetadataprovider.v18.media.listeners.OnArtworkChangeListener;
import com.woodblockwithoutco.remotemetadataprovider.v18.media.listeners.OnMetadataChangeListener;
import com.woodblockwithoutco.remotemetadataprovider.v18.media.listeners.OnPlaybackStateChangeListener;
import com.woodblockwithoutco.remotemetadataprovider.v18.media.listeners.OnRemoteControlFeaturesChangeListener;

import java.util.List;

public class RemoteMediaControllerV18 extends RemoteMediaController {
    private static final String TAG = "RemoteMediaControllerV18";

    /**
     * Lazily created by getInstance and kept for the life of the class, so the Context passed on
     * the first call is the one the instance holds.
     */
    private static RemoteMediaControllerV18 sInstance;

    /**
     * Null until setupRemoteControlProvider assigns it, because it is set nowhere else in this
     * class.
     */
    private RemoteMetadataProvider mProvider;

    public static RemoteMediaController getController(Context context) {
        return RemoteMediaControllerV18.getInstance(context);
    }

    public RemoteMediaControllerV18(Context context) {
        super(context);
    }

    @Override
    protected void setupRemoteControlProvider() {
        // JELLY_BEAN_MR2 is API 18, so on older devices setup fails fast with an unchecked
        // exception instead of reaching the v18 provider.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            throw new RuntimeException("Unsupported API level! Minimum supported API level is 18");

        mProvider = RemoteMetadataProvider.getInstance(mContext);

        mProvider.setOnMetadataChangeListener(new OnMetadataChangeListener() {
            @Override
            public void onMetadataChanged(String artist, String title, String album, String albumArtist, long duration) {
                RemoteMediaControllerV18.this.metadataChanged(artist, title, album, albumArtist, duration);
            }
        });

        mProvider.setOnArtworkChangeListener(new OnArtworkChangeListener() {
            @Override
            public void onArtworkChanged(Bitmap bitmap) {
                RemoteMediaControllerV18.this.artworkChanged(bitmap);
            }
        });

        mProvider.setOnRemoteControlFeaturesChangeListener(new OnRemoteControlFeaturesChangeListener() {
            @Override
            public void onFeaturesChanged(List<RemoteControlFeature> remoteControlFeatures) {
                Log.i(TAG, "Remote Control Features Changed!!");
                // The mask is rebuilt from scratch on each callback, so a feature missing from the
                // new list loses its bit; an empty list leaves the mask at 0.
                mSupportFeatures = 0;
                StringBuilder builder = new StringBuilder();
                builder.append("Uses Features:\n");

                // Map each reported feature to its support flag bit
                for (RemoteControlFeature f : remoteControlFeatures) {
                    // The log text keeps a trailing comma, e.g. [USES_PLAY, USES_NEXT] logs
                    // "USES_PLAY,USES_NEXT," and sets FEATURE_PLAY | FEATURE_NEXT.
                    builder.append(f.name()).append(",");
                    // A feature that matches none of these branches is still logged but sets no
                    // bit.
                    if (f == RemoteControlFeature.USES_PAUSE) {
                        mSupportFeatures |= FEATURE_PAUSE;
                    } else if (f == RemoteControlFeature.USES_PLAY) {
                        mSupportFeatures |= FEATURE_PLAY;
                    } else if (f == RemoteControlFeature.USES_PLAY_PAUSE) {
                        mSupportFeatures |= FEATURE_PLAY_PAUSE;
                    } else if (f == RemoteControlFeature.USES_STOP) {
                        mSupportFeatures |= FEATURE_STOP;
                    } else if (f == RemoteControlFeature.USES_PREVIOUS) {
                        mSupportFeatures |= FEATURE_PREVIOUS;
                    } else if (f == RemoteControlFeature.USES_NEXT) {
                        mSupportFeatures |= FEATURE_NEXT;
                    } else if (f == RemoteControlFeature.USES_REWIND) {
                        mSupportFeatures |= FEATURE_REWIND;
                    } else if (f == RemoteControlFeature.USES_FAST_FORWARD) {
                        mSupportFeatures |= FEATURE_FORWARD;
                    }
                }

                Log.d(TAG, builder.toString());

                // The listener is notified only after the whole list has been folded into the
                // mask, so it reads a complete value.
                if (mSupportFeaturesChangeListener != null)
                    mSupportFeaturesChangeListener.onFeaturesChanged();
            }
        });

        mProvider.setOnPlaybackStateChangeListener(new OnPlaybackStateChangeListener() {
            @Override
            public void onPlaybackStateChanged(PlayState playState, long playbackPosition, float speed) {
                Log.i(TAG, "PlayState Changed!!");

                Log.d(TAG, "State " + playState.name());
                // Only PLAYING counts as playing; every other state, including ones that are
                // neither paused nor stopped, clears the flag. The position and speed arguments
                // are not used.
                mIsPlaying = false;

                if (playState == PlayState.PLAYING) {
                    mIsPlaying = true;
                }

                // Notification follows the flag update, so a listener calling back into the
                // controller sees the new state.
                if (mPlayStateChangeListener != null)
                    mPlayStateChangeListener.onStateChanged();
            }
        });
    }

    public static RemoteMediaControllerV18 getInstance(Context context) {
        // The check and the assignment are not synchronized, and a later call with a different
        // Context still returns the first instance.
        if (sInstance == null)
            sInstance = new RemoteMediaControllerV18(context);

        return sInstance;
    }

    @Override
    public void acquireControl() {
        Log.i(TAG, "Request Acquire Control!");
        // Only Error is caught, so a RuntimeException from the provider still reaches the caller.
        try {
            mProvider.acquireRemoteControls();
        } catch (Error e) {
            Log.w(TAG, e);
        }
    }

    @Override
    public void releaseControl() {
        Log.i(TAG, "Request Release Control!");
        try {
            // The true argument is passed straight to dropRemoteControls; its effect is defined by
            // the provider.
            mProvider.dropRemoteControls(true);
        } catch (Error e) {
            Log.w(TAG, e);
        }
    }

    @Override
    public boolean requestPause() {
        // The result stays false unless sendMediaCommand reports success, so a rejected command
        // and a caught Error both return false.
        boolean result = false;
        Log.i(TAG, "Request Pause!");
        try {
            if (!mProvider.sendMediaCommand(MediaCommand.PAUSE))
                Log.w(TAG, "Failed to send PAUSE!");
            else
                result = true;
        } catch (Error e) {
            Log.w(TAG, e);
        }

        return result;
    }

    @Override
    public void broadcastPause() {
        // Unlike requestPause, there is no try/catch here, so an Error from the provider
        // propagates to the caller.
        mProvider.sendBroadcastMediaCommand(MediaCommand.PAUSE);
        Log.d(TAG, "Broadcasted PAUSE!");
    }

    @Override
    public boolean requestPlay() {
        // Same pattern as requestPause: true only when the provider accepts the PLAY command.
        boolean result = false;
        Log.i(TAG, "Request Play!");
        try {
            if (!mProvider.sendMediaCommand(MediaCommand.PLAY))
                Log.w(TAG, "Failed to send PLAY!");
            else
                result = true;
        } catch (Error e) {
            Log.w(TAG, e);
        }

        return result;
    }

    @Override
    public void broadcastPlay() {
        mProvider.sendBroadcastMediaCommand(MediaCommand.PLAY);
        Log.d(TAG, "Broadcasted PLAY");
    }

    @Override
    public boolean requestPlayPause() {
        // The result is true only when the provider accepts PLAY_PAUSE; the current play state is
        // not consulted.
        boolean result = false;

        Log.i(TAG, "Request PlayPause!");
        try {
            if (!mProvider.sendMediaCommand(MediaCommand.PLAY_PAUSE))
                Log.w(TAG, "Failed to send PLAY_PAUSE!");
            else
                result = true;
        } catch (Error e) {
            Log.w(TAG, e);
        }

        return result;
    }

    @Override
    public void broadcastPlayPause() {
        // Like the other broadcast methods, it logs success without checking any result, since
        // sendBroadcastMediaCommand's return value is ignored.
        mProvider.sendBroadcastMediaCommand(MediaCommand.PLAY_PAUSE);
        Log.d(TAG, "Broadcasted PLAY_PAUSE!");
    }

    @Override
    public boolean requestStop() {
        // Returns false both when the provider rejects STOP and when it throws an Error.
        boolean result = false;

        Log.i(TAG, "Request Stop!");
        try {
            if (!mProvider.sendMediaCommand(MediaCommand.STOP))
                Log.w(TAG, "Failed to send STOP!");
            else
                result = true;
        } catch (Error e) {
            Log.w(TAG, e);
        }

        return result;
    }

    @Override
    public void broadcastStop() {
        mProvider.sendBroadcastMediaCommand(MediaCommand.STOP);
        Log.d(TAG, "Broadcasted STOP");
    }

    @Override
    public boolean requestPrevious() {
        // Same request pattern: false unless PREVIOUS is accepted.
        boolean result = false;

        Log.i(TAG, "Request Previous!");
        try {
            if (!mProvider.sendMediaCommand(MediaCommand.PREVIOUS))
                Log.w(TAG, "Failed to send PREVIOUS!");
            else
                result = true;
        } catch (Error e) {
            Log.w(TAG, e);
        }

        return result;
    }

    @Override
    public void broadcastPrevious() {
        mProvider.sendBroadcastMediaCommand(MediaCommand.PREVIOUS);
        Log.d(TAG, "Broadcasted PREVIOUS");
    }

    @Override
    public boolean requestNext() {
        // Same request pattern: false unless NEXT is accepted.
        boolean result = false;

        Log.i(TAG, "Request Next!");
        try {
            if (!mProvider.sendMediaCommand(MediaCommand.NEXT))
                Log.w(TAG, "Failed to send NEXT!");
            else
                result = true;
        } catch (Error e) {
            Log.w(TAG, e);
        }

        return result;
    }

    @Override
    public void broadcastNext() {
        mProvider.sendBroadcastMediaCommand(MediaCommand.NEXT);
        Log.d(TAG, "Broadcasted NEXT");
    }

    @Override
    public boolean requestRewind() {
        // Same request pattern: false unless REWIND is accepted.
        boolean result = false;

        Log.i(TAG, "Request Rewind!");
        try {
            if (!mProvider.sendMediaCommand(MediaCommand.REWIND))
                Log.w(TAG, "Failed to send REWIND!");
            else
                result = true;
        } catch (Error e) {
            Log.w(TAG, e);
        }

        return result;
    }

    @Override
    public void broadcastRewind() {
        mProvider.sendBroadcastMediaCommand(MediaCommand.REWIND);
        Log.d(TAG, "Broadcasted REWIND");
    }

    @Override
    public boolean requestForward() {
        // The controller's "forward" maps to FAST_FORWARD both here and in the FEATURE_FORWARD bit
        // set from USES_FAST_FORWARD.
        boolean result = false;

        Log.i(TAG, "Request Forward!");
        try {
            if (!mProvider.sendMediaCommand(MediaCommand.FAST_FORWARD))
                Log.w(TAG, "Failed to send FORWARD!");
            else
                result = true;
        } catch (Error e) {
            Log.w(TAG, e);
        }

        return result;
    }

    @Override
    public void broadcastForward() {
        mProvider.sendBroadcastMediaCommand(MediaCommand.FAST_FORWARD);
        Log.d(TAG, "Broadcasted FORWARD");
    }

    @Override
    public void openPlayer() {
        try {
            // getCurrentClientIntent is called twice, once for the null check and once to launch,
            // and it can throw NameNotFoundException, which is caught below; nothing is started
            // when there is no client intent.
            if (mProvider.getCurrentClientIntent() != null)
                mContext.startActivity(mProvider.getCurrentClientIntent());
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to find player!", e);
        } catch (Error e) {
            Log.w(TAG, e);
        }
    }

    @Override
    public boolean isPlayerActive() {
        boolean result = false;

        try {
            // Stays false if the provider throws an Error, so callers cannot tell a failure from
            // an inactive player.
            result = mProvider.isClientActive();
        } catch (Error e) {
            Log.w(TAG, e);
        }

        return result;
    }

    /**
     * Returns the same provider this controller drives, or null before setup, so listeners set on
     * it directly replace the ones registered in setupRemoteControlProvider.
     */
    public RemoteMetadataProvider getProviderV18() {
        return mProvider;
    }
}
