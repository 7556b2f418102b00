/*
 * Restricts ViewPager swiping by direction and can hold the user on the current page.
 * onInterceptTouchEvent records the start x and current page on each ACTION_DOWN, and lets the
 * pager take a gesture only when isSwipeAllowed agrees. onTouchEvent then uses that state in three
 * ways: it ends a refused drag with a synthetic ACTION_UP, snaps back when a second finger lands,
 * and, while connected, cancels a release that lies to the right of its start. Swiping stays off
 * until setAllowedSwipeDirection picks another SwipeDirection.
 */
package com.zendaza.argo.Others;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.zendaza.argo.Utils.CustomLog;

public class RightHoldViewPager extends ViewPager {

    private String TAG = "RightHoldViewPager";
    /**
     * Page index and finger x saved at ACTION_DOWN; the snap-back paths return to this page and
     * measure the drag from this x.
     */
    private int currentPosition;
    private float initialXValue;
    /**
     * Set on ACTION_DOWN and cleared once a refused move has been ended, so at most one synthetic
     * ACTION_UP is sent per gesture.
     */
    private boolean initialTouchDown = false;
    /**
     * Toggled by setConnected and setDisconnected; while true, a release to the right of the start
     * snaps back to the held page.
     */
    private boolean isConnected;
    private boolean ignoreMultipoint;
    private boolean isBlockLeft = true;

    /**
     * isSwipeAllowed treats all as allowing every event and none as refusing every event. right
     * refuses moves to the right of the start point, and left allows every event.
     */
    public enum SwipeDirection {
        all, left, right, none ;
    }

    // Enabled swipe direction. The default is "none".
    private SwipeDirection direction = SwipeDirection.none;

    public RightHoldViewPager(Context context) {
        super(context);
    }

    public RightHoldViewPager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public int getCurrentItem() {
        return super.getCurrentItem();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only a refused move in a gesture that began with ACTION_DOWN falls to the else; releases
        // always pass, so an UP is never swallowed here.
        if(!initialTouchDown || isSwipeAllowed(ev) || ev.getAction() == MotionEvent.ACTION_UP) {

        }else {
            // Ends the drag with a synthetic ACTION_UP at the initial touch position
            initialTouchDown = false;
            long time = SystemClock.uptimeMillis();

            float x = initialXValue;
            float y = 0;

            // Down time is now and event time 100 ms later, with y 0 and no meta state;
            // dispatching it runs the pager's own release handling at the start x.
            MotionEvent up = MotionEvent.obtain(time, SystemClock.uptimeMillis()+100, MotionEvent.ACTION_UP, x, y, 0);
            dispatchTouchEvent(up);
            up.recycle();
            // The refused event itself is reported as not handled.
            return false;
         }
        if (ev.getAction() == MotionEvent.ACTION_UP && isConnected && isBlockLeft && isSwipeAllowed(ev)) {
            if (isConnected) {
                // Example: down at x=100 and up at x=160 give dif 60, so the page is held; up at
                // x=40 gives -60 and the release goes to ViewPager as usual.
                float dif = ev.getX() - initialXValue;
                if (dif > 0) {
                    CustomLog.v(TAG, "dif is under 0");
                    setCurrentItem(currentPosition);
                    // The held page is still the current item, so the call above leaves the pager
                    // where the drag stopped; a cancel ends the drag and scrolls back to it.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
            }
        }else if(ev.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN){
            // A second finger snaps back to the page saved at ACTION_DOWN, and the event is
            // consumed without reaching ViewPager.
            setCurrentItem(currentPosition);
            return true;
        }

        boolean isNormalSwipe = false;
        // Exceptions from ViewPager are printed and the event is then reported as unhandled.
        try {
            isNormalSwipe = super.onTouchEvent(ev);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isNormalSwipe;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Interception is offered every ACTION_DOWN before children get it, which gives
        // onTouchEvent its baseline for each gesture.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            initialTouchDown = true;
            initialXValue = ev.getX();
            currentPosition = getCurrentItem();
        }

        // When the direction is refused, the pager never intercepts and children keep the events.
        boolean isSwipe = isSwipeAllowed(ev);
        if (isSwipe) {
            try {
                isSwipe = super.onInterceptTouchEvent(ev);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isSwipe;
    }

    // Custom method to know which swipe
    // direction is enabled.
    protected boolean isSwipeAllowed(MotionEvent event) {
        if (direction == SwipeDirection.all) return true;

        if (direction == SwipeDirection.none) {
            return false;
        }//disable any swipe
        // For left and right, ACTION_DOWN is allowed so ViewPager can start tracking; the
        // direction is only known once the finger moves.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        }

        try {
            // Example with direction right: start x=200 and a move to x=230 give 30 > 0, so the
            // move is refused; a move to x=180 gives -20 and is allowed.
            if((event.getX() - initialXValue) > 0 ){//right swipe
                if(direction == SwipeDirection.right){
                    return false;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    public void setConnected() {
        isConnected = true;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void setDisconnected() {
        isConnected = false;
    }

    public void setAllowedSwipeDirection(SwipeDirection direction) {
        this.direction = direction;
    }

}
