package com.melrerex.svs.views.peq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import plot.FilterBand;

@RunWith(RobolectricTestRunner.class)
public class PEQPlotViewTest {

    @Test
    public void peakingFilterBoostsItsCentreAndLeavesFarFrequencies() {
        BiquadFilter boost = new BiquadFilter(48000, 100, 6, 2);
        assertEquals(6.0, boost.getMagnitudeDb(100), 0.1);
        assertEquals(0.0, boost.getMagnitudeDb(5000), 0.1);
        BiquadFilter cut = new BiquadFilter(48000, 50, -9, 1);
        assertEquals(-9.0, cut.getMagnitudeDb(50), 0.1);
        assertTrue(cut.getMagnitudeDb(25) > -9 && cut.getMagnitudeDb(25) < 0);
    }

    /** Only enabled bands with a gain draw their curve; the curve sits above the origin for a boost. */
    @Test
    public void drawsOnlyEnabledBandsWithGain() {
        PEQPlotView view = new PEQPlotView(RuntimeEnvironment.getApplication(), null);
        view.layout(0, 0, 260, 200);
        view.origin.set(20, 78);
        FilterBand off = new FilterBand();
        off.getFilter().setFrequency(30);
        FilterBand flat = new FilterBand();
        flat.setActive(true);
        flat.getFilter().setGain(0);
        FilterBand on = new FilterBand();
        on.setActive(true);
        on.getFilter().setFrequency(50);
        view.addBand(off);
        view.addBand(flat);
        view.addBand(on);

        List<Paint> painted = new ArrayList<>();
        float[] top = {Float.MAX_VALUE, -Float.MAX_VALUE};
        view.drawContent(new Canvas() {
            @Override
            public void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
                painted.add(paint);
                top[0] = Math.min(top[0], Math.min(y0, y1));
                top[1] = Math.max(top[1], Math.max(y0, y1));
            }
        });

        assertEquals(239, painted.size());
        for (Paint p : painted) assertSame(on, p);
        // +4 dB at 10 px per dB (6 dB per 30% of a 200 px view): the peak is 40 px above the origin at y 78,
        // the ends at 11 and 200 Hz still 0.2 dB up
        assertEquals(78 - 40, top[0], 1);
        assertEquals(78 - 2, top[1], 1);
    }
}
