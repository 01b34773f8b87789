/*
 * Names the stages of the command-sending sequence, from standby through near-field and far-field
 * measurement and volume checks to writing back room EQ and user-setting data, and ties each stage
 * to a text name so a stage can be turned into its string and looked up from it again.
 */
package com.melrerex.svs.views

/**
 * 指令发送状态
 * @param commandSetName 指令集名称
 */
enum class CommandSendState(val commandSetName: String) {
    //  待机发送指令
    COMMAND_SENDING_STANDBY("standby sending commands"),
    //  近场测量前设置
    BEFOPRE_NEARFIELDMEASUREMENT_SETTING("before near field measurement setting"),
    //  近场测量后，调节音量
    VOL_CHECK_AFTER_NEARFIELDMEASUREMENT("vol check after near field measurement"),
    //  近场测量并调节完音量后，进行远场测量
    FARFIELD_MEASUREMENT_AFTER_NEARFIELDMEASUREMENT_AND_VOL_CHECK("far field measurement after near field measurement and vol check"),
    //  远场测量前设置
    BEFOPRE_FARFIELDMEASUREMENT_SETTING("before far field measurement setting"),
    //  远场测量设置后，调节音量
    VOL_CHECK_AFTER_FARFIELDMEASUREMENT_SETTING("vol check after far field measurement setting"),
    //  远场测量设置并调节完音量后，进行远场测量
    FARFIELD_MEASUREMENT_AFTER_FARFIELDMEASUREMENT_SETTING_AND_VOL_CHECK("far field measurement after far field measurement setting and vol check"),
    //  测量完成后，设置房间声学数据集指令
    FINISH_MEASUREMENT_SET_ROOMEQ_DATA_LIST("finish measurement set roomeq data list"),
    //  测量完成后，设置用户设置数据指令
    FINISH_MEASUREMENT_SET_USER_SETTING_DATA_LIST("finish measurement set user setting data list");

    companion object {
        /**
         * Linear scan over all constants comparing the exact text; returns null when nothing
         * matches, for example when the casing or spacing differs, as in "Standby sending
         * commands".
         */
        fun findByCommandSetName(name: String): CommandSendState? {
            return values().find { it.commandSetName == name }
        }
        fun commandSetNameOf(state: CommandSendState): String {
            return state.commandSetName
        }
    }
}
