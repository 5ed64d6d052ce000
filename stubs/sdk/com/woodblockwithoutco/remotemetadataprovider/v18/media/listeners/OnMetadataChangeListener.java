/* Stand-in for the remotemetadataprovider library (com.woodblockwithoutco), API 18+ part; no registry serves it. */
package com.woodblockwithoutco.remotemetadataprovider.v18.media.listeners;

public interface OnMetadataChangeListener {

	public void onMetadataChanged(String artist, String title, String album, String albumArtist, long duration);
}
