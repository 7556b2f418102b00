package com.zendaza.argo.Utils;

/**
 * Receives KeyboardHeightProvider's reports on the UI thread: height in px (0 when hidden) and a
 * Configuration.ORIENTATION_* value.
 */
public interface KeyboardHeightObserver {
    void onKeyboardHeightChanged(int height, int orientation);
}
