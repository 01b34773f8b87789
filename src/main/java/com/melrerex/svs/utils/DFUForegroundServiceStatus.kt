/*
 * Lists outcomes of firmware update steps: success or failure for entering DFU mode, starting the
 * upload and retrying the finish command, plus follow-up states.
 */
package com.melrerex.svs.utils

enum class DFUForegroundServiceStatus {
    ENTER_DFU_MODE_SUCCESSFUL,
    ENTER_DFU_MODE_FAILED,
    START_UPLOAD_SUCCESSFUL,
    START_UPLOAD_FAILED,
    UPLOAD_COMPLETED_NEED_RECEIVE_DFU_SUCCESS,
    RECEIVE_DFU_SUCCESS_NEED_CHECK,
    RETRY_FINISH_UPLOAD_COMMAND_SUCCESSFUL,
    RETRY_FINISH_UPLOAD_COMMAND_FAILED,
    UPLOADING_RAW_DATA_FAILED
}
