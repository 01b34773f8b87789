package app.audio3

/**
 * First byte of a DFU base-address frame: the action the device's OTA service takes.
 */
enum class FrameCommand(val code: Byte) {
    USER_APP_UPLOAD(0x02),
    UPLOAD_FINISH(0x07),
}
