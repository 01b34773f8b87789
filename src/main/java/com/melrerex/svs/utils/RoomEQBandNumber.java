/*
 * Serializable pair of a mac string and an int band number; until set, the number is zero and the
 * mac is null.
 */
package com.melrerex.svs.utils;

import java.io.Serializable;

public class RoomEQBandNumber implements Serializable{
	private static final long serialVersionUID = 1L;
	private String mac ;
	private int    bandNumber;
	

	public int getBandNumber() {
		return bandNumber;
	}

	public String getMac() {
		return mac;
	}

	public void setBandNumber(int bandNumber) {
		this.bandNumber = bandNumber;
	}

	public void setMac(String mac) {
		this.mac = mac;
	} 

}
