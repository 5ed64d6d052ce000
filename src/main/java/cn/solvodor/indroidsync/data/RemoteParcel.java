/*
 * Strings are appended in order and read back through a position that advances by one per read;
 * past the end a read returns null.
 */
package cn.solvodor.indroidsync.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Arguments or results of a remote call; travels over the sync link and is read back in the order
 * it was written.
 */
public class RemoteParcel implements Serializable {
	private static final long serialVersionUID = 1L;

	private final ArrayList<String> mValues = new ArrayList<String>();
	/**
	 * Not transient, so a parcel partly read before it is sent is read from that point onward on
	 * the other side.
	 */
	private int mReadPosition = 0;

	public void writeString(String value) {
		mValues.add(value);
	}

	public String readString() {
		return mReadPosition < mValues.size() ? mValues.get(mReadPosition++) : null;
	}
}
