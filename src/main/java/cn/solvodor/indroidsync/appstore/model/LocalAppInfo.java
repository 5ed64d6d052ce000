/*
 * Describes an installed app. It starts in the INSTALLED state and keeps its icon as raw bytes
 * until loadIcon decodes them. It also stores the version code and name the store offers for the
 * watch and the phone, and whether the app is in the store.
 */
package cn.solvodor.indroidsync.appstore.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

public class LocalAppInfo extends AppBaseInfo{
	Bitmap icon;
	/**
	 * Encoded image bytes waiting to be decoded; null once loadIcon has run.
	 */
	byte[] iconSource;
	
	int remoteWatchVersionCode;
	String remoteWatchVersionName;
	
	int remotePhoneVersionCode;
	String remotePhoneVersionName;
	
	boolean isInStore;
	
	public LocalAppInfo() {
		this.state = new AppState(AppState.INSTALLED);
	}
	
	public Bitmap getIcon() {
		return icon;
	}

	public void setIconSource(byte[] source){
		this.iconSource = source;
	}
	
	/**
	 * Decodes at most once: the bytes are dropped after the attempt, so a second call does
	 * nothing, and if decoding fails the icon stays null.
	 */
	public void loadIcon(){
		if(iconSource != null){
			this.icon = BitmapFactory.decodeByteArray(iconSource, 0, iconSource.length);
			iconSource = null;
		}
	}
	
	public int getRemoteWatchVersionCode() {
		return remoteWatchVersionCode;
	}

	public void setRemoteWatchVersionCode(int watchVersionCode) {
		this.remoteWatchVersionCode = watchVersionCode;
	}

	public int getRemotePhoneVersionCode() {
		return remotePhoneVersionCode;
	}

	public void setRemotePhoneVersionCode(int phoneVersionCode) {
		this.remotePhoneVersionCode = phoneVersionCode;
	}
	
	public String getRemoteWatchVersionName() {
		return remoteWatchVersionName;
	}

	public void setRemoteWatchVersionName(String remoteWatchVersionName) {
		this.remoteWatchVersionName = remoteWatchVersionName;
	}

	public String getRemotePhoneVersionName() {
		return remotePhoneVersionName;
	}

	public void setRemotePhoneVersionName(String remotePhoneVersionName) {
		this.remotePhoneVersionName = remotePhoneVersionName;
	}
	
	public boolean isInStore(){
		return isInStore;
	}

	public void setInStore(boolean isInStore){
		this.isInStore = isInStore;
	}

	@Override
	public void log(String tag) {
		super.log(tag);
		Log.v(tag, "Icon : "+icon);
		Log.v(tag, "RemoteWatchVersionCode : "+remoteWatchVersionCode);
		Log.v(tag, "RemotePhoneVersionCode : "+remotePhoneVersionCode);
	}
}
