/*
 * Carries a success code and an error message; isValid is true only when success equals 1, so the
 * default of 0 is invalid.
 */
package cn.solvodor.indroidsync.appstore.model;

public class BaseData {
	protected int success = 0;
	protected String errorMessage = "";
	
	public boolean isValid(){
		return success == 1;
	}
	
	public void setSuccess(int succ){
		this.success = succ;
	}
	
	public int getSuccess(){
		return success;
	}

	public void setErrorMessage(String msg) {
		this.errorMessage = msg;
	}
	
	public String getErrorMessage(){
		return errorMessage;
	}
}
