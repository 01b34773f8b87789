package com.melrerex.svs.views

import app.audio.PeqConfig
import app.common.AppConstants
import kotlin.math.roundToInt

abstract class PeqConverter {
    companion object {
        /**
         * Each value is scaled by 10 and rounded, e.g. 1.25 becomes 13. Bands 0–7 fill the
         * left list and bands 8–15 the right, four ints each. Left also gets the preamp appended,
         * so it has 33 entries and right has 32. Bands past the sixteenth are dropped.
         */
        fun buildEqLists(peqList: List<PeqConfig>, preampGainDb: Float): Pair<List<Int>, List<Int>> {
            val leftList = mutableListOf<Int>()
            val rightList = mutableListOf<Int>()

            for (i in 0 until 8) {
                if (i + 1 <= peqList.size) {
                    val peq = peqList[i].param
                    // The leading value is 10 for a filled band and 0 for an empty one.
                    leftList.add(10)
                    leftList.add((peq.freq * 10f).roundToInt())
                    leftList.add((peq.boost * 10f).roundToInt())
                    leftList.add((peq.q * 10f).roundToInt())
                } else {
                    // Empty bands use the applyPeqBands defaults scaled by 10: freq 50 becomes
                    // 500 and q 1 becomes 10.
                    leftList.add(0)
                    leftList.add(500)
                    leftList.add(0)
                    leftList.add(10)
                }
            }

            leftList.add((preampGainDb * 10f).roundToInt())

            for (i in 8 until 16) {
                if (i + 1 <= peqList.size) {
                    val peq = peqList[i]
                    rightList.add(10)
                    rightList.add((peq.param.freq * 10f).roundToInt())
                    rightList.add((peq.param.boost * 10f).roundToInt())
                    rightList.add((peq.param.q * 10f).roundToInt())
                } else {
                    rightList.add(0)
                    rightList.add(500)
                    rightList.add(0)
                    rightList.add(10)
                }
            }

            return Pair(leftList, rightList)
        }

        fun applyPeqBands(peqList: List<PeqConfig>) {
            // All 16 slots are rewritten, so a shorter list clears bands left over from an earlier
            // call.
            for (i in 0 until 16) {
                AppConstants.bandOn[i] = i + 1 <= peqList.size

                if (AppConstants.bandOn[i]) {
                    val param = peqList[i].param
                    AppConstants.bandFreq[i] = param.freq
                    AppConstants.bandBoost[i] = param.boost
                    AppConstants.bandQFactor[i] = param.q
                } else {
                    AppConstants.bandFreq[i] = 50f
                    AppConstants.bandBoost[i] = 0f
                    AppConstants.bandQFactor[i] = 1f
                }
            }
        }
    }
}
