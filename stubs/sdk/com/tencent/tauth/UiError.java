/* Stand-in of the Tencent Open SDK's UiError (QQ sign-in); the stand-in sign-in never fails. */
package com.tencent.tauth;

public class UiError {
}
