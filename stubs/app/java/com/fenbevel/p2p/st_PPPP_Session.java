/*
 * Stand-in for the P2P vendor's session record (the vendor's library can't be had).
 * The stand-in native library fills the fields; the app reads them through the getters.
 */
package com.fenbevel.p2p;

public class st_PPPP_Session {
	int skt;
	String remoteIP;
	int remotePort;
	String myLocalIP;
	int myLocalPort;
	String myWanIP;
	int myWanPort;
	int connectTime;
	String did;
	int corD;
	int mode;

	public int getSkt() {
		return skt;
	}

	public String getRemoteIP() {
		return remoteIP;
	}

	public int getRemotePort() {
		return remotePort;
	}

	public String getMyLocalIP() {
		return myLocalIP;
	}

	public int getMyLocalPort() {
		return myLocalPort;
	}

	public String getMyWanIP() {
		return myWanIP;
	}

	public int getMyWanPort() {
		return myWanPort;
	}

	public int getConnectTime() {
		return connectTime;
	}

	public String getDID() {
		return did;
	}

	public int getCorD() {
		return corD;
	}

	public int getMode() {
		return mode;
	}
}
