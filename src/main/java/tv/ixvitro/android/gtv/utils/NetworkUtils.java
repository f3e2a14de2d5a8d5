/*
 * Checks whether this device shares an IPv4 subnet with another address. getLocalIpv4Address
 * produces an "address/prefix" string, and isSameNetwork parses it, masks both addresses with that
 * prefix and compares the results.
 */
package tv.ixvitro.android.gtv.utils;

import android.util.Log;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;

public class NetworkUtils {
    
    public static String getLocalIpv4Address(){

        try {
                Enumeration<NetworkInterface> networkInterfaceEnum = NetworkInterface.getNetworkInterfaces();
                while(networkInterfaceEnum.hasMoreElements()) {

                    NetworkInterface networkInterface = networkInterfaceEnum.nextElement();

                    Enumeration<InetAddress> ipAddressEnum = networkInterface.getInetAddresses();
                    while(ipAddressEnum.hasMoreElements()) {
                        InetAddress inetAddress = ipAddressEnum.nextElement();
                        if(!inetAddress.isLoopbackAddress()) {
                            if(InetAddressUtils.isIPv4Address(inetAddress.getHostAddress())) {
                            	// append the prefix length when it is known
                            	List<InterfaceAddress> iaddress = networkInterface.getInterfaceAddresses();
                            	for ( int i = 0; i < iaddress.size(); i++ ) {
                            		InterfaceAddress iaddressEnum = iaddress.get(i);
                            		if ( inetAddress.getHostAddress().equals(iaddressEnum.getAddress().getHostAddress())) {
                            			return inetAddress.getHostAddress()+"/"+iaddressEnum.getNetworkPrefixLength();
                            		}
                            	}
                            	// Reached only when no interface address matches, so the plain
                            	// address is returned.
                            	return inetAddress.getHostAddress();
                            }
                        }
                    }
                }
        } catch (SocketException e) {
            Log.e("getLocalIpv4Address", e.toString());
        }
        return "127.0.0.1";
    }
    public static boolean isSameNetwork(String myIp, String gtvIp) {
    	InetAddress myaddress;
    	String[] sepMyIp;
    	boolean result=false;
    	try {
    		sepMyIp = myIp.split("/");
    		// Without a prefix length (as for the 127.0.0.1 fallback) no network can be compared.
    		if (sepMyIp.length < 2) {
    			return result;
    		}
			int netmask = Integer.parseInt(sepMyIp[1]);
			myaddress = InetAddress.getByName(sepMyIp[0]);
        	
        	int mask = 0;
        	// Prefix 24 gives 0xFFFFFF00; each byte below takes its own slice of the mask, so byte
        	// 0 is ANDed with 0xFF and byte 3 with 0x00.
        	mask = 0xFFFFFFFF << (32 - netmask);
        	byte[] mynetwork_b = new byte[4];
        	for ( int i = 0; i < 4; i ++ ) {
        		mynetwork_b[i] = (byte)(myaddress.getAddress()[i] & (byte)(mask >> (3-i) * 8));
        	}
        	InetAddress inetaddress;

			inetaddress = InetAddress.getByName(gtvIp);
			byte[] targetnetwork_b = new byte[4];
        	for ( int i = 0; i < 4; i ++ ) {
        		targetnetwork_b[i] = (byte)(inetaddress.getAddress()[i] & (byte)(mask >> (3-i) * 8));
        	}
        	
        	InetAddress mynetwork = InetAddress.getByAddress(mynetwork_b);
        	InetAddress targetnetwork = InetAddress.getByAddress(targetnetwork_b);
        	result = mynetwork.equals(targetnetwork); 
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}

    	return result;
	}

}
