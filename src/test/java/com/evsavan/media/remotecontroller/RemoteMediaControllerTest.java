/*
 * Robolectric tests of RemoteMediaControllerV18 against one MediaSession, which is registered with
 * the shadow MediaSessionManager as the active player. setUp clears the static singletons by
 * reflection so each test builds a fresh controller that finds this player, and it sends logs to
 * standard output. The controller sends play-pause as key events through AudioManager and learns
 * the playback state from the player's callbacks. playerReports feeds such a state and idles the
 * main looper so the callbacks have run before the asserts.
 */
package com.evsavan.media.remotecontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;

import com.woodblockwithoutco.remotemetadataprovider.v18.media.RemoteMetadataProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RemoteMediaControllerTest.ShadowPlayerController.class)
public class RemoteMediaControllerTest {

	/** Robolectric's session binder keeps no flags: the player's session says it handles transport controls. */
	@Implements(MediaController.class)
	public static class ShadowPlayerController extends ShadowMediaController {
		@Implementation
		protected long getFlags() {
			// Applies to every MediaController in these tests, not only mPlayer.
			return MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS;
		}
	}

	private Context mContext;
	private MediaController mPlayer;

	@Before
	public void setUp() {
		// Clearing sInstance makes getController build a new instance in each test, with the
		// current context and session list.
		ReflectionHelpers.setStaticField(RemoteMediaControllerV18.class, "sInstance", null);
		ReflectionHelpers.setStaticField(RemoteMetadataProvider.class, "sInstance", null);
		ShadowLog.stream = System.out;
		mContext = RuntimeEnvironment.getApplication();
		mPlayer = new MediaController(mContext, new MediaSession(mContext, "player").getSessionToken());
		// addController lists the player among the active sessions the controller looks up.
		shadowOf((MediaSessionManager) mContext.getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(mPlayer);
	}

	private void playerReports(int state, long actions) {
		// Position 0 and speed 1; the actions decide which features the controller reports, and
		// the state decides isPlayerPlaying.
		shadowOf(mPlayer).executeOnPlaybackStateChanged(new PlaybackState.Builder().setState(state, 0, 1f).setActions(actions).build());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void readmeExamplePlayPauseReachesPlayerAndItsStateComesBack() {
		// the example of the README
		final RemoteMediaController controller = RemoteMediaControllerV18.getController(mContext);
		controller.setOnPlayStateChangeListener(new RemoteMediaController.OnPlayStateChangeListener() {
			@Override
			public void onStateChanged() {
				Log.d("Example", "playing: " + controller.isPlayerPlaying());
			}
		});
		controller.acquireControl();
		// requestPlayPause returns whether the key events were sent.
		boolean sent = controller.requestPlayPause();
		Log.d("Example", "sent: " + sent);

		assertTrue(sent);
		List<KeyEvent> keys = shadowOf((AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE)).getDispatchedMediaKeyEvents();
		// One play-pause request dispatches a down and then an up event, both with the play-pause
		// key code.
		assertEquals(2, keys.size());
		assertEquals(KeyEvent.ACTION_DOWN, keys.get(0).getAction());
		assertEquals(KeyEvent.ACTION_UP, keys.get(1).getAction());
		assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, keys.get(0).getKeyCode());
		assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, keys.get(1).getKeyCode());

		playerReports(PlaybackState.STATE_PLAYING, PlaybackState.ACTION_PLAY_PAUSE);
		assertTrue(controller.isPlayerPlaying());
		playerReports(PlaybackState.STATE_BUFFERING, PlaybackState.ACTION_PLAY_PAUSE);
		// Buffering does not count as playing.
		assertFalse(controller.isPlayerPlaying());
	}

	@Test
	public void featuresChangeRebuildsSupportMask() {
		RemoteMediaController controller = RemoteMediaControllerV18.getController(mContext);
		controller.acquireControl();

		// PLAY and SKIP_TO_NEXT map to FEATURE_PLAY and FEATURE_NEXT.
		playerReports(PlaybackState.STATE_PAUSED, PlaybackState.ACTION_PLAY | PlaybackState.ACTION_SKIP_TO_NEXT);
		assertTrue(controller.supportFeature(RemoteMediaController.FEATURE_PLAY));
		assertTrue(controller.supportFeature(RemoteMediaController.FEATURE_NEXT));

		playerReports(PlaybackState.STATE_PAUSED, PlaybackState.ACTION_PLAY_PAUSE);
		assertTrue(controller.supportFeature(RemoteMediaController.FEATURE_PLAY_PAUSE));
		// The mask is rebuilt from the new actions, not added to, so PLAY and NEXT from the
		// earlier report are gone. The call is therefore false, since neither flag is set any
		// more.
		assertFalse(controller.supportFeature(RemoteMediaController.FEATURE_PLAY | RemoteMediaController.FEATURE_NEXT));
	}
}
