/*
 * Pairs curve names with raw resource ids from one fixed table and returns the result as
 * DorreLinCurve values. Each lookup scans the table by one key and returns a curve with both keys
 * and the caller's autoLoad flag. When nothing matches, it returns an empty curve whose resId and
 * fileName are null and whose autoLoad is false.
 */
package dorrelin

import com.melrerex.svs.R
import com.melrerex.svs.model.dorrelin.DorreLinCurveType

/**
 * The lookup functions below set resId and fileName together or leave both null, so a null on
 * either one marks a miss.
 */
data class DorreLinCurve(val resId: Int?, val fileName: String?, val autoLoad: Boolean) {
    companion object {
        // Known curve files: file name, raw resource id and curve type
        private val curves = lazy {
            // The list is built once, on the first read of curveList. The lookups here ignore each
            // entry's third value, the curve type.
            listOf(
                Triple("svs_usbc_cal_curve_251113.txt", R.raw.svs_usbc_cal_curve_251113, DorreLinCurveType.CALIBRATION),
                Triple("ported_standard_limit_curve.txt", R.raw.ported_standard_limit_curve, DorreLinCurveType.LIMIT),
                Triple("ported_extended_limit_curve.txt", R.raw.ported_extended_limit_curve, DorreLinCurveType.LIMIT),
                Triple("sealed_limit_curve.txt", R.raw.sealed_limit_curve, DorreLinCurveType.LIMIT),
                Triple("micro_limit_curve.txt", R.raw.micro_limit_curve, DorreLinCurveType.LIMIT),
                Triple("sb17_nfref_260417.txt", R.raw.sb17_nfref_260417, DorreLinCurveType.NF_REF),
                Triple("pb17_standard_nfref_260417.txt", R.raw.pb17_standard_nfref_260417, DorreLinCurveType.NF_REF),
                Triple("pb17_extended_nfref_260305.txt", R.raw.pb17_extended_nfref_260305, DorreLinCurveType.NF_REF),
                Triple("pb17_sealed_nfref_260305.txt", R.raw.pb17_sealed_nfref_260305, DorreLinCurveType.NF_REF),
                Triple("sb5000_nfref_260305.txt", R.raw.sb5000_nfref_260305, DorreLinCurveType.NF_REF),
                Triple("pb5000_standard_nfref_260305.txt", R.raw.pb5000_standard_nfref_260305, DorreLinCurveType.NF_REF),
                Triple("pb5000_extended_nfref_260305.txt", R.raw.pb5000_extended_nfref_260305, DorreLinCurveType.NF_REF),
                Triple("pb5000_sealed_nfref_260305.txt", R.raw.pb5000_sealed_nfref_260305, DorreLinCurveType.NF_REF),
                Triple("sb3000_rev_nfref_260305.txt", R.raw.sb3000_rev_nfref_260305, DorreLinCurveType.NF_REF),
                Triple("pb3000_rev_standard_nfref_260305.txt", R.raw.pb3000_rev_standard_nfref_260305, DorreLinCurveType.NF_REF),
                Triple("pb3000_rev_sealed_nfref_260305.txt", R.raw.pb3000_rev_sealed_nfref_260305, DorreLinCurveType.NF_REF),
                Triple("svs3kmicro_rev_nfref_260513.txt", R.raw.svs3kmicro_rev_nfref_260513, DorreLinCurveType.NF_REF)
            )
        }

        val curveList get() = curves.value

        fun findByResId(resId: Int, autoLoad: Boolean): DorreLinCurve {
            // This is a linear scan, and the first entry whose id matches wins.
            val fileName = curveList.firstOrNull { it.second == resId }?.first
            // On a miss the caller's autoLoad is dropped, so an unknown id passed with autoLoad
            // true still yields DorreLinCurve(null, null, false).
            return if (fileName != null)
                DorreLinCurve(resId, fileName, autoLoad) else DorreLinCurve(null, null, false)
        }

        fun findByFileName(fileName: String, autoLoad: Boolean): DorreLinCurve {
            // The name must match exactly and with the same case, so "Sealed_limit_curve.txt"
            // finds nothing.
            val resId: Int? = curveList.firstOrNull { it.first == fileName }?.second
            return if (resId != null)
                DorreLinCurve(resId, fileName, autoLoad) else DorreLinCurve(null, null, false)
        }
    }
}
