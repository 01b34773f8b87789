package app.audio

import app.audio2.SweepToneRecorder

/**
 * Add base path to file name
 */
fun withBasePath(nameList: ArrayList<String>): ArrayList<String> {
    // Keeps the order and count of nameList; an empty list gives an empty result.
    val result = ArrayList<String>()
    nameList.forEach { name ->
        result.add("${SweepToneRecorder.outputDirectory}/$name")
    }
    return result
}
