/*
 * Drawer layout that, while a drawer is open, intercepts touches landing outside it and lets an
 * optional listener decide whether to take each one.
 */
package com.zendaza.argo.Others;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;

import androidx.drawerlayout.widget.DrawerLayout;

public class CustomDrawerLayout extends DrawerLayout {

    private OnBackgroundTouchListener onBackgroundTouchListener;

    public CustomDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomDrawerLayout(Context context) {
        super(context);
    }

    public void setOnBackgroundTouchListener(OnBackgroundTouchListener onBackgroundTouchListener) {
        this.onBackgroundTouchListener = onBackgroundTouchListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The drawer is assumed to be child index 1. For a right drawer, the background is any x
        // below the layout width minus the drawer width: with 1080 and 800, touches at x < 280
        // count.
        if (isDrawerOpen(Gravity.RIGHT)) {
            if (event.getX() < (getWidth() - getChildAt(1).getWidth())) {
                // Returning true takes the gesture away from the children, and with no listener
                // every such touch is taken. Touches inside the drawer, or any touch when no
                // drawer is open, fall through to the DrawerLayout default.
                if (onBackgroundTouchListener != null) {
                    return onBackgroundTouchListener.onInterceptTouch(event);
                } else {
                    return true;
                }
            }
        } else if (isDrawerOpen(Gravity.LEFT)) {
            if (event.getX() > getChildAt(1).getWidth()) {
                if (onBackgroundTouchListener != null) {
                    return onBackgroundTouchListener.onInterceptTouch(event);
                } else {
                    return true;
                }
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    public interface OnBackgroundTouchListener {
        boolean onInterceptTouch(MotionEvent event);
    }
}
