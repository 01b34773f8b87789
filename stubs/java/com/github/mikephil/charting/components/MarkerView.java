// Stand-in for MPAndroidChart's MarkerView (library not served): a view inflated from a layout
// that the chart draws at the touched entry.
package com.github.mikephil.charting.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

public class MarkerView extends RelativeLayout {
    private final int layoutResource;

    public MarkerView(Context context, int layoutResource) {
        super(context);
        this.layoutResource = layoutResource;
    }

    /** Called with the touched entry before drawing: inflates the layout if nothing filled the
     * view yet, then measures and lays it out at its wrapped size. */
    public void refreshContent(Entry entry, Highlight highlight) {
        if (getChildCount() == 0) LayoutInflater.from(getContext()).inflate(layoutResource, this, true);
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        measure(unspecified, unspecified);
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    /** Offset from the entry's pixel position to the marker's top left: centred above it. */
    public MPPointF getOffsetForDrawingAtPoint(float posX, float posY) {
        return new MPPointF(-getWidth() / 2f, -getHeight());
    }
}
