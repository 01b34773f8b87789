/*
 * Applies fetched package info to the fragment, logs an about-screen analytics event with the
 * update availability, and emits the matching available or unavailable UI event.
 */
package com.melrerex.svs

import analytics.AnalyticsTracker
import app.audio3.FirmwarePackageInfo

class UpdateInfoCallback(private val fragment: AboutThisSubwooferFragment) : (FirmwarePackageInfo?) -> Unit {
	override fun invoke(info: FirmwarePackageInfo?) {
		// Null info leaves the stored package info as it is, but the logging and the UI event
		// still run.
		info?.let { AboutThisSubwooferFragment.setPackageInfo(fragment, it) }
		AnalyticsTracker.logAboutScreen(
			AboutThisSubwooferFragment.analyticsProductKey(fragment),
			AboutThisSubwooferFragment.isUpdateAvailable(fragment),
			false
		)
		if (AboutThisSubwooferFragment.isUpdateAvailable(fragment)) {
			AboutThisSubwooferFragment.emitUiEvent(fragment, AboutThisSubwooferUiUpdateEvent.UI_UPDATE_AVAILABLE)
		} else {
			AboutThisSubwooferFragment.emitUiEvent(fragment, AboutThisSubwooferUiUpdateEvent.UI_UPDATE_UNAVAILABLE)
		}
	}
}
