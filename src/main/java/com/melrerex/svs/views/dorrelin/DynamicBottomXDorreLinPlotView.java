/*
 * Plots the first curve of each of two lists on a SurfaceView, with a log frequency axis from 10
 * to 300 Hz and a linear level axis from -maxLevel to +maxLevel dB. surfaceCreated fixes the
 * origin 60 px in from the left and bottom and starts a render thread. That thread polls
 * redrawRequested every 10 ms and, when it is set, locks the canvas and runs drawContent, which
 * draws the axes and then segments between frequency-sorted points. refresh resizes the view and
 * raises the flag, while surfaceDestroyed and release stop the loop.
 */
package com.melrerex.svs.views.dorrelin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import app.audio.CurvePoint;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import app.common.MeasureCurve;

import app.curve.FrequencyComparator;

public class DynamicBottomXDorreLinPlotView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    private SurfaceHolder holder;
    private Thread renderThread;
    // 相关参数
    PointF origin;               // 原点
    private float maxLevel = 24;
    private int stepLevel = 6;
    /**
     * Raw lists: drawContent draws only element 0 of each and casts it to MeasureCurve.
     */
    List calCurves = new ArrayList<>();
    List corCurves = new ArrayList<>();
    private int ffCalColor = Color.GRAY;
    private int ffCorColor = Color.GRAY;

    /**
     * Both flags are volatile because UI-thread callbacks write them and the render thread reads
     * them in run.
     */
    private volatile boolean stopRequested;
    private volatile boolean redrawRequested;

    public DynamicBottomXDorreLinPlotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        origin = new PointF();
        holder = getHolder();
        holder.addCallback(this);
        Log.d("DynamicBottomXDorreLinPlotView", "DynamicBottomXDorreLinPlotView Constructor");
    }

    /**
     * Keeps the caller's list itself. Nothing is redrawn until refresh raises redrawRequested.
     */
    public void setCalCurves(ArrayList calCurves) {
        this.calCurves = calCurves;
    }

    public void setCorCurves(ArrayList corCurves) {
        this.corCurves = corCurves;
    }

    protected float offsetY(float v) {
        return v + 10;
    }

    protected float toXPixel(float x) {
        return origin.x + x;
    }

    public float freqToX(double freq, double mFreqRangeLogLow, int xRangeReal, double mFreqRangeLogDetail) {
        // Example with xRangeReal 1000 and a span of log10(300) - 1 ≈ 1.477: 10 Hz gives 0, 100 Hz
        // gives 1 × 1000 / 1.477 ≈ 677 and 300 Hz gives 1000.
        return (float) ((((Math.log10(freq) - mFreqRangeLogLow) * xRangeReal) / mFreqRangeLogDetail));
    }

    protected float levelToY(double level) {    // 将Level转换为Y坐标
        // Level 0 sits at half of origin.y - 10. +maxLevel maps to 0 and -maxLevel to origin.y -
        // 10, and offsetY then adds 10, so levels fill the y axis from 10 to origin.y. With
        // origin.y 540 and maxLevel 24, level 12 gives 265 - 132.5 = 132.5, which is drawn at
        // 142.5.
        float y = (origin.y - 10) / 2;
        y -= level * (y / maxLevel);
        return y;
    }

    public void setFfCalColor(int ffCalColor) {
        this.ffCalColor = ffCalColor;
    }

    public void setFfCorColor(int ffCorColor) {
        this.ffCorColor = ffCorColor;
    }

    public void setSTEP_LEVEL(int STEP_LEVEL) {
        this.stepLevel = STEP_LEVEL;
    }

    public int getSTEP_LEVEL() {
        return stepLevel;
    }

    public void release() {
        // The flag ends the run loop and join waits out any draw in progress. Only after that are
        // the callback and the view removed, so no canvas is locked once the view leaves its
        // parent.
        stopRequested = true;
        if (renderThread != null) {
            try {
                renderThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            renderThread = null;
        }
        holder.removeCallback(this);
        if(getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        Log.d("DynamicBottomXDorreLinPlotView", "DynamicBottomXDorreLinPlotView destroyed");
    }

    //绘制坐标轴、坐标
    protected void drawAxes(Canvas canvas) {
        Log.d("DynamicBottomXDorreLinPlotView", "drawAxes");
        Paint axesPaint = new Paint();
        axesPaint.setColor(Color.parseColor("#808080"));
        axesPaint.setStrokeWidth(3);
        axesPaint.setStyle(Paint.Style.STROKE);
        axesPaint.setAntiAlias(true);

        Paint circlePaint = new Paint();
        circlePaint.setColor(Color.YELLOW);
        circlePaint.setStyle(Paint.Style.FILL);

        Paint indexPaint = new Paint();
        indexPaint.setColor(Color.parseColor("#808080"));
        indexPaint.setStrokeWidth(3);
        indexPaint.setStyle(Paint.Style.STROKE);
        indexPaint.setAntiAlias(true);

        Paint textPaint = new Paint();
        textPaint.setColor(Color.parseColor("#808080"));
        textPaint.setTextSize(25);
        textPaint.setAntiAlias(true);

        // 横坐标
        canvas.drawLine(origin.x, origin.y, getWidth(), origin.y, axesPaint);
        // 纵坐标
        canvas.drawLine(origin.x, origin.y, origin.x, 10, axesPaint);

        int xRangeReal = getWidth() - (int) origin.x;
        final double mFreqRangeLogDetail = Math.log10(300) - Math.log10(10);//mFreqRangeLog高 - mFreqRangeLog低
        final double mFreqRangeLogLow = Math.log10(10);

        //x轴刻度
        double[] arrFreqPrimary = new double[]{10, 20, 30, 40, 50, 60, 70, 80, 90, 100};
        // Tick marks rise 20 px above the axis for 10 to 100 Hz only, while the labels below reach
        // 300 Hz.
        for (double Freq : arrFreqPrimary) {
            float currentX = toXPixel(freqToX(Freq, mFreqRangeLogLow, xRangeReal, mFreqRangeLogDetail));
            canvas.drawLine(currentX, origin.y - 20, currentX, origin.y, indexPaint);
        }

        //X轴坐标数序
        double[] arrFreq = new double[]{10, 20, 50, 100, 300};
        for (double Freq : arrFreq) {
            float extraOffset = 0;
            float currentX = toXPixel(freqToX(Freq, mFreqRangeLogLow, xRangeReal, mFreqRangeLogDetail));
            if (Freq == 10) {
                // Shifting the 10 Hz label 30 px right puts it at origin.x + 10, clear of the y
                // axis.
                extraOffset = 30;
            }
            //画文字
            if (Freq == 300) {
                // 300 Hz is the right edge, so its number is pulled left by half its width plus 10
                // px. The Freq(Hz) caption is placed left of that x by its measured width, just
                // above the axis.
                extraOffset = -textPaint.measureText(String.valueOf((int) Freq)) / 2 - 10;
                float extraOffset2 = -textPaint.measureText("Freq(Hz)");
                textPaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/RobotoCondensed-Light.ttf"));
                canvas.drawText("Freq(Hz)", currentX + extraOffset2, origin.y - 20, textPaint);
            }
            // One textPaint is shared, so its typeface is switched to bold before each number and
            // to light before each caption.
            textPaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/RobotoCondensed-Bold.ttf"));
            canvas.drawText(String.valueOf((int) Freq), currentX - 20 + extraOffset, origin.y + 30, textPaint);
        }

        //Y轴坐标数序
        for (int level = -(int) maxLevel; level <= (int) maxLevel; level += stepLevel) {
            float currentY = offsetY(levelToY(level));
            String levelText = String.valueOf(level);
            Rect bounds = new Rect();
            textPaint.getTextBounds(levelText, 0, levelText.length(), bounds);
            float textHeight = bounds.height();
            if (level == maxLevel) {
                textPaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/RobotoCondensed-Light.ttf"));
                canvas.drawText("Level(dB)", origin.x + 20, currentY + textHeight, textPaint);
            }
            //画文字
            float extraOffset2 = -textPaint.measureText(levelText);
            textPaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/RobotoCondensed-Bold.ttf"));
            // Numbers are right-aligned 20 px left of the y axis and centered vertically on their
            // level by half the text height.
            canvas.drawText(levelText, origin.x + extraOffset2 - 20, currentY + textHeight / 2, textPaint);
        }
    }

    protected void drawCurveSegment(Canvas canvas, CurvePoint start, CurvePoint end, int color) {
        Log.e("Jordan", "curvePoint==>" + "freq=" + end.getFreq() + " value==" + end.getValue());
        Log.e("Jordan", "drawCurve Time Start: " + System.currentTimeMillis());
        int xRangeReal = getWidth() - (int) origin.x;
        final double mFreqRangeLogDetail = Math.log10(300) - Math.log10(10);//mFreqRangeLog高 - mFreqRangeLog低
        final double mFreqRangeLogLow = Math.log10(10);
        double maxFreqrange = maxLevel;
        double minFreqrange = -maxLevel;
        float currentX1 = toXPixel(freqToX(end.getFreq(), mFreqRangeLogLow, xRangeReal, mFreqRangeLogDetail));
        // Levels are clamped to ±maxLevel when converted. The line is drawn only if both raw
        // values lie inside that range, so a segment touching an out-of-range point is left out.
        float currentY1 = end.getValue() > maxFreqrange ? levelToY(maxFreqrange) : end.getValue() < minFreqrange ? levelToY(minFreqrange) : levelToY(end.getValue());
        float currentX2 = toXPixel(freqToX(start.getFreq(), mFreqRangeLogLow, xRangeReal, mFreqRangeLogDetail));
        float currentY2 = start.getValue() > maxFreqrange ? levelToY(maxFreqrange) : start.getValue() < minFreqrange ? levelToY(minFreqrange) : levelToY(start.getValue());
        Paint calCurve = new Paint();
        calCurve.setColor(color);
        calCurve.setStrokeWidth(3);
        calCurve.setStyle(Paint.Style.STROKE);
        calCurve.setAntiAlias(true);
        if (end.getValue() > maxFreqrange || end.getValue() < minFreqrange || start.getValue() > maxFreqrange || start.getValue() < minFreqrange) {
        } else {
            canvas.drawLine(currentX2, offsetY(currentY2), currentX1, offsetY(currentY1), calCurve);
        }
    }

    protected void drawContent(Canvas canvas) {
        canvas.drawColor(Color.BLACK);//设置背景色
        drawAxes(canvas);

        //ff Cal Curve
        int CalCurvePoint = calCurves.size();
        if (CalCurvePoint > 0) {
            MeasureCurve calCurve;
            calCurve = (MeasureCurve) calCurves.get(0);
            // Sorting a new ArrayList leaves the list returned by getCurve unchanged. Consecutive
            // points in ascending frequency become segments.
            List<CurvePoint> corPoint0 = new ArrayList<>(calCurve.getCurve());
            corPoint0.sort(Comparator.comparingDouble(new FrequencyComparator()));
            for (int i = 0; i < corPoint0.size(); i++) {
                if (i == 0) {
                    // The first point is passed as both ends, giving a zero-length segment; real
                    // segments start at i = 1.
                    drawCurveSegment(canvas, corPoint0.get(i), corPoint0.get(i), ffCalColor);
                } else {
                    drawCurveSegment(canvas, corPoint0.get(i - 1), corPoint0.get(i), ffCalColor);
                }
            }
        }

        //ff Cor Curve
        if (corCurves.size() > 0) {
            MeasureCurve calCurve;
            calCurve = (MeasureCurve) corCurves.get(0);
            List<CurvePoint> corPoint1 = new ArrayList<>(calCurve.getCurve());
            corPoint1.sort(Comparator.comparingDouble(new FrequencyComparator()));
            for (int i = 0; i < corPoint1.size(); i++) {
                if (i == 0) {
                    drawCurveSegment(canvas, corPoint1.get(i), corPoint1.get(i), ffCorColor);
                } else {
                    drawCurveSegment(canvas, corPoint1.get(i - 1), corPoint1.get(i), ffCorColor);
                }
            }
        }
    }

    public void refresh() {
        applyHeight(maxLevel);
        redrawRequested = true;
    }

    public void applyHeight(float maxLevel) {
        float width = getResources().getDisplayMetrics().widthPixels;
        float height = getResources().getDisplayMetrics().heightPixels;
        float rate = height / width;
        float scale = getResources().getDisplayMetrics().density;
        int newHeight;
        // Screens taller than 1.6 times their width get 50 dp per step and others get 80 dp. With
        // maxLevel 24, step 6 and density 3, that is 4 × 50 × 3 + 0.5 = 600.5, truncated to 600
        // px, or 960 px on the other path.
        if (rate > 1.6) {
            newHeight = (int) ((maxLevel / stepLevel) * 50 * scale + 0.5f);
        } else {
            newHeight = (int) ((maxLevel / stepLevel) * 80 * scale + 0.5f);
        }
        Log.e("Jordan", "newHeight ====>" + newHeight);
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.height = newHeight;
        setLayoutParams(layoutParams);
    }

    @Override
    public void run() {
        while (!stopRequested) {
            Canvas canvas = null;

            try {
                // Ensure exclusive access to the Surface while drawing
                synchronized (holder) {
                    if (redrawRequested) {
                        // The flag is cleared before drawing, so a refresh that arrives during
                        // drawContent causes one more pass.
                        redrawRequested = false;
                        canvas = holder.lockCanvas();
                        if (canvas != null) {
                            drawContent(canvas);
                        }
                    }
                }
                // The sleep keeps the idle loop from spinning. An interrupt is caught below, and
                // the loop keeps running until stopRequested is set.
                Thread.sleep(10);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Posting in finally releases a locked canvas even if drawContent throws; canvas
                // stays null on passes that draw nothing.
                if (canvas != null) {
                    try {
                        holder.unlockCanvasAndPost(canvas);
                    } catch (IllegalStateException e) {
                        Log.e("DynamicBottomXDorreLinPlotView", "Canvas unlock failed: " + e.getMessage());
                    }
                }
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("DynamicBottomXDorreLinPlotView", "surfaceCreated");
        // A thread starts only if none is alive. The origin comes from the current height, so a
        // 600 px view puts the x axis at y 540. stopRequested is reset because an earlier stop may
        // have set it.
        if (renderThread == null || !renderThread.isAlive()) {
            origin.x = 60;
            origin.y = getHeight() - 60;
            stopRequested = false;
            redrawRequested = true;
            Log.e("DynamicBottomXDorreLinPlotView", "width: " + getWidth() + " height: " + getHeight() + " origin.x: " + origin.x + " origin.y: " + origin.y);
            renderThread = new Thread(this);
            renderThread.start();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only signals the loop to end without waiting, which is why surfaceCreated checks isAlive
        // before starting another thread.
        stopRequested = true;
    }
}
