/*
 * Carries one conversation summary (id, address, date, message count, snippet and
 * read/error/attachment integers) between processes as a Parcelable, and is also Serializable. For
 * code in this package this Thread shadows java.lang.Thread. writeToParcel and CREATOR write and
 * read the eight fields in one fixed order, so both must change together.
 */
package cn.solvodor.indroidsync.services.sms;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Thread implements Parcelable, Serializable {
	private long _id;
	private String address;
	private long date;
	private int message_count;
	private String snippet;
	private int read;
	private int error;
	private int has_attachment;
	
	public Thread(long _id, String address, long date, int message_count, String snippet, int read, int error, int has_attachment) {
		this._id = _id;
		this.address = address;
		this.date = date;
		this.message_count = message_count;
		this.snippet = snippet;
		this.read = read;
		this.error = error;
		this.has_attachment = has_attachment;
	}

	public long get_id() {
		return _id;
	}

	public String getAddress() {
		return address;
	}

	public long getDate() {
		return date;
	}

	public int getMessage_count() {
		return message_count;
	}

	public String getSnippet() {
		return snippet;
	}

	public int getRead() {
		return read;
	}

	public int getError() {
		return error;
	}

	public int getHas_attachment() {
		return has_attachment;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(_id);
		// address and snippet may be null; writeString and readString carry a null through
		// unchanged.
		dest.writeString(address);
		dest.writeLong(date);
		dest.writeInt(message_count);
		dest.writeString(snippet);
		dest.writeInt(read);
		dest.writeInt(error);
		dest.writeInt(has_attachment);
	}

	@Override
	public String toString() {
		return "Thread [_id=" + _id + ", address=" + address + ", date=" + date + ", message_count=" + message_count + ", snippet=" + snippet + ", read=" + read + ", error=" + error
				+ ", has_attachment=" + has_attachment + "]";
	}
	
	public static final Parcelable.Creator<Thread> CREATOR = new Parcelable.Creator<Thread>() {
		// Reads must follow writeToParcel exactly: a long, a string, a long, an int, a string and
		// then three ints. Any mismatch shifts every later field.
		public Thread createFromParcel(Parcel in) {
			long _id = in.readLong();
			String address = in.readString();
			long date = in.readLong();
			int message_count = in.readInt();
			String snippet = in.readString();
			int read = in.readInt();
			int error = in.readInt();
			int has_attachment = in.readInt();
			return new Thread(_id,address,date,message_count,snippet,read,error,has_attachment);
		}

		public Thread[] newArray(int size) {
			return new Thread[size];
		}
	};
}
