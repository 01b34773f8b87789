package com.evdatix.roomfixprosdk.model

/**
 * This holds only nested enums and no state. None carries an explicit code, so the ordinal is the
 * only numeric identity and depends on declaration order.
 */
class TACommonDefinitions {

    /** Enum to define ANC Commands. */
    enum class ANCCommand {
        /** To set anc mode. */
        SetANCMode,

        /** To set Anc send level. */
        SetANCLevel,

        /** To set Monitor send level. */
        SetMonitorLevel
    }

    /**
     * Enum to define ANC Mode send to a acc.
     * PBO PassiveByPass  mode
     * ANC Acive noise Cancelling mode
     * Monitor Monitor mode
     */
    enum class ANCMode {
        /**
         * SetANCMode chooses among these modes, while SetANCLevel and SetMonitorLevel send levels,
         * not modes.
         */
        PBO,
        ANC,
        Monitor
    }

    /** Enum to define Audio Source type. */
    enum class AudioSourceType {
        /**
         * NotSource is ordinal 0 and stands for no active source.
         */
        NotSource,
        Aux,
        USB,
        Bluetooth,
        RCA
    }

    /**
     * Enum to define acc channel type.
     * Party: a party mode acc.
     * MasterAsLeft: under a TWS pair, this acc is a master and with role left.
     * MasterAsRight: under a TWS pair, this acc is a master and with role right.
     */
    enum class ChannelType {
        /**
         * Party is the only value outside a TWS pair.
         */
        Party,
        MasterAsLeft,
        MasterAsRight
    }

    /** Enum to define different button functions supported. */
    enum class CustomButtonActionType {
        BasicControls,
        ToneTouch,
        Alarm,
        VoiceControlActivation,
        OneTouchMusic,
        EQControl,
        GoogleVoiceAssistant,
        Alexa,
        None
    }

    /** Enum to define EQ preset list type (I - Preset list I; II - Preset list II) */
    enum class EQPresetType {
        /**
         * 0x00 - Preset area I.
         *
         */
        EQPresetII,

        /**
         * 0x01 - Preset area II.
         */
        EQPresetIII

    }

    /** Enum to define different EQ settings supported by device. */
    enum class EQSettingsType {
        Flat,
        Custom,
        Rock,
        Metal,
        Pop,
        HipHop,
        Electronic,
        Jazz
    }

    /** Enum to define EQ steps, I = 11 step; II = 21 step. */
    enum class EQStepsType {
        /**
         * FLAT is ordinal 0, ahead of the 11-step and 21-step variants.
         */
        FLAT,
        EQStepsI,
        EQStepsII
    }

    /** Enum to define Frequency type. */
    enum class FrequencyType {
        Bass,
        Low,
        Mid,
        Upper,
        Treble
    }

    /** Enum to define Menu Reset Type. */
    enum class MenuReset {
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
        BRIGHTNESS
    }

    /**
     * Enum to define TA OTA status.
     * @property NotStarted - Bluetooth firmware upgrade not started.
     * @property OTAReady - Bluetooth firmware upgrade ready.
     * @property Downloading - Bluetooth firmware upgrade file downloading.
     * @property DownloadFinished - Bluetooth firmware upgrade file download finished.
     * @property Validated - Bluetooth firmware upgrade validation complete.
     * @property Activating - Bluetooth firmware upgrade activating.
     * @property BTUpgradeFinish - Bluetooth firmware upgrade finish.
     * @property MCUUpgrading - MCU Upgrading.
     * @property MCUUpgradeFinish - MCU Upgrade Finish.
     * @property Paused - Upgrade Paused.
     * @property Error - OTA Upgrade Error.
     */
    enum class OTAStatusType {
        /**
         * Entries follow the upgrade sequence in order. Paused and Error come after the sequence
         * and are not steps in it.
         */
        NotStarted,
        OTAReady,
        Downloading,
        DownloadFinished,
        Validated,
        Activating,
        BTUpgradeFinish,
        MCUUpgrading,
        MCUUpgradeFinish,
        Paused,
        Error
    }

    /** Enum to define Play Back Status Type. */
    enum class PlayBackStatusType {
        /**
         * Ordinals and names differ from TAPlayStatus (Playing is 0 here, Pause is 0 there; Stop
         * here, Stopped there), so convert between the two explicitly.
         */
        Playing,
        Pause,
        Stop
    }

    enum class ScanMode {

        LowPower,
        Balanced,
        LowLatency
    }

    /** Enum to define Share me status. */
    enum class ShareMeStatusType {
        /**
         * Disconnected, ConnectedAsMaster and ConnectedAsSlave also appear in TWSStatusType, at
         * ordinals 0, 4 and 5 there instead of 0, 2 and 3, so map them by name.
         */
        Disconnected,
        PairingMode,
        ConnectedAsMaster,
        ConnectedAsSlave
    }

    /** Enum to define Error code of SDK. */
    enum class TAErrorCode {
        /**
         * TAErrorCodeNone, at ordinal 0, means no error.
         */
        TAErrorCodeNone,
        TAErrorCodeGeneric,
        TAErrorNotConnetToSystem
    }

    /** Enumeration of tap mode type. */
    enum class TAPModeType {
        /** Standard tap. */
        Standard,

        /** TP signal. */
        TP_Signal
    }

    /** Enum to define Play Back Status Type. */
    enum class TAPlayStatus {
        Pause,
        Play,
        Stopped,
        Unknown
    }

    /** Enum to define TWS status. */
    enum class TWSStatusType {
        Disconnected,
        TWSReconnecting,
        MasterPairing,
        SlavePairing,
        ConnectedAsMaster,
        ConnectedAsSlave,
        MasterMACAddressPairing
    }
}
