/* Stand-in for the remotemetadataprovider library (com.woodblockwithoutco), API 17-and-lower part; no registry serves it. */
package com.woodblockwithoutco.remotemetadataprovider.media.enums;

/** Same values as the v18 part's MediaCommand, matched by name. */
public enum MediaCommand {
	PLAY, PAUSE, PLAY_PAUSE, STOP, NEXT, PREVIOUS, REWIND, FAST_FORWARD
}
