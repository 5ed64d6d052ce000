/* Stand-in for the remotemetadataprovider library (com.woodblockwithoutco), API 18+ part; no registry serves it. */
package com.woodblockwithoutco.remotemetadataprovider.v18.media.enums;

import android.media.RemoteControlClient;

public enum RemoteControlFeature {
	USES_PREVIOUS(RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS),
	USES_REWIND(RemoteControlClient.FLAG_KEY_MEDIA_REWIND),
	USES_PLAY(RemoteControlClient.FLAG_KEY_MEDIA_PLAY),
	USES_PLAY_PAUSE(RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE),
	USES_PAUSE(RemoteControlClient.FLAG_KEY_MEDIA_PAUSE),
	USES_STOP(RemoteControlClient.FLAG_KEY_MEDIA_STOP),
	USES_FAST_FORWARD(RemoteControlClient.FLAG_KEY_MEDIA_FAST_FORWARD),
	USES_NEXT(RemoteControlClient.FLAG_KEY_MEDIA_NEXT);

	private final int mFlag;

	RemoteControlFeature(int flag) {
		mFlag = flag;
	}

	/** The RemoteControlClient FLAG_KEY_MEDIA_* bit of this feature. */
	public int getFlag() {
		return mFlag;
	}
}
