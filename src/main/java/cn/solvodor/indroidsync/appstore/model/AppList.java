/*
 * Keeps one process-wide pair of lists, installed entries and store entries, reached through
 * getList. Each list is guarded by synchronizing on the list object itself, so calls are
 * serialized per list while the two lists stay independent. Readers get copies from the getAll
 * methods. Lookups scan for the first entry whose watch package name matches.
 */
package cn.solvodor.indroidsync.appstore.model;

import java.util.ArrayList;
import java.util.List;

public class AppList {
	private static AppList sList;
	
	private List<LocalAppInfo> mLocalApps;
	private List<RemoteAppInfo> mRemoteApps;
	
	private AppList(){
		mLocalApps = new ArrayList<LocalAppInfo>();
		mRemoteApps = new ArrayList<RemoteAppInfo>();
	}
	
	/**
	 * Creates the single instance on the first call; later calls return the same object.
	 */
	public static AppList getList(){
		if(sList == null){
			sList = new AppList();
		}
		
		return sList;
	}
	
	public void addLocalApp(LocalAppInfo app){
		synchronized (mLocalApps) {
			mLocalApps.add(app);
		}
	}
	
	public void addLocalApps(List<LocalAppInfo> list){
		synchronized (mLocalApps) {
			mLocalApps.addAll(list);
		}
	}
	
	/**
	 * List.remove uses AppBaseInfo.equals, so this drops the first entry with the same watch
	 * package name, not necessarily the same object.
	 */
	public void removeLocalApp(LocalAppInfo app){
		synchronized (mLocalApps) {
			mLocalApps.remove(app);
		}
	}
	
	public void removeLocalApps(List<LocalAppInfo> list){
		synchronized (mLocalApps) {
			mLocalApps.removeAll(list);
		}
	}

	/**
	 * Returns a new list built under the lock, so callers can iterate it while other threads
	 * change the stored list.
	 */
	public List<LocalAppInfo> getAllLocalApps(){
		synchronized (mLocalApps) {
			List<LocalAppInfo> apps = new ArrayList<LocalAppInfo>();
			apps.addAll(mLocalApps);
			return apps;
		}
	}

	public int getLocalAppsSize(){
		synchronized (mLocalApps) {
			return mLocalApps.size();
		}
	}
	
	public void clearLocalApps(){
		synchronized (mLocalApps) {
			mLocalApps.clear();
		}
	}
	
	public LocalAppInfo findLocalAppByPackage(String packageName){
		LocalAppInfo finded = null;
		synchronized (mLocalApps) {
			for(LocalAppInfo app : mLocalApps){
				if(app.getWatchPackageName().equals(packageName)){
					finded = app;
					break;
				}
			}
		}
		
		return finded;
	}
	
	/**
	 * Throws IndexOutOfBoundsException when position is outside 0 to size-1.
	 */
	public RemoteAppInfo getRemoteApp(int position){
		synchronized (mRemoteApps) {
			return mRemoteApps.get(position);
		}
	}
	
	public int getRemoteAppsSize(){
		synchronized (mRemoteApps) {
			return mRemoteApps.size();
		}
	}
	
	public void addRemoteApps(ArrayList<RemoteAppInfo> list){
		synchronized (mRemoteApps) {
			mRemoteApps.addAll(list);
		}
	}
	
	public ArrayList<RemoteAppInfo> getAllRemoteApps(){
		synchronized (mRemoteApps) {
			ArrayList<RemoteAppInfo> apps = new ArrayList<RemoteAppInfo>();
			apps.addAll(mRemoteApps);
			return apps;
		}
	}
	
	public void clearRemoteApps(){
		synchronized (mRemoteApps) {
			mRemoteApps.clear();
		}
	}
	
	public RemoteAppInfo findRemoteAppByPackage(String packageName){
		RemoteAppInfo finded = null;
		synchronized (mRemoteApps) {
			for(RemoteAppInfo app : mRemoteApps){
				if(app.getWatchPackageName().equals(packageName)){
					finded = app;
					break;
				}
			}
		}
		
		return finded;
	}
}
