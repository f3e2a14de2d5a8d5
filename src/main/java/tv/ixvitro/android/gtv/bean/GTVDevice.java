/*
 * Holds one device's login result, addresses, ports, limits and p2p settings, and passes them
 * between Android components as a Parcelable. The Parcel constructor must read fields in exactly
 * the order writeToParcel writes them. The two booleans travel as the strings "true" and "false".
 * getDownlimit and getDeladview check an expiry string in "yyyy/MM/dd HH:mm:ss" form and fall back
 * once that time has passed or the text fails to parse. Reading the login result code also stamps
 * authtime, which checkAuthTimeout later compares by calendar month.
 */
package tv.ixvitro.android.gtv.bean;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class GTVDevice implements Parcelable {
	private int loginResultCode;
	private String ipaddr;
	private String pipaddr;
	private String gipaddr;
	private int port;
	private int port2;
	private String gtvver;
	private int downlimit;
	private String downlimit_expire;
	private boolean deladview;
	private String deladviewexpire;
	
	private boolean p2p_enable;
	private String p2p_did;
	private String p2p_initstring;
	private String p2p_aeskey;
	
	/**
	 * Milliseconds since the epoch. It stays 0 until getLoginResultCode runs or a parcel supplies
	 * it, and 0 falls in a month before any current one, so checkAuthTimeout then returns false.
	 */
	private long authtime;
	
	/**
	 * getDownlimit returns this value when downlimit_expire has passed or cannot be parsed.
	 */
	public static int DEFALUT_DOWN_LIMIT = 3;

	public static final Parcelable.Creator<GTVDevice> CREATOR = new Parcelable.Creator<GTVDevice>() {
		public GTVDevice createFromParcel(Parcel source) {
			return new GTVDevice(source);
		}

		public GTVDevice[] newArray(int size) {
			return new GTVDevice[size];
		}
	};

	public GTVDevice() {

	}

	/**
	 * authtime sits between deladviewexpire and the p2p fields here and in writeToParcel, not in
	 * declaration order. A new field must go in at the same position in both methods.
	 */
	public GTVDevice(Parcel src) {
		loginResultCode = src.readInt();
		ipaddr = src.readString();
		pipaddr = src.readString();
		gipaddr = src.readString();
		port = src.readInt();
		port2 = src.readInt();
		gtvver = src.readString();
		downlimit = src.readInt();
		downlimit_expire = src.readString();
		// Any string other than exactly "true" reads as false, null included.
		deladview = "true".equals(src.readString());
		deladviewexpire = src.readString();
		authtime = src.readLong();
		p2p_enable = "true".equals(src.readString());
		p2p_did = src.readString();
		p2p_initstring = src.readString();
		p2p_aeskey = src.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(loginResultCode);
		dest.writeString(ipaddr);
		dest.writeString(pipaddr);
		dest.writeString(gipaddr);
		dest.writeInt(port);
		dest.writeInt(port2);
		dest.writeString(gtvver);
		dest.writeInt(downlimit);
		dest.writeString(downlimit_expire);
		if(deladview) {
			dest.writeString("true");
		} else {
			dest.writeString("false");
		}
		dest.writeString(deladviewexpire);
		dest.writeLong(authtime);
		dest.writeString(p2p_enable ? "true" : "false");
		dest.writeString(p2p_did);
		dest.writeString(p2p_initstring);
		dest.writeString(p2p_aeskey);
	}
	
	
	/**
	 * Builds JSON-like text by hand. Values are not escaped, a null string prints as "null" inside
	 * quotes, deladview appears under the key "adview", and authtime is left out.
	 */
	public String toString() {
		String strresult = "{";
		strresult +="loginResultCode:" +loginResultCode + ",";
		strresult +="ipaddr:" + "\"" + ipaddr + "\",";
		strresult +="pipaddr:" + "\"" + pipaddr + "\",";
		strresult +="gipaddr:" + "\"" + gipaddr + "\",";
		strresult +="port:" + port + ",";
		strresult +="port2:" + port2 + ",";
		strresult +="gtvver:" + "\"" + gtvver + "\",";
		strresult +="downlimit:" + downlimit + ",";
		strresult +="downlimit_expire:" + "\"" + downlimit_expire + "\",";
		strresult +="adview:" + "\"" + ((deladview)?"true":"false") + "\",";
		strresult +="deladviewexpire:" + "\"" + deladviewexpire + "\",";
		strresult +="p2p_enable:" + "\"" + ((p2p_enable)?"true":"false") + "\",";
		strresult +="p2p_did:" + "\"" + p2p_did + "\",";
		strresult +="p2p_initstring:" + "\"" + p2p_initstring + "\",";
		strresult +="p2p_aeskey:" + "\"" + p2p_aeskey + "\"";
		strresult = strresult + "}";
		return strresult;
	}

	public int getLoginResultCode() {
		// Every call moves authtime to now, so checkAuthTimeout measures from the most recent read
		// of the code.
		authtime=System.currentTimeMillis();
		return loginResultCode;
	}

	public void setLoginResultCode(int loginResultCode) {
		this.loginResultCode = loginResultCode;
	}

	public String getIpaddr() {
		return ipaddr;
	}

	public void setIpaddr(String ipaddr) {
		this.ipaddr = ipaddr;
	}

	public String getPipaddr() {
		return pipaddr;
	}

	public void setPipaddr(String pipaddr) {
		this.pipaddr = pipaddr;
	}

	public String getGipaddr() {
		return gipaddr;
	}

	public void setGipaddr(String gipaddr) {
		this.gipaddr = gipaddr;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getPort2() {
		return port2;
	}

	public void setPort2(int port2) {
		this.port2 = port2;
	}

	public String getGtvver() {
		return gtvver;
	}

	public void setGtvver(String gtvver) {
		this.gtvver = gtvver;
	}

	/**
	 * Returns downlimit only while now is strictly before downlimit_expire, which is parsed in the
	 * default time zone. An expiry an hour ahead gives downlimit; an expiry a second ago, or
	 * unparsable text, gives DEFALUT_DOWN_LIMIT (3).
	 */
	public int getDownlimit() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Date date = new Date();
		Date nowdate = new Date();
		try {
		    date = sdf.parse(downlimit_expire);
		    if(nowdate.compareTo(date) < 0) {
		    	return downlimit;
		    }
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return DEFALUT_DOWN_LIMIT;
	}

	public void setDownlimit(int downlimit) {
		this.downlimit = downlimit;
	}

	public void setDownlimitExpire(String value) {
		this.downlimit_expire = value;
	}


	/**
	 * Returns true only when deladview is set and deladviewexpire parses to a time still ahead. A
	 * parse failure is printed and treated as expired.
	 */
	@SuppressLint("SimpleDateFormat")
	public boolean getDeladview() {
		if(deladview) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			Date date = new Date();
			Date nowdate = new Date();
			try {
			    date = sdf.parse(deladviewexpire);
			    if(nowdate.compareTo(date) < 0) {
			    	return true;
			    }
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return false;
		}
		return false;
	}

	public void setDeladview(boolean deladview) {
		this.deladview = deladview;
	}

	public void setDeladviewExpire(String value) {
		this.deladviewexpire = value;
	}
	
	public Boolean getP2PEable() {
		return p2p_enable;
	}
	
	public void setP2PEnable(boolean value) {
		p2p_enable=value;
	}
	
	public String getP2PDid() {
		return p2p_did;
	}
	
	public void setP2PDid(String value) {
		p2p_did=value;		
	}
	
	public String getP2PInitstring() {
		return p2p_initstring;
	}
	public void setP2PInitstring(String value) {
		 p2p_initstring=value;
	}
	public String getP2PAeskey() {
		return p2p_aeskey ;
	}
	public void setP2PAeskey(String value) {
		p2p_aeskey=value;
	}
	
	/**
	 * Compares the month, counted with its year. For example, auth in March and now April gives
	 * false, as does auth in December and now any month of the next year, while the same month of
	 * the same year gives true.
	 */
	public boolean checkAuthTimeout() {
		Calendar nowtime = Calendar.getInstance();
		// Calendar.MONTH is zero-based, so March of year Y gives Y*12+2. Folding the year in makes
		// December (Y*12+11) compare below January of the next year ((Y+1)*12).
		int month = nowtime.get(Calendar.YEAR) * 12 + nowtime.get(Calendar.MONTH);

		Calendar authedtime = Calendar.getInstance();
		authedtime.setTimeInMillis(authtime);
		int authmonth = authedtime.get(Calendar.YEAR) * 12 + authedtime.get(Calendar.MONTH);
		if(authmonth >=  month) {
			return true;
		}
		return false;
	}
}
