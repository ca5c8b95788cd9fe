// Stand-in for the SwipeLayout class of the unavailable com.daimajia.swipe library: a minimal
// swipe-to-reveal row (first child = bottom layer with buttons, last child = surface on top).
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout {

    public enum Status { Middle, Open, Close }

    private final int touchSlop;
    private boolean swipeEnabled = true;
    private float downX;
    private float downY;
    private float startTranslation;
    private boolean moved;      // went past the touch slop in any direction
    private boolean dragging;   // a horizontal swipe is in progress
    private boolean ignoring;   // vertical movement won, the list handles this gesture

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public Status getOpenStatus() {
        float x = translation();
        int width = bottomWidth();
        return x == 0 ? Status.Close : width > 0 && x <= -width ? Status.Open : Status.Middle;
    }

    public void close() {
        moveSurface(0);
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startGesture(ev);
            // Take touches on the part of the bottom layer the surface still covers, so hidden
            // buttons never get them; buttons in the revealed part get their own clicks.
            return coversBottom(ev.getX(), ev.getY());
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            track(ev);
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(ev);
                return surface() != null;
            case MotionEvent.ACTION_MOVE:
                track(ev);
                if (!dragging) {
                    return !ignoring;
                }
                float min = swipeEnabled ? -bottomWidth() : Math.min(startTranslation, 0);
                float x = startTranslation + ev.getX() - downX;
                moveSurface(Math.max(min, Math.min(0, x)));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    snap();
                } else if (ev.getActionMasked() == MotionEvent.ACTION_UP && !moved && !ignoring) {
                    if (getOpenStatus() == Status.Close) {
                        clickListRow();   // a plain tap still clicks the list row
                    } else {
                        close();          // tapping an open row closes it
                    }
                }
                dragging = false;
                return true;
            default:
                return dragging;
        }
    }

    private void startGesture(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        startTranslation = translation();
        moved = dragging = ignoring = false;
    }

    /** Decides whether the gesture becomes a horizontal swipe or is left to the list. */
    private void track(MotionEvent ev) {
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        moved |= Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop;
        if (dragging || ignoring || surface() == null) {
            return;
        }
        if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) {
            ignoring = true;
        } else if (Math.abs(dx) > touchSlop) {
            boolean canMove = dx < 0 ? swipeEnabled && bottomWidth() > 0 : startTranslation < 0;
            if (!canMove) {
                ignoring = true;
                return;
            }
            dragging = true;
            downX = ev.getX();   // start moving from here so the surface does not jump by the slop
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
    }

    private void snap() {
        int width = bottomWidth();
        moveSurface(width > 0 && -translation() > width / 2f ? -width : 0);
    }

    private void moveSurface(float x) {
        View surface = surface();
        if (surface != null) {
            surface.setTranslationX(x);
        }
    }

    /** Acts as a click of the list row this layout sits in, so ExpandableListView groups expand. */
    private void clickListRow() {
        View row = this;
        ViewParent parent = getParent();
        while (parent instanceof View && !(parent instanceof AdapterView)) {
            row = (View) parent;
            parent = parent.getParent();
        }
        if (parent instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) parent;
            int position = list.getPositionForView(this);
            if (position != AdapterView.INVALID_POSITION) {
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
            }
        }
    }

    private boolean coversBottom(float x, float y) {
        View surface = surface();
        if (surface == null) {
            return false;
        }
        View bottom = getChildAt(0);
        float tx = surface.getTranslationX();
        return x >= Math.max(bottom.getLeft(), surface.getLeft() + tx)
                && x < Math.min(bottom.getRight(), surface.getRight() + tx)
                && y >= Math.max(bottom.getTop(), surface.getTop())
                && y < Math.min(bottom.getBottom(), surface.getBottom());
    }

    private float translation() {
        View surface = surface();
        return surface == null ? 0 : surface.getTranslationX();
    }

    private View surface() {
        return getChildCount() > 1 ? getChildAt(getChildCount() - 1) : null;
    }

    private int bottomWidth() {
        return getChildCount() > 1 ? getChildAt(0).getWidth() : 0;
    }
}
