/*
 * Lists five PEQ choices: two bass, two treble and one custom.
 */
package com.evdatix.roomfixprosdk.model

enum class PEQOption {
    BASS_1,
    BASS_2,
    TREBLE_1,
    TREBLE_2,
    CUSTOM
}
