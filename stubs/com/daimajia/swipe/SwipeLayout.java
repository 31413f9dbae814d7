// Small replacement for daimajia's SwipeLayout (not served), with the members the app calls.
// Horizontal drags only.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public class SwipeLayout extends FrameLayout {

    public enum DragEdge {Left, Top, Right, Bottom}

    public enum ShowMode {LayDown, PullOut}

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);
        void onOpen(SwipeLayout layout);
        void onStartClose(SwipeLayout layout);
        void onClose(SwipeLayout layout);
        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);
        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private final Map<DragEdge, View> dragViews = new EnumMap<>(DragEdge.class);
    private final EnumSet<DragEdge> enabledEdges = EnumSet.allOf(DragEdge.class);
    private final List<SwipeListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private ShowMode showMode = ShowMode.PullOut;
    private VelocityTracker velocity;
    private float downX, downY, lastX;
    private boolean dragging;
    private DragEdge edge = DragEdge.Left;
    private int offset; // horizontal offset of the surface view (the last child)

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    // Sets the view revealed when the surface is dragged away from this edge.
    public void addDrag(DragEdge dragEdge, View child) {
        while (dragViews.values().remove(child)) ;
        if (child.getParent() == null) addView(child, 0);
        dragViews.put(dragEdge, child);
        requestLayout();
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    public void setShowMode(ShowMode mode) {
        showMode = mode;
        requestLayout();
    }

    public void setLeftSwipeEnabled(boolean enabled) {
        setEdgeEnabled(DragEdge.Left, enabled);
    }

    public void setRightSwipeEnabled(boolean enabled) {
        setEdgeEnabled(DragEdge.Right, enabled);
    }

    public void setTopSwipeEnabled(boolean enabled) {
        setEdgeEnabled(DragEdge.Top, enabled);
    }

    public void setBottomSwipeEnabled(boolean enabled) {
        setEdgeEnabled(DragEdge.Bottom, enabled);
    }

    private void setEdgeEnabled(DragEdge e, boolean enabled) {
        if (enabled) enabledEdges.add(e); else enabledEdges.remove(e);
    }

    private View surface() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (surface() != null) surface().offsetLeftAndRight(offset);
        placeDragViews();
    }

    // PullOut: a drag view sits beside the surface and moves with it; LayDown: it stays beneath.
    private void placeDragViews() {
        View s = surface();
        for (Map.Entry<DragEdge, View> e : dragViews.entrySet()) {
            View v = e.getValue();
            // Top and Bottom drag views stay where FrameLayout placed them, and handle() never
            // picks those edges, whereas the library slides the surface vertically for them.
            if (v == s || e.getKey() == DragEdge.Top || e.getKey() == DragEdge.Bottom) continue;
            int left = showMode == ShowMode.LayDown ? (e.getKey() == DragEdge.Left ? 0 : getWidth() - v.getWidth())
                    : (e.getKey() == DragEdge.Left ? s.getLeft() - v.getWidth() : s.getRight());
            v.offsetLeftAndRight(left - v.getLeft());
        }
    }

    private int distance() {
        View v = dragViews.get(edge);
        return v != null && v.getWidth() > 0 ? v.getWidth() : getWidth();
    }

    private void moveTo(int x) {
        if (surface() == null) return;
        surface().offsetLeftAndRight(x - offset);
        offset = x;
        placeDragViews();
        for (SwipeListener l : new ArrayList<>(listeners)) l.onUpdate(this, offset, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return handle(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        handle(ev);
        return true;
    }

    // Tracks one horizontal drag of the surface; returns true while dragging.
    private boolean handle(MotionEvent ev) {
        if (surface() == null) return false;
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && velocity != null) velocity.clear();
        if (velocity == null) velocity = VelocityTracker.obtain();
        velocity.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (!dragging) {
                    if (Math.abs(dx) <= touchSlop || Math.abs(dx) < Math.abs(ev.getY() - downY)) break;
                    DragEdge e = offset != 0 ? edge : dx > 0 ? DragEdge.Left : DragEdge.Right;
                    if (!enabledEdges.contains(e) || !dragViews.containsKey(e)) break;
                    edge = e;
                    dragging = true;
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                    for (SwipeListener l : new ArrayList<>(listeners)) {
                        if (offset == 0) l.onStartOpen(this); else l.onStartClose(this);
                    }
                }
                int x = offset + (int) (ev.getX() - lastX);
                lastX = ev.getX();
                moveTo(edge == DragEdge.Left ? Math.max(0, Math.min(x, distance()))
                        : Math.min(0, Math.max(x, -distance())));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    velocity.computeCurrentVelocity(1000);
                    for (SwipeListener l : new ArrayList<>(listeners)) {
                        l.onHandRelease(this, velocity.getXVelocity(), velocity.getYVelocity());
                    }
                    // Decides by position only, opening past half the drag distance whatever the
                    // fling speed, and moveTo jumps there at once; the library also opens or
                    // closes on a fast fling and animates the slide.
                    settle(Math.abs(offset) > distance() / 2);
                }
                velocity.recycle();
                velocity = null;
                return false;
        }
        return dragging;
    }

    // Snaps fully open (past half the drag distance) or back closed.
    private void settle(boolean open) {
        moveTo(open ? (edge == DragEdge.Left ? distance() : -distance()) : 0);
        for (SwipeListener l : new ArrayList<>(listeners)) {
            if (open) l.onOpen(this); else l.onClose(this);
        }
    }
}
