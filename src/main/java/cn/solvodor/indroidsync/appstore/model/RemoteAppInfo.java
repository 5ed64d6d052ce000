/*
 * Describes a store listing: identifiers, icon and screenshot links, text details, developer
 * contact, rating and download counts, plus a DownloadInfo with the url and size of a watch apk
 * and a phone apk. A new entry starts in the INSTALL state. Which apks to fetch is kept in the
 * state's DownloadState flags, set through setDownloadWatchApk and setDownloadPhoneApk.
 * getTotalSize combines those flags with the DownloadInfo sizes, while getRealTotalSize ignores
 * the flags.
 */
package cn.solvodor.indroidsync.appstore.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class RemoteAppInfo extends AppBaseInfo{
	String id;
	String wId;
	String iconUrl;
	String changeLog;
	String description; 
	String updateTime; 
	String developerName; 
	String developerMail; 
	String developerUrl; 
	int userRating; 
	int ratingCount; 
	int downloadCount; 
	List<String> screenshotUrls;
	DownloadInfo downloadInfo;
	
	/**
	 * Creates the screenshot list, an INSTALL state and an empty DownloadInfo, so the add and size
	 * methods work without further setup.
	 */
	public RemoteAppInfo(){
		this.screenshotUrls = new ArrayList<String>();
		this.state = new AppState(AppState.INSTALL);
		this.downloadInfo = new DownloadInfo();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getWId() {
		return wId;
	}

	public void setWId(String wId) {
		this.wId = wId;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}


	public String getChangeLog() {
		return changeLog;
	}

	public void setChangeLog(String changeLog) {
		this.changeLog = changeLog;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public String getDeveloperName() {
		return developerName;
	}

	public void setDeveloperName(String developerName) {
		this.developerName = developerName;
	}

	public String getDeveloperMail() {
		return developerMail;
	}

	public void setDeveloperMail(String developerMail) {
		this.developerMail = developerMail;
	}

	public String getDeveloperUrl() {
		return developerUrl;
	}

	public void setDeveloperUrl(String developerUrl) {
		this.developerUrl = developerUrl;
	}

	public int getUserRating() {
		return userRating;
	}

	public void setUserRating(int userRating) {
		this.userRating = userRating;
	}

	public int getRatingCount() {
		return ratingCount;
	}

	public void setRatingCount(int ratingCount) {
		this.ratingCount = ratingCount;
	}

	public int getDownloadCount() {
		return downloadCount;
	}

	public void setDownloadCount(int downloadCount) {
		this.downloadCount = downloadCount;
	}

	/**
	 * Returns the backing list, not a copy.
	 */
	public List<String> getScreenshotUrls() {
		return screenshotUrls;
	}

	public void addScreenshotUrl(String screenshotUrl){
		this.screenshotUrls.add(screenshotUrl);
	}
	
	/**
	 * Appends in the given order after any URLs already held; duplicates are kept.
	 */
	public void addScreenshotUrls(List<String> list){
		this.screenshotUrls.addAll(list);
	}
	
	/**
	 * Writes through to the current state's DownloadState, so after setState these flags go to the
	 * new state.
	 */
	public void setDownloadWatchApk(boolean down) {
		this.state.downloadState.setDownloadWatchApk(down);
	}

	public void setDownloadPhoneApk(boolean down) {
		this.state.downloadState.setDownloadPhoneApk(down);
	}
	
	public String getWatchApkUrl(){
		return downloadInfo.watchApkUrl;
	}
	
	public String getPhoneApkUrl(){
		return downloadInfo.phoneApkUrl;
	}
	
	public int getWatchApkSize(){
		return downloadInfo.watchApkSize;
	}
	
	public int getPhoneApkSize(){
		return downloadInfo.phoneApkSize;
	}
	
	/**
	 * Counts only the apks flagged for download; with a 300-byte watch apk, a 500-byte phone apk
	 * and only the watch flag set, the result is 300.
	 */
	public long getTotalSize(){
		return DownloadInfo.getTotalSize(downloadInfo, this.state.getDownloadState());
	}
	
	/**
	 * Always the sum of both sizes, 800 in the example above, whatever the flags say.
	 */
	public long getRealTotalSize(){
		return downloadInfo.watchApkSize + downloadInfo.phoneApkSize;
	}

	public void setWatchApkUrl(String url){
		this.downloadInfo.watchApkUrl = url;
	}
	
	public void setPhoneApkUrl(String url){
		this.downloadInfo.phoneApkUrl = url;
	}
	
	public void setWatchApkSize(int size){
		this.downloadInfo.watchApkSize = size;
	} 
	
	public void setPhoneApkSize(int size){
		this.downloadInfo.phoneApkSize = size;
	}
	
	@Override
	public void log(String tag) {
		super.log(tag);
		Log.v(tag, "Id : "+id);
		Log.v(tag, "WId : "+wId);
		Log.v(tag, "IconUrl : "+iconUrl);
		Log.v(tag, "ChangeLog : "+changeLog);
		Log.v(tag, "Description : "+description);
		Log.v(tag, "UpdateTime : "+updateTime);
		Log.v(tag, "DeveloperName : "+developerName);
		Log.v(tag, "DeveloperMail : "+developerMail);
		Log.v(tag, "DeveloperUrl : "+developerUrl);
		Log.v(tag, "UserRating : "+userRating);
		Log.v(tag, "RatingCount : "+ratingCount);
		Log.v(tag, "DownloadCount : "+downloadCount);
		Log.v(tag, "DownloadInfo : \n"+downloadInfo);
		// Logs the flag-based total, which can be smaller than the sum of the sizes shown in
		// DownloadInfo above.
		Log.v(tag, "TotalSize : "+getTotalSize());
		
	}

	/**
	 * Plain holder for the two apks' urls and sizes, read by RemoteAppInfo's getters and by
	 * getTotalSize.
	 */
	public static class DownloadInfo{
		String watchApkUrl; 
		String phoneApkUrl; 
		int watchApkSize; 
		int phoneApkSize; 
		
		public String getWatchApkUrl() {
			return watchApkUrl;
		}

		public void setWatchApkUrl(String watchApkUrl) {
			this.watchApkUrl = watchApkUrl;
		}

		public String getPhoneApkUrl() {
			return phoneApkUrl;
		}

		public void setPhoneApkUrl(String phoneApkUrl) {
			this.phoneApkUrl = phoneApkUrl;
		}

		public int getWatchApkSize() {
			return watchApkSize;
		}

		public void setWatchApkSize(int size) {
			this.watchApkSize = size;
		}

		public int getPhoneApkSize() {
			return phoneApkSize;
		}

		public void setPhoneApkSize(int size) {
			this.phoneApkSize = size;
		}
		
		/**
		 * Static so that a caller can total any DownloadInfo against any DownloadState; with
		 * neither flag set the result is 0, and with both set it equals the sum of the two sizes.
		 */
		public static long getTotalSize(DownloadInfo info, AppState.DownloadState state){
			long totalSize = 0;
			if(state.needDownloadWatchApk()){
				totalSize += info.getWatchApkSize();
			}
			if(state.needDownloadPhoneApk()){
				totalSize += info.getPhoneApkSize();
			}
			return totalSize;
		}
		
		@Override
		public String toString(){
			StringBuilder builder = new StringBuilder();
			builder.append("WatchApkUrl : ").append(watchApkUrl).append("\n");
			builder.append("PhoneApkUrl : ").append(phoneApkUrl).append("\n");
			builder.append("WatchApkSize : ").append(watchApkSize).append("\n");
			builder.append("PhoneApkSize : ").append(phoneApkSize).append("\n");
			return builder.toString();
		}
	} 
}
