/* Stand-in of the Sina Weibo SDK's WeiboException (Weibo sign-in); the stand-in never raises it. */
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
}
