package com.evdatix.roomfixprosdk.model

/**
 * The EQ setting id type.
 */
internal enum class EQSettingIDType {
    /**
     * setting id for one band EQ data setting. */
    SETTING_ID_EQ_ONE_BAND,
    /**
     * setting id for all band EQ data setting. */
    SETTING_ID_EQ_ALL_BAND,
    /**
     * setting id for correction PEQ Gain setting. */
    SETTING_ID_EQ_CORRECTION_PEQ_GAIN,
    /**
     * setting id for EQ enable/disable setting. */
    SETTING_ID_EQ_ENABLE,
    /**
     * setting id for EQ bank status enable/disable setting. */
    SETTING_ID_EQ_STATUS,
    /**
     * unknown. */
    UNKNOWN
}
