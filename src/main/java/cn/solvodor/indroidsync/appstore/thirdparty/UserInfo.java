/*
 * Holds a QQ or Weibo user's id, given at construction, and a profile that parse fills from the
 * platform's answer; the object travels between components as a Parcelable. Until parse succeeds
 * the type is 0 and the profile fields are empty strings.
 */
package cn.solvodor.indroidsync.appstore.thirdparty;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A QQ or Weibo user's profile, handed to registration.
 */
public class UserInfo implements Parcelable {
	public static final int TYPE_QQ = 1;
	public static final int TYPE_WEIBO = 2;

	private String mUid;
	/**
	 * 0 means not parsed yet; only a successful parse sets TYPE_QQ or TYPE_WEIBO.
	 */
	private int mType = 0;
	private String mNickName = "";
	private String mGender = "";
	private String mAvatarUrl = "";

	public UserInfo(String uid) {
		mUid = uid;
	}

	/**
	 * type 1: QQ's get_simple_userinfo JSON; type 2: Weibo's users/show JSON.
	 * Gender becomes "m", "f" or "n". Returns false for an error answer or a bad JSON.
	 */
	public boolean parse(JSONObject obj, int type) {
		try {
			if (type == TYPE_QQ) {
				// QQ reports success with ret 0; any other value, or a missing ret
				// (JSONException), rejects the answer.
				if (obj.getInt("ret") != 0) {
					return false;
				}
				mNickName = obj.getString("nickname");
				String gender = obj.optString("gender");
				// The first literal maps to "m" and the second to "f"; any other or missing gender
				// gives "n".
				mGender = "\u7537".equals(gender) ? "m" : "\u5973".equals(gender) ? "f" : "n";
				mAvatarUrl = obj.optString("figureurl_qq_2");
			} else if (type == TYPE_WEIBO) {
				if (obj.has("error_code")) {
					return false;
				}
				mNickName = obj.getString("screen_name");
				// Weibo's gender is taken as sent, and defaults to "n" only when the field is
				// absent.
				mGender = obj.optString("gender", "n");
				mAvatarUrl = obj.optString("avatar_large");
			} else {
				return false;
			}
		} catch (JSONException e) {
			return false;
		}
		// Every failure path returns before any field is assigned, so a failed parse leaves the
		// object as it was.
		mType = type;
		return true;
	}

	public String getUid() {
		return mUid;
	}

	public int getType() {
		return mType;
	}

	public String getNickName() {
		return mNickName;
	}

	public String getGender() {
		return mGender;
	}

	public String getAvatarUrl() {
		return mAvatarUrl;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// CREATOR reads the values back in exactly this order, so a new field must go in at the
		// same place in both.
		dest.writeString(mUid);
		dest.writeInt(mType);
		dest.writeString(mNickName);
		dest.writeString(mGender);
		dest.writeString(mAvatarUrl);
	}

	public static final Parcelable.Creator<UserInfo> CREATOR = new Parcelable.Creator<UserInfo>() {
		public UserInfo createFromParcel(Parcel in) {
			UserInfo info = new UserInfo(in.readString());
			info.mType = in.readInt();
			info.mNickName = in.readString();
			info.mGender = in.readString();
			info.mAvatarUrl = in.readString();
			return info;
		}

		public UserInfo[] newArray(int size) {
			return new UserInfo[size];
		}
	};
}
