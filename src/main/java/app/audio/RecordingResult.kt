/*
 * Reports whether a recording succeeded and, optionally, the file path it produced.
 */
package app.audio

data class RecordingResult(
    var isSuccess: Boolean,
    var filePath: String? = null,
)
