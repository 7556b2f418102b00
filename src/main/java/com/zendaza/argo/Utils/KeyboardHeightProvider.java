/*
 * Measures the soft keyboard's height by showing a zero-width, full-height popup that resizes with
 * the input method. Each change is reported to an observer together with the screen orientation.
 * The constructor inflates the popup and listens for its global layout passes. start() shows the
 * popup once the content view has a window token. Each layout pass compares the display height
 * with the bottom of the popup's visible frame. close() drops the observer before dismissing, so
 * later passes reach no observer.
 */
package com.zendaza.argo.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.zendaza.argo.R;

import java.util.HashMap;
import java.util.Map;

public class KeyboardHeightProvider extends PopupWindow {

    private final View popupView;
    private final View parentView;
    private final Activity activity;
    private KeyboardHeightObserver observer;
    /**
     * Maps each bottom edge seen for the content view's visible frame to the last height read with
     * it. Its size tells whether only one such bottom has been seen so far.
     */
    private Map<Integer, Integer> parentSizeList = new HashMap<Integer, Integer>();
    /**
     * Holds the last negative raw height, which is subtracted from later readings as an offset.
     */
    private int softKeySizeMinusValue = 0;


    public KeyboardHeightProvider(Activity activity) {
        super(activity);
        this.activity = activity;

        LayoutInflater inflator = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.popupView = inflator.inflate(R.layout.keyboard_popupwindow, null, false);

        setContentView(popupView);

        // 키보드가 올라올 때 popupWindow 크기가 조정되도록 설정
        setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Lets the popup work alongside the input method, so the resize mode above takes effect.
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED) ;

        this.parentView = activity.findViewById(android.R.id.content) ;

        // With zero width the popup shows nothing, while MATCH_PARENT height lets its visible
        // frame follow the keyboard.
        setWidth(0);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);

        popupView.getViewTreeObserver().addOnGlobalLayoutListener(()-> handleOnGlobalLayout());
    }



    public void start() {

        // Before the content view is attached to a window this does nothing, so start() has to be
        // called again later.
        if (!isShowing() && parentView.getWindowToken() != null) {
            // A transparent background.
            setBackgroundDrawable(new ColorDrawable(0));
            showAtLocation(parentView, Gravity.NO_GRAVITY, 0, 0);
        }
    }

    public void close() {
        this.observer = null;
        this.dismiss();
    }

    public void setKeyboardHeightObserver(KeyboardHeightObserver observer) {
        this.observer = observer;
    }

    /**
     * 현재 화면 방향 (Configuration.ORIENTATION_*) 을 return 한다.
     */
    private int getScreenOrientation() {
        return activity.getResources().getConfiguration().orientation;
    }

    private void handleOnGlobalLayout() {

        Point screenSize = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screenSize);

        Rect rect = new Rect();
        popupView.getWindowVisibleDisplayFrame(rect);


        Rect rectParent = new Rect() ;
        parentView.getWindowVisibleDisplayFrame(rectParent) ;

        int orientation = getScreenOrientation();

        // With a screen height of 1920 and a frame bottom of 1920 this gives 0. With the keyboard
        // up and a bottom of 1100 it gives 820. It goes negative when the visible frame reaches
        // past the height reported by getSize.
        int keyboardHeight = screenSize.y - rect.bottom;

        // softKeysize 처리
        parentSizeList.put(rectParent.bottom, keyboardHeight) ;
        if (keyboardHeight < 0) {
            softKeySizeMinusValue = keyboardHeight ;
        }
        // Suppose a reading of -126 is saved as the offset; that reading is then corrected to 0.
        // While only one distinct content-frame bottom has been recorded, positive readings are
        // also raised by 126.
        if (keyboardHeight < 0 || (keyboardHeight > 0 && parentSizeList.size() == 1)) {
            keyboardHeight -=  softKeySizeMinusValue ;
        }

        // All three branches send the same values; zero is simply reported as 0.
        if (keyboardHeight == 0) {
            notifyKeyboardHeightChanged(0, orientation);
        }
        else if (orientation == Configuration.ORIENTATION_PORTRAIT)/*포트레이트 */ {
            notifyKeyboardHeightChanged(keyboardHeight, orientation);
        }
        else /*랜드 스케이프*/ {
            notifyKeyboardHeightChanged(keyboardHeight, orientation);
        }
    }

    /**
     * The observer is null before one is set and after close(), and then the change is dropped.
     */
    private void notifyKeyboardHeightChanged(int height, int orientation) {
        if (observer != null) {
            observer.onKeyboardHeightChanged(height, orientation);
        }
    }

}
