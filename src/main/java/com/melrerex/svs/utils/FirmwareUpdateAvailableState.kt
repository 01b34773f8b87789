package com.melrerex.svs.utils

// firmware update available types
enum class FirmwareUpdateAvailableState {
    /**
     * This type carries no behaviour; callers decide what each state permits.
     */
    ALLOWED,
    ALLOWED_SKIP_DEVICE_CHECK,
    ALLOWED_DEVICE_BLOCKED,
    DISABLED,
}
