/* Stand-in for the remotemetadataprovider library (com.woodblockwithoutco), API 17-and-lower part; no registry serves it. */
package com.woodblockwithoutco.remotemetadataprovider.media.enums;

/** Same values as the v18 part's RemoteControlFeature, matched by name. */
public enum RemoteControlFeature {
	USES_PREVIOUS, USES_REWIND, USES_PLAY, USES_PLAY_PAUSE, USES_PAUSE, USES_STOP, USES_FAST_FORWARD, USES_NEXT
}
