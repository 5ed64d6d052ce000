/* Stand-in for the remotemetadataprovider library (com.woodblockwithoutco), API 18+ part; no registry serves it. */
package com.woodblockwithoutco.remotemetadataprovider.v18.media.listeners;

import com.woodblockwithoutco.remotemetadataprovider.v18.media.enums.PlayState;

public interface OnPlaybackStateChangeListener {

	public void onPlaybackStateChanged(PlayState playState, long playbackPosition, float speed);
}
