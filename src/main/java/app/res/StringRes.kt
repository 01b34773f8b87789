package app.res

import app.R

/** The string resources that make up a recording's file name and folder. */
object StringRes {
    val monoFileName = R.string.mono_file_name
    val stereoFileName = R.string.stereo_file_name
    val nearFieldFileName = R.string.near_field_file_name
    val farFieldFileName = R.string.far_field_file_name
    val wavFileType = R.string.wav_file_type
    val folderName = R.string.folder_name
}
