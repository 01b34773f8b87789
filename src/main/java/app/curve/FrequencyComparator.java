package app.curve;

import java.util.function.ToDoubleFunction;

import app.audio.CurvePoint;

/**
 * Sort key of a curve point: its frequency.
 */
public class FrequencyComparator implements ToDoubleFunction<CurvePoint> {
    @Override
    public double applyAsDouble(CurvePoint point) {
        return point.getFreq();
    }
}
