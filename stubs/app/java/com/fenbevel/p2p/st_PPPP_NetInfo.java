/*
 * Stand-in for the P2P vendor's network-detect record (the vendor's library can't be had).
 * The stand-in native library fills the fields; the app reads them through the getters.
 */
package com.fenbevel.p2p;

public class st_PPPP_NetInfo {
	int flagInternet;
	int flagHostResolved;
	int flagServerHello;
	int natType;
	String myLanIP;
	String myWanIP;

	public int getFlagInternet() {
		return flagInternet;
	}

	public int getFlagHostResolved() {
		return flagHostResolved;
	}

	public int getFlagServerHello() {
		return flagServerHello;
	}

	public int getNAT_Type() {
		return natType;
	}

	public String getMyLanIP() {
		return myLanIP;
	}

	public String getMyWanIP() {
		return myWanIP;
	}
}
