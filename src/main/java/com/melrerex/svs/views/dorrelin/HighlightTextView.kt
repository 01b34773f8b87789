/*
 * A text view that restyles ranges of its own text. The whole text gets the Light font, and each
 * start/end pair read from the attributes gets the chosen font, an optional underline and a color.
 * The attributes are read once in init, and applyHighlights runs right after, so the spans apply
 * to the text present at construction. That text is then replaced by the styled SpannableString.
 */
package com.melrerex.svs.views.dorrelin

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.melrerex.svs.R
import com.melrerex.svs.StyleableIds
import spans.TypefaceSpan

class HighlightTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    /**
     * These defaults apply when there are no attrs or an attribute is missing: White color, "bold"
     * style, no ranges and no underline.
     */
    private var highlightColor: Int = ContextCompat.getColor(context, R.color.White)
    private var fontStyle: String = "bold"
    private var highlightRanges: List<Int> = listOf()
    private var underlined: Boolean = false

    init {
        attrs?.let {
            // The attributes are read by index: 0 is the color, 1 the ranges, 2 the font style and
            // 3 the underline flag.
            val typedArray: TypedArray = context.obtainStyledAttributes(attrs, StyleableIds.HighlightTextView)
            highlightColor = typedArray.getColor(0, highlightColor)
            typedArray.getString(2)?.let {
                fontStyle = it
            }
            underlined = typedArray.getBoolean(3, underlined)
            typedArray.getString(1)?.let { rangeString ->
                // Comma-separated start/end offsets
                highlightRanges = rangeString.split(",").map { it.toInt() }
            }
            typedArray.recycle()
        }
        applyHighlights()
    }

    private fun applyHighlights() {
        val spannable = SpannableString(text)

        // Apply default Light font to the entire text
        val lightTypeface = Typeface.createFromAsset(context.assets, FontType.Light.font)
        spannable.setSpan(
            TypefaceSpan(lightTypeface),
            0,
            text.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        // Highlight each complete start/end pair
        highlightRanges.chunked(2).forEach { range ->
            if (range.size == 2) {
                // An odd trailing offset forms a one-element chunk, which the size check skips.
                // With "0,5,7", only 0..5 is styled.
                val start = range[0]
                val end = range[1]
                // A pair with a negative start is skipped entirely.
                if (start >= 0) {
                    // Apply the custom font style
                    val customTypeface = Typeface.createFromAsset(context.assets, fontPathFor(fontStyle))
                    // The font asset is loaded again for each pair, and an unknown style name
                    // falls back to Light.
                    spannable.setSpan(
                        TypefaceSpan(customTypeface),
                        start,
                        end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )

                    // Apply underline if needed
                    if (underlined) {
                        spannable.setSpan(
                            UnderlineSpan(),
                            start,
                            end,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }

                    // Apply the color to the span
                    spannable.setSpan(
                        ForegroundColorSpan(highlightColor),
                        start,
                        end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }
        }
        // The plain text is replaced with the spanned copy. Text set later does not get these
        // spans.
        setText(spannable)
    }

    /**
     * An unknown style name resolves to the Light font path through fromShortName's fallback.
     */
    private fun fontPathFor(type: String): String {
        return FontType.fromShortName(type).font
    }
}
