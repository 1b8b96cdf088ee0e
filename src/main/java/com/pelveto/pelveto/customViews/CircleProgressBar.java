package com.pelveto.pelveto.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.pelveto.pelveto.R;

/**
 * Round download progress of a dictionary row: a light ring with a blue arc clockwise from the
 * top, 0 to 100 percent. A click on it cancels the download (set by the adapter).
 */
public class CircleProgressBar extends View {
    private static final float STROKE_WIDTH_DP = 3f;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress = 0;

    public CircleProgressBar(Context inContext, AttributeSet inAttributes) {
        super(inContext, inAttributes);
        float theStrokeWidth = STROKE_WIDTH_DP * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(theStrokeWidth);
        trackPaint.setColor(ContextCompat.getColor(inContext, R.color.pelveto_blue_light));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(theStrokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(ContextCompat.getColor(inContext, R.color.pelveto_blue));
    }

    /** @param inProgress percent, kept within 0..100 */
    public void setProgress(int inProgress) {
        progress = Math.max(0, Math.min(100, inProgress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas inCanvas) {
        super.onDraw(inCanvas);
        float theWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float theHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // The largest centred square, inset by half the stroke so the ring is not cut off.
        float theRadius = (Math.min(theWidth, theHeight) - trackPaint.getStrokeWidth()) / 2;
        if (theRadius <= 0) {
            return;
        }
        float theCenterX = getPaddingLeft() + theWidth / 2;
        float theCenterY = getPaddingTop() + theHeight / 2;
        bounds.set(theCenterX - theRadius, theCenterY - theRadius, theCenterX + theRadius, theCenterY + theRadius);
        inCanvas.drawArc(bounds, 0, 360, false, trackPaint);
        inCanvas.drawArc(bounds, -90, 360f * progress / 100, false, progressPaint);
    }
}
