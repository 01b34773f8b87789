// Stand-in for MPAndroidChart's Description (library not served): the chart's description
// component, which the stand-in chart draws no text for.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
