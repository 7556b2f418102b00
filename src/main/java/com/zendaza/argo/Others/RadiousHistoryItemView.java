package com.zendaza.argo.Others;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Round profile thumbnail of a history entry.
 */
public class RadiousHistoryItemView extends RadiusImageView {

    public RadiousHistoryItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
