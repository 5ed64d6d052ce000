/* Stand-in for the remotemetadataprovider library (com.woodblockwithoutco), API 18+ part; no registry serves it. */
package com.woodblockwithoutco.remotemetadataprovider.v18.media.enums;

import android.media.RemoteControlClient;

public enum PlayState {
	STOPPED(RemoteControlClient.PLAYSTATE_STOPPED),
	PAUSED(RemoteControlClient.PLAYSTATE_PAUSED),
	PLAYING(RemoteControlClient.PLAYSTATE_PLAYING),
	FAST_FORWARDING(RemoteControlClient.PLAYSTATE_FAST_FORWARDING),
	REWINDING(RemoteControlClient.PLAYSTATE_REWINDING),
	SKIPPING_FORWARDS(RemoteControlClient.PLAYSTATE_SKIPPING_FORWARDS),
	SKIPPING_BACKWARDS(RemoteControlClient.PLAYSTATE_SKIPPING_BACKWARDS),
	BUFFERING(RemoteControlClient.PLAYSTATE_BUFFERING),
	ERROR(RemoteControlClient.PLAYSTATE_ERROR);

	private final int mState;

	PlayState(int state) {
		mState = state;
	}

	/** The state of a RemoteControlClient PLAYSTATE_* value, null for none. */
	public static PlayState fromState(int state) {
		for (PlayState playState : values()) {
			if (playState.mState == state)
				return playState;
		}
		return null;
	}
}
