package app.res

import app.R

/** The string resources that make up a recording's file name and folder. */
object StringRes {
    val monoFileName = R.string.record_mono
    val stereoFileName = R.string.record_stereo
    val nearFieldFileName = R.string.record_near_field
    val farFieldFileName = R.string.record_far_field
    val wavFileType = R.string.record_wav_type
    val folderName = R.string.record_folder
}
