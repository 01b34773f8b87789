/*
 * Serializable holder pairing a mac string with a map of preset settings keyed by TAPropertyType;
 * both start null, and the setter stores the given map reference without copying it.
 */
package com.melrerex.svs.utils;

import com.tellefen.tymappplatform.utils.TAPropertyType;

import java.io.Serializable;
import java.util.Map;

public class PresetConfig implements Serializable{
	private static final long serialVersionUID = 1L;
	private String        	                  mac; 
	private Map<TAPropertyType,Object>presetSetting;
	

 	public String getMac() {
		return mac;
	}  
 
	public Map<TAPropertyType, Object> getPresetSetting() {
		return presetSetting;
	}
	 
	public void setMac(String mac) {
		this.mac = mac;
	} 

	public void setPresetSetting(Map<TAPropertyType, Object> presetSetting) {
		this.presetSetting = presetSetting;
	}  
	 
 
}
