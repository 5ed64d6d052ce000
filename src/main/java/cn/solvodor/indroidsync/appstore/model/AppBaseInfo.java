/*
 * Holds the fields shared by local and remote app entries: a display name, package and version
 * data for both a watch side and a phone side, a rating, a system flag and an AppState. Equality
 * rests on the watch package name alone, and list lookups and removals elsewhere depend on that. A
 * UI holder can be attached weakly, so an entry never keeps it alive.
 */
package cn.solvodor.indroidsync.appstore.model;

import android.util.Log;

import java.lang.ref.WeakReference;

public class AppBaseInfo {
	String name; 
	String watchPackageName; 
	int watchVersionCode;
	String watchVersionName;
	String phonePackageName; 
	int phoneVersionCode;
	String phoneVersionName;
	float rating; 
	boolean isSystem;
	AppState state;
	
	/**
	 * Weak so that a list entry does not keep a recycled view holder from being collected; a
	 * cleared reference reads back as null.
	 */
	WeakReference<Object> viewHolderRef;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getWatchPackageName() {
		return watchPackageName;
	}

	public void setWatchPackageName(String watchPackageName) {
		this.watchPackageName = watchPackageName;
	}

	public int getWatchVersionCode() {
		return watchVersionCode;
	}

	public void setWatchVersionCode(int watchVersionCode) {
		this.watchVersionCode = watchVersionCode;
	}

	public String getWatchVersionName() {
		return watchVersionName;
	}

	public void setWatchVersionName(String watchVersionName) {
		this.watchVersionName = watchVersionName;
	}


	public String getPhonePackageName() {
		return phonePackageName;
	}

	public void setPhonePackageName(String phonePackageName) {
		this.phonePackageName = phonePackageName;
	}

	public int getPhoneVersionCode() {
		return phoneVersionCode;
	}

	public void setPhoneVersionCode(int phoneVersionCode) {
		this.phoneVersionCode = phoneVersionCode;
	}

	public String getPhoneVersionName() {
		return phoneVersionName;
	}

	public void setPhoneVersionName(String phoneVersionName) {
		this.phoneVersionName = phoneVersionName;
	}

	public float getRating() {
		return rating;
	}

	public void setRating(float rating) {
		this.rating = rating;
	}

	public boolean isSystem() {
		return isSystem;
	}

	public void setSystem(boolean isSystem) {
		this.isSystem = isSystem;
	}

	public AppState getState() {
		return state;
	}

	public void setState(AppState state) {
		this.state = state;
	}
	
	public void setViewHolder(Object holder){
		this.viewHolderRef = new WeakReference<Object>(holder);
	}
	
	/**
	 * Returns null both when no holder was ever set and when the referent has been collected, so
	 * callers must handle either case.
	 */
	public Object getViewHolder(){
		Object viewHolder = null;
		if(viewHolderRef != null){
			viewHolder = viewHolderRef.get();
		}
		return viewHolder;
	}

	@Override
	public String toString() {
		return name;
	}
	
	/**
	 * Two entries with the same watch package name are equal even if their versions or state
	 * differ; arguments that are not AppBaseInfo fall back to identity.
	 */
	@Override
	public boolean equals(Object o) {
		if(o instanceof AppBaseInfo){
			return watchPackageName.equals(((AppBaseInfo)o).watchPackageName);
		}
		
		return super.equals(o);
	}
	
	/**
	 * Writes each field at verbose level; subclasses call this first and then append their own
	 * fields.
	 */
	public void log(String tag){
		Log.v(tag, "----------------------------------------");
		Log.v(tag, "Name : "+name);
		Log.v(tag, "Watch PackageName : "+watchPackageName);
		Log.v(tag, "Watch VersionCode : "+watchVersionCode);
		Log.v(tag, "Watch VersionName : "+watchVersionName);
		Log.v(tag, "Phone PackageName : "+phonePackageName);
		Log.v(tag, "Phone VersionCode : "+phoneVersionCode);
		Log.v(tag, "Phone VersionName : "+phoneVersionName);
		Log.v(tag, "Rating : "+rating);
	}
}
