/* Stand-in for the remotemetadataprovider library (com.woodblockwithoutco), API 17-and-lower part; no registry serves it. */
package com.woodblockwithoutco.remotemetadataprovider.media.enums;

/** Same values as the v18 part's PlayState, matched by name. */
public enum PlayState {
	STOPPED, PAUSED, PLAYING, FAST_FORWARDING, REWINDING, SKIPPING_FORWARDS, SKIPPING_BACKWARDS, BUFFERING, ERROR
}
