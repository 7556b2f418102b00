package com.zendaza.argo.Others;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Round profile thumbnail of a history entry.
 */
public class RadiousHistoryItemView extends RadiusImageView {

    public RadiousHistoryItemView(Context context) {
        super(context);
    }

    public RadiousHistoryItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RadiousHistoryItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
