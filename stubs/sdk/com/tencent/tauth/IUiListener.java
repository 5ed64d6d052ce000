/* Stand-in of the Tencent Open SDK's IUiListener (QQ sign-in), called members only. */
package com.tencent.tauth;

import org.json.JSONObject;

public interface IUiListener {
	void onComplete(JSONObject response);

	void onError(UiError error);

	void onCancel();
}
