/*
 * Turns touches on a floating action button into either a drag or a click. A press records where
 * the finger and the button start. Moves beyond the system touch slop switch to dragging and place
 * the button clamped inside its parent. A release saves the position in the shared globals, or
 * clicks if the button was never dragged.
 */
package com.TelbeVel.SecurityActivity.model;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * A floating button that can be dragged inside its parent. Its last position is kept in
 * AppGlobals.floatButtonX (x) and AppGlobals.floatButtonY (y); a tap without a drag clicks it.
 */
public class DragFloatActionButton extends FloatingActionButton {
    private final int touchSlop;
    private float downX, downY;
    private float offsetX, offsetY;
    private boolean dragging;

    public DragFloatActionButton(Context context) {
        this(context, null);
    }

    public DragFloatActionButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragFloatActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The touch slop is scaled to screen density; a move shorter than this on both axes still
        // counts as a tap.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                // Offset from the finger to the button's left and top edges, so later moves keep
                // the grabbed spot under the finger; a button at x 50 pressed at raw x 60 gives
                // -10.
                offsetX = getX() - downX;
                offsetY = getY() - downY;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                // Once dragging has started, the slop check is skipped, so small later moves still
                // move the button.
                if (!dragging && Math.abs(event.getRawX() - downX) < touchSlop
                        && Math.abs(event.getRawY() - downY) < touchSlop) {
                    return true;
                }
                dragging = true;
                View parent = (View) getParent();
                // Clamps to 0 .. parent width minus button width; with a 300-wide parent and a
                // 56-wide button, a finger target of 280 becomes 244.
                setX(Math.max(0, Math.min(event.getRawX() + offsetX, parent.getWidth() - getWidth())));
                setY(Math.max(0, Math.min(event.getRawY() + offsetY, parent.getHeight() - getHeight())));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    AppGlobals.floatButtonX = getX();
                    AppGlobals.floatButtonY = getY();
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    performClick();
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
