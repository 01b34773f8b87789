// Stand-in for MPAndroidChart's YAxis (library not served): a value axis with an optional fixed
// range; the chart scales the data to it.
package com.github.mikephil.charting.components;

public class YAxis extends ComponentBase {
    private Float axisMinimum;
    private Float axisMaximum;

    /** The fixed minimum, or null to fit the data. */
    public Float getAxisMinimum() {
        return axisMinimum;
    }

    public void setAxisMinimum(float min) {
        axisMinimum = min;
    }

    /** The fixed maximum, or null to fit the data. */
    public Float getAxisMaximum() {
        return axisMaximum;
    }

    public void setAxisMaximum(float max) {
        axisMaximum = max;
    }
}
