/*
 * Draws the magnitude response of each enabled filter band on a SurfaceView from a dedicated
 * render thread. surfaceCreated fixes the plot origin and starts the thread. requestRedraw only
 * sets a volatile flag, and run polls that flag every 10 ms, locks the canvas and repaints the
 * whole plot. surfaceDestroyed sets finished and joins the thread, so both flags are shared
 * between the callback thread and the render thread, which also iterates bands.
 */
package com.melrerex.svs.views.peq;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

import plot.FilterBand;

public class PEQPlotView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

    private volatile boolean redrawRequested;
    private volatile boolean finished;

    private SurfaceHolder holder;
    private Thread renderThread;

    List<FilterBand> bands = new ArrayList<>();

    PointF origin = new PointF();

    public PEQPlotView(Context context, AttributeSet attrs) {
        super(context, attrs);

        holder = getHolder();
        holder.addCallback(this);
        Log.d("PEQPlotView", "PEQPlotView Constructor");
    }

    public void addBand(FilterBand band) {
        bands.add(band);
    }

    protected float toScreenX(float val) {
        return origin.x + val;
    }

    protected float toScreenY(float val) {

        return origin.y - val;
    }

    /**
     * Six dB take up 30% of the view height. At a height of 1000 px that is 300 / 6 = 50 px per
     * dB, so +3 dB sits 150 px above the origin.
     */
    protected float dbToPixels(double db) {
        float span = 6;
        float usableHeight = getHeight() * 0.3f;
        float pixelsPerDb = usableHeight / span;
        return (float) (pixelsPerDb * db);
    }

    protected void drawCurve(Canvas canvas, FilterBand band) {
        int totalWidth = getWidth() - (int) origin.x;
        // The curve is sampled from a copy, so setter calls on the band's own filter during the
        // sweep cannot alter this curve midway.
        BiquadFilter curve = band.getFilter().clone();
        double log_max = Math.log10(200);
        double log_min = Math.log10(11);
        double value = log_max - log_min;
        double log_offset = Math.log10(11);
        Log.e("Dana", "width==>" + "originx=" + totalWidth);
        float lastx = 0;
        float lasty = 0;
        float x = 0;
        // x runs over pixels, frequency is spread logarithmically between 11 Hz and 200 Hz
        for (int i = 0; i < totalWidth; i =i+1) {
            // Pixel i maps to 10^(log10 11 + i·log10(200/11)/totalWidth). For example, i = 0 gives
            // 11 Hz and i = totalWidth/2 gives about 47 Hz; 200 Hz itself is never reached because
            // i stops one short.
            double freq = Math.pow(10.0, i * value / totalWidth + log_offset);
            double db = curve.getMagnitudeDb(freq);
            Log.e("Dana", "drawCurve==>" + "freq=" + freq + "db==" + db);
            x = i;
            float y = dbToPixels(db);

            // Segments join consecutive samples, so the first sample only seeds lastx and lasty;
            // the band itself serves as the Paint.
            if (i != 0) {
                canvas.drawLine(toScreenX(lastx), toScreenY(lasty), toScreenX(x), toScreenY(y), band);
            }

            lastx = x;
            lasty = y;
        }
    }

    protected void drawContent(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        Log.e("Dana", "width==>" + getWidth() + " height==>" + getHeight() + " origin.x==>" + origin.x + " origin.y==>" + origin.y);

        for (FilterBand band : bands) {
            if (!band.isEnabled()) continue;
            // Zero gain draws a flat 0 dB line, and a Q of zero would divide by zero when alpha is
            // computed, so both cases are skipped.
            if (band.getFilter().getGain() == 0 || band.getFilter().getQ() == 0) continue;

            drawCurve(canvas, band);
        }
    }

    public void requestRedraw() {
        redrawRequested = true;
    }

    @Override
    public void run() {
        while (!finished) {
            try {
                // The 10 ms pause happens while the lock is held. Any exception is printed and the
                // loop carries on until finished is set.
                synchronized (holder) {
                    if (redrawRequested) {
                        redrawRequested = false;

                        Canvas canvas = holder.lockCanvas();
                        drawContent(canvas);
                        holder.unlockCanvasAndPost(canvas);
                    }

                    Thread.sleep(10);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d("PEQPlotView", "surfaceChanged");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("PEQPlotView", "surfaceCreated");

        // The origin sits 2/26 of the width from the left edge and at 39% of the height. Because
        // toScreenY subtracts, positive dB are drawn above it.
        origin.x = getWidth() * (float) 2 / 26;
        origin.y = getHeight() * 0.39f;

        finished = false;
        redrawRequested = true;

        renderThread = new Thread(this);
        renderThread.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("PEQPlotView", "surfaceDestroyed");
        // Raises the flag. The render thread stops after its current pass and is joined here.
        finished = true;
        if (renderThread != null) {
            try {
                renderThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

}
