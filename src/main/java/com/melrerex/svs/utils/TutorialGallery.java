/*
 * Gallery that replaces free flinging with single-item paging: a horizontal fling inside a
 * distance window and above a minimum speed moves the selection by one item, bounded by a length
 * the caller sets.
 */
package com.melrerex.svs.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

import analytics.AnalyticsTracker;

public class TutorialGallery extends Gallery {

	private float swipeMinDistance = 150;
	/**
	 * Half the screen width as read when the instance is created; longer flings are ignored.
	 */
	private float swipeMaxDistance = AnalyticsTracker.getScreenWidth()/2;
	private float swipeMinVelocity = 20;
	/**
	 * Stays 0 until setGalleryShowLength is called, and with 0 no forward step ever happens.
	 */
	private int showLength = 0;
	 
	public TutorialGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		 
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		float distanceX = e1.getX() - e2.getX(); 
		float distanceBack = e2.getX() - e1.getX(); 
		if ( distanceX > swipeMinDistance &&  distanceX < swipeMaxDistance && Math.abs(velocityX) > swipeMinVelocity ) {
			 
			if (getSelectedItemPosition() < showLength-1)
				setSelection(getSelectedItemPosition() + 1);
		} else if ( distanceBack > swipeMinDistance &&  distanceBack < swipeMaxDistance && Math.abs(velocityX) > swipeMinVelocity ) {
		 
			if (getSelectedItemPosition() > 0)
				setSelection(getSelectedItemPosition() - 1);
		}
		
		// The base onFling is not called, so the gallery only moves by the single selection change
		// above.
		return false;
	} 

	public void setGalleryShowLength(int length){
		this.showLength = length;
	}
}
