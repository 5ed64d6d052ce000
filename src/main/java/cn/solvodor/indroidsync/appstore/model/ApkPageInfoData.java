/*
 * Collects one page of remote app entries with its total and page number, both -1 until set.
 */
package cn.solvodor.indroidsync.appstore.model;

import java.util.ArrayList;

public class ApkPageInfoData{
	int total = -1;
	int pageNo = -1;
	ArrayList<RemoteAppInfo> apks = new ArrayList<RemoteAppInfo>();
	
	public void setTotal(int num){
		this.total = num;
	}
	
	public int getTotal(){
		return total;
	}
	
	public void setPageNo(int num){
		this.pageNo = num;
	}
	
	public int getPageNo(){
		return pageNo;
	}
	
	public void addRemoteAppInfo(RemoteAppInfo data){
		apks.add(data);
	}
	
	/**
	 * Returns the backing list itself, so changes made by a caller alter this page.
	 */
	public ArrayList<RemoteAppInfo> getAllApkInfos(){
		return apks;
	}
	
	/**
	 * An empty page counts as invalid even when total and page number were set.
	 */
	public boolean isValid(){
		return this.total != -1 && this.pageNo != -1 && this.apks.size() > 0;
	}
}
