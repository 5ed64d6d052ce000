/*
 * Holds account fields, each defaulting to zero or an empty string.
 */
package cn.solvodor.indroidsync.appstore.model;

public class AccountInfoData {
	public int userType = 0;
	public String email = "";
	public String regTime = "";
	public String lastLoginTime = "";
}
