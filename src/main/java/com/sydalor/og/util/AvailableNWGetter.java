/*
 * Picks a local IPv4 address, preferring interfaces whose display name contains the
 * user-configured name and otherwise ranking them by keywords in the name. Each call rescans all
 * interfaces through collectAddresses, which tags candidates with a priority where lower is
 * better. getPreferredAddress drops addresses registered via addAddress, sorts with
 * AddressComparator and returns the first. The exclusion list persists across calls until it has
 * excluded every candidate.
 */
package com.sydalor.og.util;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

/** * 사용자 설정에 따른 유효한 NIC를 찾아내는 일을 한다.   * 
 * 1. 사용자가 설정한 nic중에 유효한 것이 있으면 그것을 선택<br>
 * 2. 유효한 NIC가 없으면 하드 코딩되어 있는 설정값(NIC Priority)중에서 선택<br>
 */
public class AvailableNWGetter {
	private static final com.sydalor.diag.log.LogSink log = com.sydalor.diag.log.LogHolder.getLogger();

	/**
	 * Addresses registered through addAddress; they are skipped by getPreferredAddress only, not
	 * by getAddresses or getNicNames.
	 */
	private ArrayList addresses =new ArrayList();
	private AddressComparator comparator =new AddressComparator();
	/**
	 * Matched as a substring of each display name; the empty string turns off the priority-0
	 * branch.
	 */
	private String nicName ="";
	/** *   * nic name은 사용자로부터 설정값으로 받을수 있다.   */
	public AvailableNWGetter() {		
		nicName=PreferenceStore.getUserPref(PreferenceKeys.USER_NIF_KEY,"");
	}
	
	public String getNicName(){
		return nicName;
	}
	
	public InetAddress[] getAddresses(){
		ArrayList nicinfos=collectAddresses();
		InetAddress[] inets=new InetAddress[nicinfos.size()];
		int cnt=0;
		Iterator it=nicinfos.iterator();
		while(it.hasNext()){
			NicInfo nic=(NicInfo)it.next();
			inets[cnt++]=nic.address;
		}
		return inets;
	}
	
	
	
	public InetAddress getPreferredAddress(){
		java.util.ArrayList nicinfos=collectAddresses();
		
		//non available의 경우는 available리스트에서 제거한다.
		for(Iterator it=addresses.iterator();it.hasNext();){
			InetAddress addr=(InetAddress)it.next();
			
			log.info(addr+" is non available address");;
			for(int i=0;i<nicinfos.size();i++){
				NicInfo nic=(NicInfo)nicinfos.get(i);
				if(nic.equals(addr)){
					nicinfos.remove(i);
					break;
				}
			}			
			
		}
		
		/*
		 * invalid로 등록된 nif가 available 리스트에서 모두 사라져 버린 경우는
		 * invalid nic리스트를 클리어시킨다.
		 */
		if(nicinfos.size()==0){
			log.info("non available address is clear");

			addresses.clear();
			// After the clear, the rescan brings excluded addresses back, so excluding everything
			// yields the top-ranked address again instead of null.
			nicinfos=collectAddresses();
		}
		// Collections.sort is stable, so equal priorities keep scan order; priorities [2,1,0,1]
		// become [0,1,1,2] with both 1s in original order.
		Collections.sort(nicinfos,comparator);
		InetAddress inet=null;
		if(nicinfos.size()>0){
			System.out.println("use nic:"+((NicInfo)nicinfos.get(0)).name);
			inet=((NicInfo)nicinfos.get(0)).address;
		}else{
			inet=null;
		}	
		return inet;
	}
	
	/** *   * 사용자 설정용   */
	public void setNicName(String name){
		if(name!=null)
			nicName=name;
	}
	
	/** *   * invalid nic를 등록한다. 이 주소는 getPreferredAddress에서 제외된다.   */
	public void addAddress(InetAddress addr){		
		addresses.add(addr);
	}
	
	/** *    * 사용자가 걸릴수 있는 NIC 리스트를 스트링형태로 뽑아낸다.   */
	public String[] getNicNames(){
	    // Sorted by priority with one name per address, so an interface with two IPv4 addresses is
	    // listed twice.
	    ArrayList nicinfos=collectAddresses();
	    Collections.sort(nicinfos,comparator);
	    java.lang.String[] nics=new String[nicinfos.size()];
	    int cnt=0;
	    for(Iterator it=nicinfos.iterator();it.hasNext();){
	    	String n=((NicInfo)it.next()).name;
	    	nics[cnt++]=n;
	    }	 	      
	    return nics;
	}
	
	
	/**
	 * Builds a fresh list on each call; a SocketException from enumerating interfaces is printed
	 * and an empty list returned.
	 */
	private ArrayList collectAddresses(){
		java.util.ArrayList xs =new java.util.ArrayList();
		try {		

			Enumeration e = NetworkInterface.getNetworkInterfaces();
			while (e.hasMoreElements()) {
				NetworkInterface ni = (NetworkInterface) e.nextElement();
				Enumeration inets = ni.getInetAddresses();
				String name=ni.getDisplayName();
				try{
					// The display name's chars are encoded as ISO-8859-1 bytes and decoded with
					// the platform default charset; if encoding fails the name stays as it was.
					name=new String(name.getBytes("iso-8859-1"));
				}catch(Exception e2){					
				}
			
				while (inets.hasMoreElements()) {
					InetAddress value = (InetAddress) inets.nextElement();
					// multicast, link-local, loopback, any addres은 제거
					if (value.isMulticastAddress() || value.isLinkLocalAddress()
							|| value.isLoopbackAddress() || value.isAnyLocalAddress()) {
						log.info("invalid address:" + value);
					}else {
						if (value instanceof Inet6Address) {
							log.info("Inet6Address is invalid :" + value);
						} else {
							if (name.indexOf("Microsoft TV") != -1) {
								log.info("This Address(" + name + ") is invalid address. It removes this address from available list");
							} else {
								// Tests run in order and the first match wins: user name 0,
								// Virtual 4, Bluetooth 3, Wireless 2, else 1. With nicName
								// "Wireless", "Wireless Virtual Adapter" gets 0; with nicName
								// empty it gets 4.
								if ((!nicName.equals("")) && name.indexOf(nicName) > -1
										) {
									log.info("NIC selected by user: " + value + " @ " + name);
									xs.add(new NicInfo(name, value, 0));
								} else {
									if (name.indexOf("Virtual") > -1
											|| name.indexOf("virtual") > -1
											|| name.indexOf("VIRTUAL") > -1) {
										log.info("NIC of priority-4: " + value + " @ " + name);
										xs.add(new NicInfo(name, value, 4));
									} else {
										if (name.indexOf("Bluetooth") > -1
												|| name.indexOf("bluetooth") > -1
												|| name.indexOf("BLUETOOTH") > -1) {
											log.info("NIC of priority-3: " + value + " @ " + name);
											xs.add(new NicInfo(name, value, 3));
										} else {
											if (name.indexOf("Wireless") > -1
													|| name.indexOf("wireless") > -1
													|| name.indexOf("WIRELESS") > -1) {
												log.info("NIC of priority-2: " + value + " @ " + name);
												xs.add(new NicInfo(name, value, 2));
											} else {
												log.info("NIC of priority-1: " + value + " @ " + name);
												xs.add(new NicInfo(name, value, 1));
											}
										} //else bluetooth
									} //else virtual
								} //else user selected
							} //else microsoft tv
						} //else inet4address
					}
				}
			}
		}catch (SocketException e1) {
			e1.printStackTrace();
		}
		return xs;
	}
	
	
	/**
	 * Orders by ascending priority; compare casts both arguments, so lists sorted with it must
	 * hold only NicInfo.
	 */
	class AddressComparator implements java.util.Comparator{
		public boolean equals(Object o){
			return super.equals(o);
		}
		public int compareByPriority(NicInfo l,NicInfo r){
			// Priorities range only from 0 to 4, so the difference cannot overflow.
			return l.priority-r.priority;
		}
		
		public int compare(Object o1, Object o2) {
			return compareByPriority((NicInfo)o1,(NicInfo)o2);
		}
		
	}
	
	
	private class NicInfo{
		private String name;
		private InetAddress address;
		private int priority;
		
		NicInfo(String name,InetAddress inet,int priority){
			this.name=name;
			this.address=inet;
			this.priority=priority;
		}
		
		/**
		 * Equality is by address alone and also matches a bare InetAddress.
		 */
		public boolean equals(Object obj) {
			if(obj instanceof NicInfo){
				NicInfo _inet=(NicInfo)obj;
				return this.address.equals(_inet.address);			
			}else if(obj instanceof InetAddress){
				InetAddress inet=(InetAddress)obj;
				return this.address.equals(inet);
			}else{
				return false;
			}
		}		
	}
	
	/**
	 * Runs one scan so the classification log lines can be read; the result is discarded.
	 */
	public static void main(String[] args) {
		AvailableNWGetter getter=new AvailableNWGetter();
		getter.collectAddresses();
	}
	
}
