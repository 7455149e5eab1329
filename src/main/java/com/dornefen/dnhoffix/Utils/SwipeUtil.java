/*
 * Row swipe callback for RecyclerView lists: during a left swipe it paints the strip the row has
 * uncovered and writes the label in it, then leaves the row's own movement to the default drawing.
 * The colour and the label come from the two setters and are read on every draw, so they can
 * change between swipes.
 */
package com.dornefen.dnhoffix.Utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.TypedValue;
import android.view.View;

/**
 * Swipe callback that paints the uncovered part of a row left-swiped in the chosen colour, with the
 * label at its right edge. Subclasses decide what a swipe does in onSwiped.
 */
public abstract class SwipeUtil extends ItemTouchHelper.SimpleCallback {
    private Context context;
    private String leftSwipeLable = "";
    private int leftcolorCode = Color.RED;
    private Paint background = new Paint();
    /**
     * Right-aligned, so the x passed to drawText is where the text ends.
     */
    private Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SwipeUtil(int dragDirs, int swipeDirs, Context context) {
        super(dragDirs, swipeDirs);
        this.context = context;
        label.setColor(Color.WHITE);
        label.setTextAlign(Paint.Align.RIGHT);
        label.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
                context.getResources().getDisplayMetrics()));
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Returning false means a drag never reorders rows.
        return false;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY,
                            int actionState, boolean isCurrentlyActive) {
        View itemView = viewHolder.itemView;
        // Only left swipes are painted: dX is negative when the row moves left, while right swipes
        // and drags go straight to the default drawing.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX < 0) {
            background.setColor(leftcolorCode);
            // The rect runs from the row's shifted right edge to its resting right edge: with
            // right at 1080 and dX at -300 it covers x 780 to 1080.
            c.drawRect(itemView.getRight() + dX, itemView.getTop(), itemView.getRight(), itemView.getBottom(), background);
            float margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                    context.getResources().getDisplayMetrics());
            // ascent is negative and descent positive, so subtracting half their sum from the
            // row's midpoint centres the text vertically on it.
            float y = itemView.getTop() + itemView.getHeight() / 2f - (label.descent() + label.ascent()) / 2f;
            c.drawText(leftSwipeLable, itemView.getRight() - margin, y, label);
        }
        // super applies the default translation of the row by dX and dY.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    public void setLeftSwipeLable(String leftSwipeLable) {
        this.leftSwipeLable = leftSwipeLable;
    }

    public void setLeftcolorCode(int leftcolorCode) {
        this.leftcolorCode = leftcolorCode;
    }
}
