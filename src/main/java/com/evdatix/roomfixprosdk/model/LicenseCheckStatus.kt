package com.evdatix.roomfixprosdk.model

/**
 * The License check status.
 */
enum class LicenseCheckStatus {
    /**
     * There are no explicit codes; SUCCESS is last, at ordinal 4.
     */
    FAILURE,
    LOCAL_SETUP_PENDING,
    EXPIRED,
    NO_SUPPORTED_DEVICE,
    SUCCESS
}
