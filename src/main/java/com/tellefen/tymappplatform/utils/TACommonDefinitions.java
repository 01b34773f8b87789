/*
 * Collects shared constants: enums for mode type, error code, play status and resettable menu
 * items, plus numeric codes for commands, keys, setting ids, preset slots, OTA and room EQ
 * options. Several numbers recur across groups, so a code only has meaning together with the group
 * it is used with.
 */
package com.tellefen.tymappplatform.utils;

public class TACommonDefinitions {

    public enum TAPModeType {
        Standard,
        TP_Signal
    }


    public enum TAErrorCode {
        TAErrorCodeNone,    /*!< No error */
        TAErrorCodeGeneric, /*!< Generic Flag */
        TAErrorNotConnetToSystem
    }

    public enum TAPlayStatus {
        Pause,
        Play,
        Stopped,
        Unknown
    }

    /**
     * These eight Integer constants hold only three values: 0x01 for next, 0x00 for prev, setting
     * off, polarity positive and BT lock off, and 0x0A for setting on, polarity negative and BT
     * lock on.
     */
    public final static Integer  kNextCommandValue            = 0x01;
    public final static Integer  kPrevCommandValue            = 0x00;
    public final static Integer  kSettingOn                   = 0x0A;
    /**
     * Aliased by reference: changing kPrevCommandValue moves kSettingOff, kPolarityPositive and
     * kBTLockOff with it, and changing kSettingOn moves kPolarityNegative and kBTLockOn.
     */
    public final static Integer  kSettingOff                  = kPrevCommandValue;
    public final static Integer  kPolarityPositive            = kSettingOff;
    public final static Integer  kPolarityNegative            = kSettingOn;
    public final static Integer  kBTLockOn                    = kPolarityNegative;
    public final static Integer  kBTLockOff                   = kPolarityPositive;
    /**
     * The string value equals the constant's own name.
     */
    public final static String   KEY_MODE                     = "KEY_MODE";

    /**
     * Sweep start and stop use 0x01 and 0x02, the same pair as room EQ enable/disable and room fix
     * start/stop below.
     */
    public final static int      START_SWEEP                  = 0x01;
    public final static int      STOP_SWEEP                   = 0x02;
    public final static int      ID_FEATRUE                   = 0x0C;
    public final static int      SETTING_ID_VALUE             = 0x04;
    public final static int      POWER_KEY                    = 0x10;
    public final static int      RESET_KEY                    = 0x23;
    public final static int      ENTER_KEY                    = 0x15;
    public final static int      RETURN_KEY                   = 0x16;
    /**
     * Load codes cover presets 1 to 4 (0x18 to 0x1B) and save codes presets 1 to 3 (0x1C to 0x1E),
     * one consecutive run.
     */
    public final static int      PRESET_KEY_1_LOAD            = 0x18;
    public final static int      PRESET_KEY_2_LOAD            = 0x19;
    public final static int      PRESET_KEY_3_LOAD            = 0x1A;
    public final static int      PRESET_KEY_4_LOAD            = 0x1B;
    public final static int      PRESET_KEY_1_SAVE            = 0x1C;
    public final static int      PRESET_KEY_2_SAVE            = 0x1D;
    public final static int      PRESET_KEY_3_SAVE            = 0x1E;
    /**
     * Preset slots are numbered 1 to 3, with 0 standing for the current preset.
     */
    public final static int      PRESET1_INDEX                = 0x01;
    public final static int      PRESET2_INDEX                = 0x02;
    public final static int      PRESET3_INDEX                = 0x03;
    public final static int      CURRENT_PRESET_INDEX         = 0x00;
    /**
     * 0x04 here also equals SETTING_ID_VALUE, and NEXT_KEY's 0x0A equals kSettingOn and
     * SETTING_ID_PRESET_3_NAME, so the number alone does not say which constant was meant.
     */
    public final static int      VOLUME_UP_KEY                = 0x05;
    public final static int      MUTE_KEY                     = 0x08;
    public final static int      VOLUME_DOWN_KEY              = 0x04;
    public final static int      NEXT_KEY                     = 0x0A;
    public final static int      PREV_KEY                     = 0x0B;
    public final static int      SCREEN_OFF_KEY               = 0x2E;
    public final static int      LOCK_OFF_KEY                 = 0x2F;
    public final static int      KEY_EVT                      = 0x01;
    /**
     * Preset name ids run consecutively, so preset n uses 0x07 + n: preset 2 gives 0x09.
     */
    public final static int      SETTING_ID_PRESET_1_NAME     = 0X08;
    public final static int      SETTING_ID_PRESET_2_NAME     = 0X09;
    public final static int      SETTING_ID_PRESET_3_NAME     = 0X0A;
    public final static int      SETTING_ID_WELCOME_INFO      = 0X11;
    public final static int      GD_LOCK_OFF_KEY              = 0X5B;


    /**
     * Both OTA constants are 0, so they cannot be told apart by value.
     */
    public final static int      OTA_DFU                                = 0;
    public final static int      OTA_VERSION                            = 0;

    public final static int      ENABLE_ROOM_EQ                         = 0x01;
    public final static int      DISABLE_ROOM_EQ                        = 0x02;
    public final static int      INTERRUPT_ROOM_FIX                     = 0x0F;
    public final static int      START_ROOM_FIX                         = 0x01;
    public final static int      STOP_ROOM_FIX                          = 0x02;

    public final static int      STV2_OTA_VERSION                       = 0x01;
    public final static int      STV2_OTA_PRODUCT_NAME                  = 0x02;

    /**
     * The OLED source choice uses 0 for roomfix and 1 for user, while the enable/disable pair uses
     * 1 and 2.
     */
    public final static int      ROOM_EQ_OLED_ROOMFIX                   = 0X00;
    public final static int      ROOM_EQ_OLED_USER                      = 0X01;
    public final static int      ENABLE_ROOM_EQ_OLED                    = 0X01;
    public final static int      DISABLE_ROOM_EQ_OLED                   = 0X02;

    /**
     * Declaration order fixes each ordinal(): DISPLAY is 0 and PEQ6 is 20; PEQ4 to PEQ6 come after
     * BT_LOCK rather than after PEQ3, so inserting or reordering constants shifts the ordinals of
     * all that follow wherever ordinals or values() indexes are relied on.
     */
    public enum MenuReset {
        DISPLAY,
        SYSTEM_TIMEOUT,
        SYSTEM_STANDBY,
        LP,
        HP,
        PEQ1,
        PEQ2,
        PEQ3,
        RGC,
        PHASE,
        POLARITY,
        TURNNING,
        VOLUME,
        PRESET_NAME,
        BRIGHTNESS,
        OTA,
        ROOM_EQ,
        BT_LOCK,
        PEQ4,
        PEQ5,
        PEQ6
    }


}
