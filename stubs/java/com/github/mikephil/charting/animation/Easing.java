// Stand-in for MPAndroidChart's Easing (library not served): the easing curve a chart animation
// follows.
package com.github.mikephil.charting.animation;

import android.animation.TimeInterpolator;

public final class Easing {
    public interface EasingFunction extends TimeInterpolator {
    }

    /** Accelerates over the first half, decelerates over the second. */
    public static final EasingFunction EaseInOutQuad = t -> t < 0.5f ? 2 * t * t : 1 - 2 * (1 - t) * (1 - t);

    private Easing() {
    }
}
