package com.evdatix.roomfixprosdk.model

/**
 * The EQ data sig type.
 */
internal enum class EQDataSIGType {
    /**0x00 - write request from device.*/
    SIG_WRITE_REQ,

    /**0x01 - write respond from external device.*/
    SIG_WRITE_RES,

    /**0x02 - read request from device.*/
    SIG_READ_REQ,

    /**0x03 - read response from external device.*/
    SIG_READ_RES,

    /**
     * The hex codes in the comments match ordinals 0..3. UNKNOWN is ordinal 4 and has no
     * documented code.
     */
    UNKNOWN
}
