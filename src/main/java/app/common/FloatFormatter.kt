/*
 * Renders a float with at most two decimals, e.g. 2.50 becomes "2.5".
 */
package app.common

import java.text.DecimalFormat

object FloatFormatter {
  fun formatFloat(f: Float): String {
    val pattern = "0.##"
    val decimalFormat = DecimalFormat(pattern)
    return decimalFormat.format(f)
  }
}
