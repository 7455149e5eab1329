// Stand-in for the com.eralp CircleProgressView library, written for this project because the
// library isn't served by any registry here.
package com.eralp.circleprogressview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A circular progress indicator: a grey track and an arc covering the progress (0-100) clockwise
 * from the top. The app turns the library's percentage text off, so none is drawn.
 */
public class CircleProgressView extends View {

    private static final int TRACK_COLOR = Color.rgb(0xE0, 0xE0, 0xE0);
    private static final int PROGRESS_COLOR = Color.rgb(0x3F, 0x51, 0xB5);
    private static final int DEFAULT_SIZE_DP = 100;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress;

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(TRACK_COLOR);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(PROGRESS_COLOR);
    }

    /** Sets the progress in percent; values outside 0-100 are clamped. */
    public void setProgress(int progress) {
        int clamped = Math.max(0, Math.min(100, progress));
        if (this.progress != clamped) {
            this.progress = clamped;
            invalidate();
        }
    }

    public void setTextEnabled(boolean textEnabled) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = Math.round(DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (w <= 0 || h <= 0) {
            return;
        }
        float diameter = Math.min(w, h);
        float strokeWidth = Math.max(1f, diameter / 12f);
        float cx = getPaddingLeft() + w / 2f;
        float cy = getPaddingTop() + h / 2f;
        float radius = (diameter - strokeWidth) / 2f;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);

        trackPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeWidth(strokeWidth);
        canvas.drawOval(oval, trackPaint);
        if (progress > 0) {
            canvas.drawArc(oval, -90f, 360f * progress / 100f, false, progressPaint);
        }
    }
}
