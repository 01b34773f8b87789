/*
 * Holds one hard-coded set of release notes for a 5000 series gain update and decides from a
 * product's type and versions whether to show it. In notes, the first text is worded for before
 * the update and the second for after it.
 */
package com.melrerex.svs.model

import app.audio3.FirmwareUpdateReleaseNote


class FirmwareUpdateReleaseNotes(
    private val releaseId: Int,
    val notes: Pair<FirmwareUpdateReleaseNote, FirmwareUpdateReleaseNote>
) {

    companion object {
        private val CURRENT = FirmwareUpdateReleaseNotes(
            releaseId = 2025061801,
            notes = Pair(
                FirmwareUpdateReleaseNote(
                    title = """5000 Series Subwoofer Gain Update""",
                    description = """NOTE: This update improves the subwoofer's volume output capabilities.""",
                ),
                FirmwareUpdateReleaseNote(
                    title = """5000 Series Subwoofer Gain Update""",
                    description = """NOTE: Update complete. We recommend adjusting the volume to your preferred level if needed or rerunning auto calibration.""",
                )
            )
        )

        /**
         * Returns CURRENT only when the product info, its latest package version and its firmware
         * version are all present, the product type is SVS_SB_5000 or SVS_PB_5000, comparing the
         * firmware to 5.0.10 gives IDENTICAL or OUTDATED, and comparing it to the latest version
         * gives OUTDATED; every other path returns null.
         */
        fun findReleaseNotes(productInfo: TAPSystemProductInfo?): FirmwareUpdateReleaseNotes? {
            productInfo ?: return null
            val latestVersion = productInfo.packageInfo?.latestVersion ?: return null
            val currentVersion = productInfo.firmwareVersion ?: return null

            // this release only applies to the 5000 series subwoofers
            if (productInfo.productType != TAPSystemProductType.SVS_SB_5000
                && productInfo.productType != TAPSystemProductType.SVS_PB_5000
            ) {
                return null
            }

            val currentVsRange = VersionCheckStatus.compare(currentVersion, "5.0.10")
            val currentVsTarget = VersionCheckStatus.compare(currentVersion, latestVersion)

            when (currentVsRange) {
                VersionCheckStatus.IDENTICAL, VersionCheckStatus.OUTDATED -> {
                    if (currentVsTarget == VersionCheckStatus.OUTDATED) {
                        return CURRENT
                    }
                }
                else -> return null
            }
            // Reached when the firmware passes the 5.0.10 check but its comparison with the latest
            // version is not OUTDATED.
            return null
        }
    }


    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o !is FirmwareUpdateReleaseNotes) return false

        if (releaseId != o.releaseId) return false
        if (notes != o.notes) return false
        return true
    }

    /**
     * Built from the same two fields equals checks, so equal instances hash alike.
     */
    override fun hashCode(): Int {
        var result = releaseId.hashCode()
        result = 31 * result + notes.hashCode()
        return result
    }

    override fun toString(): String {
        return "FirmwareUpdateReleaseNotes(releaseId=$releaseId, notes=${notes})"
    }
}
