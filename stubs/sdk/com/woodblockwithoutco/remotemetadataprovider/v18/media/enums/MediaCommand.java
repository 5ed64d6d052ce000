/* Stand-in for the remotemetadataprovider library (com.woodblockwithoutco), API 18+ part; no registry serves it. */
package com.woodblockwithoutco.remotemetadataprovider.v18.media.enums;

import android.view.KeyEvent;

public enum MediaCommand {
	PLAY(KeyEvent.KEYCODE_MEDIA_PLAY),
	PAUSE(KeyEvent.KEYCODE_MEDIA_PAUSE),
	PLAY_PAUSE(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE),
	STOP(KeyEvent.KEYCODE_MEDIA_STOP),
	NEXT(KeyEvent.KEYCODE_MEDIA_NEXT),
	PREVIOUS(KeyEvent.KEYCODE_MEDIA_PREVIOUS),
	REWIND(KeyEvent.KEYCODE_MEDIA_REWIND),
	FAST_FORWARD(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);

	private final int mKeyCode;

	MediaCommand(int keyCode) {
		mKeyCode = keyCode;
	}

	public int getKeyCode() {
		return mKeyCode;
	}
}
