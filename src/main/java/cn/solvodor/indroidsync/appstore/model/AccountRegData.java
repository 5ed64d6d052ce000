/*
 * Holds a user id and a security string, and reports whether both have been filled in.
 */
package cn.solvodor.indroidsync.appstore.model;

public class AccountRegData {
	private int userid = -1;
	private String security = "";
	
	/**
	 * True only when the id differs from the -1 default and security is non-null and non-empty.
	 */
	public boolean isValid(){
		return userid != -1 && security != null && security.length() > 0;
	}
	
	public void setUid(int id){
		userid = id;
	}
	
	public int getUid(){
		return userid;
	}
	
	public void setSecurity(String secu){
		security = secu;
	}
	
	public String getSecurity(){
		return security;
	}
}
