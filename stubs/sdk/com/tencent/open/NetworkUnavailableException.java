/* Stand-in of the Tencent Open SDK's NetworkUnavailableException (QQ open API); the stand-in never raises it. */
package com.tencent.open;

public class NetworkUnavailableException extends Exception {
}
