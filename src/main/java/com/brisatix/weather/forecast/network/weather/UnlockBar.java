/*
 * A slide control: a round handle on a rounded track follows a horizontal drag. Letting go within
 * the last 10% of the travel snaps the handle to the end and calls the listener; any other release
 * or a cancel calls reset. onTouchEvent owns the drag state and onDraw paints from handleOffset,
 * so every change is followed by invalidate.
 */
package com.brisatix.weather.forecast.network.weather;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A slide-to-unlock track: the round handle is dragged from the left end, and letting it go at the
 * right end calls onUnlock. Let go earlier, it goes back to the start.
 */
public class UnlockBar extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private UnlockListener listener;
    /**
     * Pixels the handle has moved from the start, kept between 0 and maxOffset().
     */
    private float handleOffset;
    /**
     * Stored as the touch x minus the current offset, so the handle keeps the point where it was
     * grabbed.
     */
    private float touchStartX;
    private boolean dragging;

    public interface UnlockListener {
        void onUnlock();
    }

    public UnlockBar(Context context) {
        this(context, null);
    }

    public UnlockBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(Color.argb(80, 255, 255, 255));
        handlePaint.setColor(Color.WHITE);
    }

    public void setOnUnlockListener(UnlockListener listener) {
        this.listener = listener;
    }

    // Puts the handle back at the start
    public void reset() {
        handleOffset = 0;
        dragging = false;
        invalidate();
    }

    /**
     * The handle's radius is half the inner height, so the handle fills the track's height.
     */
    private float handleRadius() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
    }

    /**
     * The handle's travel is the inner width minus one diameter, never negative. For example,
     * width 300, no padding, height 48 gives r 24 and a maximum of 252.
     */
    private float maxOffset() {
        return Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight() - 2 * handleRadius());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The preferred height is 48 dp; the width comes from the parent spec.
        int height = (int) (48 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float r = handleRadius();
        track.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        canvas.drawRoundRect(track, r, r, trackPaint);
        // The handle is drawn at 85% of the radius so a rim of track shows around it.
        canvas.drawCircle(getPaddingLeft() + r + handleOffset, getPaddingTop() + r, r * 0.85f, handlePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float handleX = getPaddingLeft() + handleRadius() + handleOffset;
                // Only x is tested: a press counts within 1.5 radii of the handle's centre. With
                // r=24 at the start, that is x from -12 to 60.
                dragging = Math.abs(event.getX() - handleX) <= handleRadius() * 1.5f;
                touchStartX = event.getX() - handleOffset;
                // Stops a parent such as a pager from taking over the horizontal drag.
                if (dragging && getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                // Returning false on a miss means this view gets no more events from that gesture.
                return dragging;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) return false;
                // Clamped to the track. For example, touchStartX 20 and x 300 give 280, which
                // becomes 252.
                handleOffset = Math.max(0, Math.min(maxOffset(), event.getX() - touchStartX));
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) return false;
                dragging = false;
                // The end counts from 90% of the way, so a slightly short slide still unlocks
                if (event.getAction() == MotionEvent.ACTION_UP && maxOffset() > 0 && handleOffset >= maxOffset() * 0.9f) {
                    // The handle stays at the end after unlocking; call reset() to reuse the bar.
                    handleOffset = maxOffset();
                    invalidate();
                    if (listener != null) listener.onUnlock();
                } else {
                    reset();
                }
                return true;
            default:
                return false;
        }
    }
}
