/* Stand-in of the Tencent Open SDK's HttpStatusException (QQ open API), called members only. */
package com.tencent.open;

public class HttpStatusException extends Exception {
	public HttpStatusException(String message) {
		super(message);
	}
}
