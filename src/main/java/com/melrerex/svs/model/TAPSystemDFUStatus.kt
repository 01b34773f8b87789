/*
 * Mirrors one DFU state into three boolean flags on the shared app constants, where other code can
 * read the current state. Every branch writes all three flags, so the three DFU states each leave
 * exactly one flag set and NOT_IN_DFU leaves none. No flag ever keeps a value from an earlier
 * call.
 */
package com.melrerex.svs.model

import app.common.AppConstants as GlobalConfig

enum class TAPSystemDFUStatus {
    STM_OR_GDV1_DFU,
    STM2_DFU_RECONNECTED,
    STM2_DFU_NEW_CONNECTION,
    NOT_IN_DFU;

    /**
     * Call this after each state change, because the flags hold only the state that was last
     * synced.
     */
    fun syncToConfig() {
        when (this) {
            STM_OR_GDV1_DFU -> {

                GlobalConfig.isStmOrGdv1Dfu = true
                GlobalConfig.isStm2DfuReconnected = false
                GlobalConfig.isStm2DfuNewConnection = false
            }
            STM2_DFU_RECONNECTED -> {
                GlobalConfig.isStmOrGdv1Dfu = false
                GlobalConfig.isStm2DfuReconnected = true
                GlobalConfig.isStm2DfuNewConnection = false
            }
            STM2_DFU_NEW_CONNECTION -> {
                GlobalConfig.isStmOrGdv1Dfu = false
                GlobalConfig.isStm2DfuReconnected = false
                GlobalConfig.isStm2DfuNewConnection = true
            }
            NOT_IN_DFU -> {
                GlobalConfig.isStmOrGdv1Dfu = false
                GlobalConfig.isStm2DfuReconnected = false
                GlobalConfig.isStm2DfuNewConnection = false
            }
        }
    } // end fun syncToConfig
} // end enum class TAPSystemDFUStatus
