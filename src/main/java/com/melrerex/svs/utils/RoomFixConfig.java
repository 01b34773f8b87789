/*
 * Serializable holder pairing a mac string with a map of user settings keyed by TAPropertyType; it
 * has the same shape as PresetConfig, and the setter stores the given map reference without
 * copying it.
 */
package com.melrerex.svs.utils;

import com.tellefen.tymappplatform.utils.TAPropertyType;

import java.io.Serializable;
import java.util.Map;

public class RoomFixConfig implements Serializable{
	private static final long serialVersionUID = 1L;
	private String mac;
	private Map<TAPropertyType, Object> userSetting;

	public String getMac() {
		return mac;
	}

	public Map<TAPropertyType, Object> getUserSetting() {
		return userSetting;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public void setUserSetting(Map<TAPropertyType, Object> userSetting) {
		this.userSetting = userSetting;
	}

}
