package app.curve;

import java.util.function.ToDoubleFunction;

import app.audio.CurvePoint;

/** The sort key of a curve point, its frequency (used with Comparator.comparingDouble). */
public class FrequencyComparator implements ToDoubleFunction<CurvePoint> {
    @Override
    public double applyAsDouble(CurvePoint point) {
        return point.getFreq();
    }
}
