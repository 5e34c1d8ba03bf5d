/*
 * Scans the host's network interfaces for IPv4 addresses and picks one of them as the local
 * address, keeping its broadcast address, mask and gateway. Each getInstance call builds a new
 * object, and the constructor runs the scan at once, so every instance reflects the interfaces
 * present when it was created. The scan produces a list of NetInterface entries for init, which
 * chooses one entry and resolves its strings into the InetAddress fields that the getters read.
 * The local address can later be replaced through setLocalHostIp unless setFixHostIp(true) was
 * called first.
 */
package com.selletra.mcu.utility;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalNetworkInfo {
	
	private	InetAddress localhostIp;
	private	InetAddress broadcast;
	private	InetAddress subnetMask;
	

	private	InetAddress gateway;
	
	/**
	 * Entries kept by init: every scanned entry except loopback ones, which stay only when the
	 * scan found a single entry. This list backs getAllNetworkInterfaces and getAllNetworkIps.
	 */
	private	Vector<NetInterface> networkInfos;

	private static final String LOCAL_IP_HEAD = "127.";
	private boolean fixHostIp = false;

	private static final Logger logger = LoggerFactory
			.getLogger(LocalNetworkInfo.class);
	
	private LocalNetworkInfo(){
		init();
	}
	
	
	public static LocalNetworkInfo getInstance(){
		LocalNetworkInfo instance = new LocalNetworkInfo();
		return instance;
	}
	
	private void init(){
		networkInfos = new Vector<NetInterface>();
		Vector<NetInterface> vector = onlyIpv4NetworkInterface(); // 从系统中获取所有的网络信息
		String min = "255.255.255.255";     	// 用来保存最小值
		String notLocalMin = null;
		int hit = 0;                			// 用来保存找到的网卡索引
		int notLocalHit = 0;
		
		logger.debug("[IP DETECT] ip table vector size = " + vector.size());
		for (int i = 0; i < vector.size(); i++) {
			NetInterface tmp = vector.get(i);
			String addrStr = tmp.getAddress();
			logger.debug( "[IP DETECT] ip addrStr = " + addrStr);
			if(tmp.isLoopBack() && vector.size() != 1) 
				continue;
			
			logger.debug( "[IP DETECT] 1 ");
			if(min.compareTo(addrStr) > 0){
				logger.debug( "[IP DETECT] 2 ");
				// When the new lowest is a 127. address replacing a non-127. one, the previous
				// lowest and its index are saved so the choice below can use that entry.
				if(addrStr.startsWith(LOCAL_IP_HEAD) && !min.startsWith(LOCAL_IP_HEAD) ) {
					logger.debug( "[IP DETECT] 3 ");
					notLocalMin = min;
					notLocalHit = hit;
				}
				
				logger.debug( "[IP DETECT] 4 ");
				min = addrStr;
				hit = i;
			}
			
			logger.debug( "[IP DETECT] 5 ");
			networkInfos.add(tmp);
		}
		
		// With no interfaces, vector.get throws and the catch below only logs it, which leaves all
		// four address fields null. A failure resolving one string leaves that field and the ones
		// after it unset.
		try {
			NetInterface tmp = null;
			logger.debug( "[IP DETECT] 6 ");
			logger.debug("[IP DETECT] 7 notLocalMin = " + notLocalMin);
			logger.debug("[IP DETECT] 8 min = " + min);
			if(notLocalMin != null) {
				logger.debug( "[IP DETECT] 9 notLocalMin = " + notLocalMin);
				if( min.compareTo(notLocalMin) > 0) { 
					logger.debug( "[IP DETECT] 10");
					tmp = vector.get(notLocalHit);
				}else {
					logger.debug( "[IP DETECT] 11");
					tmp = vector.get(hit);
				}
			}else {
				logger.debug( "[IP DETECT] 12");
				tmp = vector.get(hit);
			}
			
			logger.debug( "[IP DETECT] 13 tmp = " + tmp );
			logger.debug( "[IP DETECT] ip final addrStr = " + tmp.getAddress());
			logger.debug( "[IP DETECT] ip final broadcast = " + tmp.getBroadcastAddress());
			logger.debug( "[IP DETECT] ip final subnetMask = " + tmp.getNetmask());
			logger.debug( "[IP DETECT] ip final gateway = " + tmp.getGateway());
			localhostIp = InetAddress.getByName(tmp.getAddress());
			broadcast = InetAddress.getByName(tmp.getBroadcastAddress());
			subnetMask = InetAddress.getByName(tmp.getNetmask());
			gateway = InetAddress.getByName(tmp.getGateway());
		} catch (UnknownHostException e) {
			logger.debug(e.getMessage());
		} catch (Exception e) {
			logger.debug(e.getMessage());
		}
	}
	
	public InetAddress getBroadcast(){
		return broadcast;
	}
	
	public InetAddress getLocalhostIp(){
		return localhostIp;
	}

	/**
	 * Ignored while fixHostIp is true, so a pinned address survives later updates.
	 */
	public void setLocalHostIp( InetAddress ip ){
		if(!fixHostIp) {
			localhostIp = ip;
		}
	}
	
	public void setFixHostIp(boolean fix) {
		this.fixHostIp = fix;
	}
	
	public boolean isFixHostIp() {
		return this.fixHostIp;
	}
	
	public InetAddress getSubnetMask(){
		return subnetMask;
	}
	
	public InetAddress getGateway() {
		return gateway;
	}
	
	public String getLocalhostIpContent(){
		return this.localhostIp.getHostAddress();
	}
	
	public String getBroadcastContent(){
		return this.broadcast.getHostAddress();
	}
	
	public String getSubnetMaskContent(){
		return this.subnetMask.getHostAddress();
	}
	public String getGatewayContent(){
		return this.gateway.getHostAddress();
	}
	
	/**
	 * Builds a new array on each call, in scan order.
	 */
	public NetInterface[] getAllNetworkInterfaces(){
		NetInterface[] netInterfaces = new NetInterface[networkInfos.size()];
		for( int i = 0; i < netInterfaces.length; i++ ){
			netInterfaces[i] = networkInfos.get(i);
		}
		
		return netInterfaces;
	}
	
	public List<String> getAllNetworkIps(){
		List<String> ips = new Vector<String>();
		Iterator<NetInterface> i = networkInfos.iterator();
		while( i.hasNext() ){
			ips.add( i.next().getAddress() );
		}
		
		return ips;
	}
	
	private boolean isWindows(){
		String osName = System.getProperty("os.name");
		return osName.startsWith("Windows");
	}
	
	/**
	 * Adds one entry per IPv4 address of each interface, so an interface with two IPv4 addresses
	 * gives two entries that share one MAC. Broadcast and netmask come from the InterfaceAddress
	 * whose address text equals this one; with no match they stay unset. A SocketException ends
	 * the scan and returns the entries collected so far.
	 */
	private Vector<NetInterface> onlyIpv4NetworkInterface(){
		Vector<NetInterface> netInterfaces = new Vector<NetInterface>();
		
		try {
		    System.setProperty("java.net.preferIPv4Stack" , "true");
		    Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
		    while( nis.hasMoreElements() ){
		    	NetworkInterface ni = nis.nextElement();
		    	Enumeration<InetAddress> ias = ni.getInetAddresses();
		    	List<InterfaceAddress> interfaceAddrs = ni.getInterfaceAddresses();
		    	while( ias.hasMoreElements() ){
		    		InetAddress ia = ias.nextElement();
		    		if( ia instanceof Inet4Address ){
			    		NetInterface netInfo = new NetInterface();
			    		
		    			netInfo.setAddress( ia.getHostAddress() );
		    			netInfo.setLoopback( ia.isLoopbackAddress() );
		    			
		    			if( ni.getHardwareAddress() != null )
		    				netInfo.setMac( Network.byteToMac( ni.getHardwareAddress() ) );
		    			
				    	for( InterfaceAddress interfaceAddress : interfaceAddrs ){
				    		if( interfaceAddress != null && interfaceAddress.getAddress().
				    				getHostAddress().equals(ia.getHostAddress() ) ){
				    			if( interfaceAddress.getBroadcast() != null )
				    				netInfo.setBroadcastAddress(
				    						interfaceAddress.getBroadcast().getHostAddress() );
				    			
				    			netInfo.setNetmask(
				    					toSubnetMask( interfaceAddress.getNetworkPrefixLength() ) );
				    		}
				    	}
				    	
				    	netInterfaces.add( netInfo );
		    		}
		    	}
		    }
		} catch (SocketException e) {
			logger.debug( e.getMessage() );
		}
		
		return netInterfaces;
	}
	
	private String toSubnetMask( short networkPrefixLength ) {

		int mask = 0x80000000 >> (networkPrefixLength - 1);

		StringBuffer sb = new StringBuffer();
		sb.append( ( mask >> 24 ) & 0xff ).append(".");
		sb.append( ( mask >> 16 ) & 0xff ).append(".");
		sb.append( ( mask >> 8 ) & 0xff ).append(".");
		sb.append( ( mask >> 0  ) & 0xff );

		return sb.toString();
	}
}
