/*
 * Java bindings to a native tunnel library, which is loaded once when the class is first
 * initialized. Each native method takes a device ID or an init string and returns an int status.
 * P2PService treats a status of 1 as success.
 */
package com.fenbevel.p2p;

public class P2PTunnelAgent {

    	static {
    		
    		System.loadLibrary("PalalsV2P2PTunnel_1.0.0");  
    	}

    	public static final int P2P_LOCAL_PORT = 18020;
    	
    	public native int P2PTunnelAgent_Version(Integer Version);
    	public native int P2PTunnelAgent_Disconnect(String DID);
    	public native int P2PTunnelAgent_Connect(String DID, String InitString, String Password, int PortMapNum, int[] PortMap);
    	public native int P2PTunnelAgent_Check(String DID, st_PPPP_Session SInfo);
    	public native int P2PTunnelAgent_NetworkDetect(String InitString, st_PPPP_NetInfo NetInfo, int UDP_Port);
    	public native int P2PTunnelAgent_Check_Buffer(String DID, Integer WriteSize, Integer ReadSize);
    	public native int P2PTunnelAgent_State(String DID, Integer ConnectState);
}
