/*
 * Defines build configurations and which development features each one enables, and decides
 * whether a device version needs an update from a package version.
 */
package com.melrerex.svs.model

enum class AppBuildConfigType (val preprocessorMacros: String) {
    AppStore("AppStore"),
    QA("QA"),
    UAT("UAT"),
    SIT("SIT"),
    DEBUG("DEBUG");

    companion object {
        @JvmStatic
        val current: AppBuildConfigType = values().firstOrNull { it.preprocessorMacros == "AppStore" } ?: AppStore

        @JvmStatic
        val appVersion: String = "1.3.131 (20260601)"
    }

    fun shouldDisplayRoomFix(): Boolean = setOf(SIT, UAT, DEBUG, QA, AppStore).contains(this)

    fun shouldSupportRepeatOTA(): Boolean = setOf(DEBUG).contains(this)

    fun shouldSupportRoomFixDevelopment(): Boolean = setOf(SIT, UAT, DEBUG).contains(this)

    fun shouldUpdate(deviceVersion: String?, packageVersion: String?): Boolean {
        if (deviceVersion == null || packageVersion == null) {
            return false
        }

        // In DEBUG, any non-null pair is updated. Otherwise an update happens only when
        // VersionCheckStatus.compare reports OUTDATED.
        return shouldSupportRepeatOTA()
                || VersionCheckStatus.compare(deviceVersion, packageVersion) == VersionCheckStatus.OUTDATED
    }
}
