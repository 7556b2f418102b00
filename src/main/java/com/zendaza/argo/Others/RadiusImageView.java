/*
 * Clips the normal ImageView drawing to a circle centred in the view.
 */
package com.zendaza.argo.Others;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView drawn inside a circle: a round profile picture.
 */
public class RadiusImageView extends ImageView {

    /**
     * Reused and reset on every draw instead of being allocated each time.
     */
    private final Path mClip = new Path();

    public RadiusImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mClip.reset();
        // The radius is half the shorter side. For example, a 200×100 view gets a circle of radius
        // 50 centred at (100, 50).
        mClip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        // Save and restore keep the clip from applying to later drawing on the canvas.
        canvas.save();
        canvas.clipPath(mClip);
        super.onDraw(canvas);
        canvas.restore();
    }
}
