/*
 * Builds 4-byte firmware upload frames, each a command code followed by a 24-bit value.
 * validateOffset checks that an offset fits in 24 bits.
 */
package app.audio3

abstract  class FrameBuilder {
  companion object {
    private fun normalize(value: Int): Int = value

    /**
     * 构建上传结束帧
     * @param value 写入帧内的数值（取低 24 位）
     * @return 4 字节帧数据，首字节为命令码
     */
    fun buildFinishFrame(value: Int) = buildFrame(value, FrameCommand.UPLOAD_FINISH)

    // 构建用户程序上传帧
    fun buildUserAppFrame(value: Int) = buildFrame(value, FrameCommand.USER_APP_UPLOAD)

    // 首字节为命令码，后三字节为 value 的低 24 位（大端）
    private fun buildFrame(value: Int, command: FrameCommand): ByteArray {
      return ByteArray(4).apply {
        this[0] = command.code

        // Example: 0x123456 uses shifts 16, 8 and 0, giving bytes 0x12, 0x34 and 0x56, and bits
        // above the low 24 are dropped.
        for (i in 1..3) {
          val shift = (3 - i) * 8
          this[i] = value.ushr(shift).toUByte().toByte()
        }
      }
    }

    fun validateOffset(value: Int): Int {
      // Negatives and anything above 0xFFFFFF raise IllegalArgumentException.
      require(value in 0..0xFFFFFF) {
        "Offset must be 24-bit value (0-16777215)"
      }
      return normalize(value)
    }
  }
}
