// Stand-in for the com.like LikeButton library, written for this project because the library
// isn't served by any registry here.
package com.like;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A star toggle. Drawn filled in gold when liked and as a grey outline when not. A click flips
 * the state and tells the listener; {@link #setLiked(boolean)} changes the state silently.
 */
public class LikeButton extends View {

    private static final int LIKED_COLOR = Color.rgb(0xFF, 0xC1, 0x07);
    private static final int UNLIKED_COLOR = Color.rgb(0x9E, 0x9E, 0x9E);
    private static final int DEFAULT_SIZE_DP = 32;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path star = new Path();
    private boolean liked;
    private OnLikeListener onLikeListener;

    public LikeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeJoin(Paint.Join.ROUND);
        setClickable(true);
        setFocusable(true);
    }

    public void setLiked(boolean liked) {
        if (this.liked != liked) {
            this.liked = liked;
            invalidate();
        }
    }

    public void setOnLikeListener(OnLikeListener onLikeListener) {
        this.onLikeListener = onLikeListener;
    }

    @Override
    public boolean performClick() {
        setLiked(!liked);
        if (onLikeListener != null) {
            if (liked) {
                onLikeListener.liked(this);
            } else {
                onLikeListener.unLiked(this);
            }
        }
        return super.performClick();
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
        float strokeWidth = Math.max(1f, Math.min(w, h) / 16f);
        float cx = getPaddingLeft() + w / 2f;
        float cy = getPaddingTop() + h / 2f;
        float outer = Math.min(w, h) / 2f - strokeWidth;
        float inner = outer * 0.4f;

        // Five outer points with five inner points between them, starting at the top.
        star.reset();
        for (int i = 0; i < 10; i++) {
            double angle = Math.PI * i / 5 - Math.PI / 2;
            float r = (i % 2 == 0) ? outer : inner;
            float x = cx + (float) (r * Math.cos(angle));
            float y = cy + (float) (r * Math.sin(angle));
            if (i == 0) {
                star.moveTo(x, y);
            } else {
                star.lineTo(x, y);
            }
        }
        star.close();

        paint.setStrokeWidth(strokeWidth);
        if (liked) {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(LIKED_COLOR);
        } else {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(UNLIKED_COLOR);
        }
        canvas.drawPath(star, paint);
    }
}
