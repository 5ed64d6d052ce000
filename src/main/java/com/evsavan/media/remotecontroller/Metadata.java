/*
 * Mutable holder for the artist, title, album, album artist and duration of the track a player
 * reports, filled through setters and read back through getters. The strings start null and the
 * duration 0 until set. The static log helper writes all five values on one debug line under the
 * caller's tag.
 */
package com.evsavan.media.remotecontroller;

import android.util.Log;

/**
 * Metadata of the track the current player reports.
 */
public class Metadata {

	private String mArtist;
	private String mTitle;
	private String mAlbum;
	private String mAlbumArtist;
	private long mDuration;

	/**
	 * aMetadata must not be null; string fields that were never set print as the text null.
	 */
	public static void log(String aTag, Metadata aMetadata) {
		Log.d(aTag, "Artist : " + aMetadata.getArtist() + ", Title : " + aMetadata.getTitle()
				+ ", Album : " + aMetadata.getAlbum() + ", Album Artist : " + aMetadata.getAlbumArtist()
				+ ", Duration : " + aMetadata.getDuration());
	}

	public String getArtist() {
		return mArtist;
	}

	public void setArtist(String aArtist) {
		mArtist = aArtist;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String aTitle) {
		mTitle = aTitle;
	}

	public String getAlbum() {
		return mAlbum;
	}

	public void setAlbum(String aAlbum) {
		mAlbum = aAlbum;
	}

	public String getAlbumArtist() {
		return mAlbumArtist;
	}

	public void setAlbumArtist(String aAlbumArtist) {
		mAlbumArtist = aAlbumArtist;
	}

	public long getDuration() {
		return mDuration;
	}

	public void setDuration(long aDuration) {
		mDuration = aDuration;
	}
}
