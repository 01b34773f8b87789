/*
 * Serializable value object holding one preset's settings: scalar levels, two switchable filter
 * groups each with a frequency and slope, and six parametric bands stored as parallel arrays
 * indexed by band. Getters and setters pass values straight through with no range checks.
 */
package com.melrerex.svs.utils;

import java.io.Serializable;

public class PresetParam implements Serializable{
	private static final long serialVersionUID = 1L;
	/**
	 * Every field has a fixed default, so a new instance is usable without any setter calls.
	 */
	private String address="";  
	private int presetIndex=0;
	private int volume=0;  
	private int phase=0;
	private boolean isPositive=true;  
	private boolean isLPFOn=false;
	private int turning=20;
	private int lpfFreq=80;
	private int lpfSlope=12;
	private boolean isRGCOn=false;
	private int rgcFreq=25;
	private int rgcSlope=12; 
	/**
	 * The four PEQ arrays are parallel: index i in each describes the same band. The setters
	 * accept arrays of any length, so replacing one alone can leave them out of step.
	 */
	private boolean isPEQOn[]={false,false,false,false,false,false};
	private int peqFreq[]={50,50,50,50,50,50};  
	private float peqBoost[]={0.0f,0.0f,0.0f,0.0f,0.0f,0.0f};  
	private float peqQFactor[]={1.0f,1.0f,1.0f,1.0f,1.0f,1.0f};
	public String getAddress() {
		return address;
	}
	/**
	 * Returns the live array rather than a copy, so writes by the caller change this object's
	 * state.
	 */
	public boolean[] getIsPEQOn() {
		return isPEQOn;
	}
	public int getLpfFreq() {
		return lpfFreq;
	}
	public int getLpfSlope() {
		return lpfSlope;
	}
	public float[] getPeqBoost() {
		return peqBoost;
	}  
	public int[] getPeqFreq() {
		return peqFreq;
	}  
	public float[] getPeqQFactor() {
		return peqQFactor;
	}  
	public int getPhase() {
		return phase;
	}
	public int getPresetIndex() {
		return presetIndex;
	}
	public int getRgcFreq() {
		return rgcFreq;
	}
	public int getRgcSlope() {
		return rgcSlope;
	} 
	public int getTurning() {
		return turning;
	}
	public int getVolume() {
		return volume;
	}
	public boolean isLPFOn() {
		return isLPFOn;
	}
	public boolean isPositive() {
		return isPositive;
	} 
	public boolean isRGCOn() {
		return isRGCOn;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	/**
	 * Stores the caller's array reference; later changes the caller makes to that array show up
	 * here.
	 */
	public void setIsPEQOn(boolean[] isPEQOn) {
		this.isPEQOn = isPEQOn;
	}
	public void setLPFOn(boolean isLPFOn) {
		this.isLPFOn = isLPFOn;
	}
	public void setLpfFreq(int lpfFreq) {
		this.lpfFreq = lpfFreq;
	}
	public void setLpfSlope(int lpfSlope) {
		this.lpfSlope = lpfSlope;
	}
	public void setPeqBoost(float[] peqBoost) {
		this.peqBoost = peqBoost;
	} 
	public void setPeqFreq(int[] peqFreq) {
		this.peqFreq = peqFreq;
	}
	public void setPeqQFactor(float[] peqQFactor) {
		this.peqQFactor = peqQFactor;
	}
	public void setPhase(int phase) {
		this.phase = phase;
	}
	public void setPositive(boolean isPositive) {
		this.isPositive = isPositive;
	} 
	public void setPresetIndex(int presetIndex) {
		this.presetIndex = presetIndex;
	} 
	public void setRGCOn(boolean isRGCOn) {
		this.isRGCOn = isRGCOn;
	}
	public void setRgcFreq(int rgcFreq) {
		this.rgcFreq = rgcFreq;
	}
	public void setRgcSlope(int rgcSlope) {
		this.rgcSlope = rgcSlope;
	}
	public void setTurning(int turning) {
		this.turning = turning;
	}
	public void setVolume(int volume) {
		this.volume = volume;
	}  
	
}
