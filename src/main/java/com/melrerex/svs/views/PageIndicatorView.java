/*
 * Draws a row of page markers, one bitmap per page, using a different drawable for the current
 * page. Each marker is scaled with a target of h by h, where h depends on screen height. Markers
 * are spaced by their width plus 20 px. When an anchor view is given, the row is centered inside
 * the anchor. setCurrentPage stores the index and invalidates, so onDraw repaints with the new
 * highlight.
 */
package com.melrerex.svs.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.melrerex.svs.R;

import analytics.AnalyticsTracker;

import app.common.BitmapUtil;

public class PageIndicatorView extends View implements View.OnTouchListener {
    private int pageCount, currentPage;
    private View anchorView = null;

    private int pageDrawable = R.drawable.tut_page;
    private int currentPageDrawable = R.drawable.tut_page_current;
    public PageIndicatorView(Context context, int page, int count, View anchor) {
        super(context);

        this.init(context, page, count);
        this.anchorView = anchor;
    }

    private Bitmap loadScaledPage(int resPage) {
        Resources res = this.getResources();
        Drawable d = res.getDrawable(resPage);

        // h is 40 px per 1920 px of screen height with integer division, so a 1080 px screen gives
        // 43200 / 1920 = 22.
        int h = (40 * AnalyticsTracker.getScreenHeight()) / 1920;
        Bitmap bitmap = null;
        if (d != null) {
            bitmap = BitmapUtil.scaleBitmap(((BitmapDrawable) d).getBitmap(), h, h);
        }
        return bitmap;
    }

    private void init(Context context, int page, int count) {
        this.pageCount = count;
        this.currentPage = page;
    }

    public void setCurrentPage(int page) {
        this.currentPage = page;
        refresh();
    }

    public void refresh() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (this.pageCount > 0) {
            Bitmap pageBitmap = loadScaledPage(R.drawable.tut_page);
            int dx = pageBitmap.getWidth() + 20;
            int x = 0, y = 0;

            // Centering example: an anchor 1080 px wide, 3 pages and dx 60 give x = (1080 - 180) /
            // 2 = 450. Without an anchor the row starts at 0,0.
            if (this.anchorView != null) {
                int h = (40 * AnalyticsTracker.getScreenHeight()) / 1920;
                y = (this.anchorView.getHeight() - h) / 2;
                x = (this.anchorView.getWidth() - this.pageCount * dx) / 2;
            }

            for (int i = 0; i < this.pageCount; i++) {
                // Every marker is reloaded and rescaled on each draw. Only the index equal to
                // currentPage gets the highlighted drawable, so an out-of-range page leaves all
                // markers plain.
                Bitmap bitmap = loadScaledPage((i == this.currentPage) ? currentPageDrawable : pageDrawable);
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, x, y, new Paint());
                }
                x += dx;
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        event.getX();
        event.getY();
        // Returning false leaves the touch unconsumed, so it passes on to other handlers.
        return false;
    }
}
