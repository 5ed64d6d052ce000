/*
 * Tracks one app's install status as an int code, together with a nested DownloadState that holds
 * bit flags and progress counters. Both constructors create a fresh DownloadState, so the object
 * is ready to use without further setup. toString renders the install code by name and then
 * appends the download details.
 */
package cn.solvodor.indroidsync.appstore.model;

public class AppState {	
	public static final int NONE = 0;
	public static final int INSTALL = 1;
	public static final int UPDATE = 2;
	public static final int INSTALLED = 3;
	public static final int DOWNLOADING = 4;
	public static final int INSTALLING = 5;
	public static final int UNINSTALLING = 6;
	/**
	 * Holds one of the constants above; the no-argument constructor leaves it at 0, which is NONE.
	 */
	int installState;
	DownloadState downloadState;
	
	public AppState(){
		this.downloadState = new DownloadState();
	}
	
	public AppState(int installState){
		this();
		this.installState = installState;
	}
	
	public void setInstallState(int installState){
		this.installState = installState;
	}
	
	public int getInstallState(){
		return installState;
	}
	
	public void setDownloadState(DownloadState downloadState){
		this.downloadState = downloadState;
	}
	public DownloadState getDownloadState(){
		return downloadState;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		String install = null;
		// Any code outside the constants, for example 7, prints as NONE, the same as 0.
		switch (installState) {
		case INSTALL:
			install = "INSTALL";
			break;
		case UPDATE:
			install = "UPDATE";
			break;
		case INSTALLED:
			install = "INSTALLED";
			break;
		case DOWNLOADING:
			install = "DOWNLOADING";
			break;
		case INSTALLING:
			install = "INSTALLING";
			break;
		case UNINSTALLING:
			install = "UNINSTALLING";
			break;
		case NONE:
		default:
			install = "NONE";
			break;
		}
		builder.append("InstallState : ").append(install).append("\n");
		builder.append(downloadState.toString());
		return builder.toString();
	}

	
	/**
	 * Packs four independent booleans into downloadFlag: whether each apk must be fetched, and
	 * whether each has been fetched. The flags sit at bits 0, 4, 8 and 12, with values 1, 16, 256
	 * and 4096, so they never overlap.
	 */
	public static class DownloadState{
		public static final int FLAG_DOWNLOAD_WATCH_APK = 1<<0;
		public static final int FLAG_DOWNLOAD_PHONE_APK = 1<<4;
		public static final int FLAG_WATCH_APK_DOWNLOADED = 1<<8;
		public static final int FLAG_PHONE_APK_DOWNLOADED = 1<<12;
		
		int downloadFlag;
		/**
		 * Volatile so that a progress value written by one thread is visible to another thread
		 * reading it.
		 */
		volatile long downloadProgress;
		volatile long downloadTotalSize;
		
		public void setDownloadWatchApk(boolean down) {
			if(down){
				downloadFlag |= FLAG_DOWNLOAD_WATCH_APK;
			}
			else{
				// Clearing with the complement keeps the other three flags; for example 257, which
				// has both watch flags, becomes 256.
				downloadFlag &= ~FLAG_DOWNLOAD_WATCH_APK;
			}
		}

		public void setDownloadPhoneApk(boolean down) {
			if(down){
				downloadFlag |= FLAG_DOWNLOAD_PHONE_APK;
			}
			else{
				downloadFlag &= ~FLAG_DOWNLOAD_PHONE_APK;
			}
		}
		
		public void setWatchApkDownloaded(boolean downed){
			if(downed){
				downloadFlag |= FLAG_WATCH_APK_DOWNLOADED;
			}
			else{
				downloadFlag &= ~FLAG_WATCH_APK_DOWNLOADED;
			}
		}
		
		public void setPhoneApkDownloaded(boolean downed){
			if(downed){
				downloadFlag |= FLAG_PHONE_APK_DOWNLOADED;
			}
			else{
				downloadFlag &= ~FLAG_PHONE_APK_DOWNLOADED;
			}
		}
		
		public boolean needDownloadWatchApk() {
			// Each test masks a single bit; with a flag value of 16, only needDownloadPhoneApk is
			// true.
			return (downloadFlag & FLAG_DOWNLOAD_WATCH_APK) > 0;
		}
		
		public boolean needDownloadPhoneApk() {
			return (downloadFlag & FLAG_DOWNLOAD_PHONE_APK) > 0;
		}
		
		public boolean watchApkDownloaded(){
			return (downloadFlag & FLAG_WATCH_APK_DOWNLOADED) > 0;
		}
		
		public boolean phoneApkDownloaded(){
			return (downloadFlag & FLAG_PHONE_APK_DOWNLOADED) > 0;
		}
		
		/**
		 * Replaces all four flags at once, so the value must combine them; for example 1 | 16 = 17
		 * requests both apks.
		 */
		public void setDownloadFlag(int flag){
			this.downloadFlag = flag;
		}
		
		public void setDownloadProgress(long progress){
			this.downloadProgress = progress;
		}
		
		public long getDownloadProgress(){
			return downloadProgress;
		}
		
		public void setDownloadTotalSize(long size){
			this.downloadTotalSize = size;
		}
		
		public long getDownloadTotalSize(){
			return downloadTotalSize;
		}
		
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("DownloadWatchApk : ").append(needDownloadWatchApk()).append("\n");
			builder.append("DownloadPhoneApk : ").append(needDownloadPhoneApk()).append("\n");
			builder.append("WatchApkDownloaded : ").append(watchApkDownloaded()).append("\n");
			builder.append("PhoneApkDownloaded : ").append(phoneApkDownloaded()).append("\n");
			builder.append("DownloadProgress : ").append(downloadProgress).append("\n");
			builder.append("DownloadTotalSize : ").append(downloadTotalSize).append("\n");
			return builder.toString();
		}
	}
}
