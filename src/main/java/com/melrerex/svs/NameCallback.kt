/*
 * Receives a version for a known name; only when both are non-null does it store them on the
 * fragment and load package info by name. Otherwise nothing happens.
 */
package com.melrerex.svs

class NameCallback(
    private val name: String?,
    private val fragment: AboutThisSubwooferFragment
) : (String?) -> Unit {

    override fun invoke(version: String?) {
        if (name != null && version != null) {
            AboutThisSubwooferFragment.setSystemName(fragment, name)
            AboutThisSubwooferFragment.setSystemVersion(fragment, version)
            FirmwareUpdateUtils.loadPackageInfoByName(fragment, name, UpdateInfoCallback(fragment))
        }
    }
}
