/*
 * Classifies how a current version string compares with another version string, and gives each
 * result a readable sentence through toString.
 */
package com.melrerex.svs.model

enum class VersionCheckStatus {
    IDENTICAL,
    OUTDATED,
    UP_TO_DATE,
    UNKNOWN;

    companion object {
        fun compare(currentVersion: String, otherVersion: String): VersionCheckStatus {
            if (currentVersion == otherVersion) return IDENTICAL
            // Any current version that does not start with "5." counts as OUTDATED without looking
            // at otherVersion, so "4.9" against "1.0" is OUTDATED.
            if (!currentVersion.startsWith("5.")) return OUTDATED

            val currentVersions = currentVersion.split(".").map { it.trim() }
            val otherVersions = otherVersion.split(".").map { it.trim() }

            // Parts are compared numerically from left to right. Different part counts, or any
            // non-integer part, give UNKNOWN: "5.1" against "5.1.0" is UNKNOWN, and "5.10" against
            // "5.9" is UP_TO_DATE since 10 > 9.
            if (currentVersions.size != otherVersions.size) return UNKNOWN

            for (i in currentVersions.indices) {
                val current = currentVersions[i].toIntOrNull() ?: return UNKNOWN
                val other = otherVersions[i].toIntOrNull() ?: return UNKNOWN

                if (current < other) return OUTDATED
                if (current > other) return UP_TO_DATE
            }

            // Reached when the strings differ but every part is numerically equal, as with "5.01"
            // against "5.1" or "5. 1" against "5.1" after trimming.
            return UP_TO_DATE
        }
    }

    override fun toString(): String {
        return when (this) {
            IDENTICAL -> "The versions are identical."
            OUTDATED -> "The current version is outdated compared to the other version."
            UP_TO_DATE -> "The current version is up to date compared to the other version."
            UNKNOWN -> "Unknown"
        }
    }
}
