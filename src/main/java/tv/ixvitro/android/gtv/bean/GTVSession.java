/*
 * Holds the fields of a session reply and passes them between components as a Parcelable, read
 * back in the order they are written.
 */
package tv.ixvitro.android.gtv.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class GTVSession implements Parcelable {
	public String version;
	public int status;
	public int login;
	public String gtvSession;

	public static final Parcelable.Creator<GTVSession> CREATOR = new Parcelable.Creator<GTVSession>() {
		public GTVSession createFromParcel(Parcel source) {
			return new GTVSession(source);
		}

		public GTVSession[] newArray(int size) {
			return new GTVSession[size];
		}
	};

	public GTVSession() {

	}

	public GTVSession(Parcel src) {
		this.version = src.readString();
		this.status = src.readInt();
		this.login = src.readInt();
		this.gtvSession = src.readString();
	}

	/**
	 * Drops the first three characters and parses the rest as a float, widened to double. For
	 * "GTV.1302170" the remainder ".1302170" gives about 0.130217. A null version gives 0, and
	 * text that fails to parse throws NumberFormatException.
	 */
	public double getVersion() {
		float ver = 0;

		if (this.version != null)
			ver = Float.parseFloat(this.version.substring(3));
		return (ver);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(version);
		dest.writeInt(status);
		dest.writeInt(login);
		dest.writeString(gtvSession);
	}

	public String toString() {
		String strresult = "{";
		strresult += "version:" + "\"" + this.version + "\",";
		strresult += "status:" + this.status + ",";
		strresult += "login:" + this.login + ",";
		strresult += "gtvSession:" + "\"" + this.gtvSession + "\"";
		strresult = strresult + "}";

		return (strresult);
	}
}
