/*
 * Names two sweep kinds, LINEAR and LOG, carrying no extra values.
 */
package com.evdatix.roomfixprosdk.model

enum class SweepType {
    LINEAR,
    LOG
}
