package com.zendaza.argo.Others;

import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Pinch zoom and drag of a full-screen image through the ImageView's matrix. The fit is worked out
 * on the drawable shown (Glide may have scaled it down), or on the file size given while none is.
 */
public class FullImageViewZoomScroll {

    private final ImageView mView;
    private final Matrix mMatrix = new Matrix();
    private final ScaleGestureDetector mScaleDetector;
    private int mImageWidth;
    private int mImageHeight;
    private Boolean mPageFit;
    private Drawable mFitDrawable;
    private float mLastX;
    private float mLastY;

    public FullImageViewZoomScroll(ImageView imageView) {
        mView = imageView;
        // Clickable, so the view keeps receiving the gesture after ACTION_DOWN.
        mView.setClickable(true);
        mView.setScaleType(ImageView.ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                mMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                mView.setImageMatrix(mMatrix);
                return true;
            }
        });
        // Fits again once the image arrives or is replaced.
        mView.getViewTreeObserver().addOnPreDrawListener(() -> {
            if (mPageFit != null && mView.getDrawable() != mFitDrawable) fit(mPageFit);
            return true;
        });
    }

    public void setImageWidth(int width) {
        mImageWidth = width;
    }

    public void setImageHeight(int height) {
        mImageHeight = height;
    }

    /** The image's width fills the view. */
    public void setWidthFit() {
        fit(false);
    }

    /** The whole image fits in the view. */
    public void setPageFit() {
        fit(true);
    }

    private void fit(boolean page) {
        mPageFit = page;
        mFitDrawable = mView.getDrawable();
        boolean sized = mFitDrawable != null && mFitDrawable.getIntrinsicWidth() > 0 && mFitDrawable.getIntrinsicHeight() > 0;
        float w = sized ? mFitDrawable.getIntrinsicWidth() : mImageWidth;
        float h = sized ? mFitDrawable.getIntrinsicHeight() : mImageHeight;
        float viewW = mView.getWidth(), viewH = mView.getHeight();
        if (w <= 0 || h <= 0 || viewW <= 0 || viewH <= 0) return;
        float scale = page ? Math.min(viewW / w, viewH / h) : viewW / w;
        mMatrix.setScale(scale, scale);
        mMatrix.postTranslate((viewW - w * scale) / 2, Math.max(0, (viewH - h * scale) / 2));
        mView.setImageMatrix(mMatrix);
    }

    public void onTouch(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && !mScaleDetector.isInProgress()) {
            mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
            mView.setImageMatrix(mMatrix);
        }
        // After a finger lifts, the drag goes on from the finger that stays.
        int index = action == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
        mLastX = event.getX(index);
        mLastY = event.getY(index);
    }
}
