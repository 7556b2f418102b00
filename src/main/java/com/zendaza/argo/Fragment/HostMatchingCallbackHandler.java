/*
 * Receives the HTTP result of sending a host matching result. On success it logs the response body
 * decoded as a string, and on failure it passes the call to CallbackHandler's own handling.
 */
package com.zendaza.argo.Fragment;

import android.content.Context;

import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.Utils.CustomLog;

import cz.msebera.android.httpclient.Header;

class HostMatchingCallbackHandler extends CallbackHandler {
    final CallFragment callFragment;

    HostMatchingCallbackHandler(CallFragment callFragment, Context context) {
        super(context);
        this.callFragment = callFragment;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        CustomLog.e(TAG, "sendHostMatchingResult success --- " + new String(responseBody));
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        super.onFailure(statusCode, headers, responseBody, error);
    }

    /**
     * Returning false keeps the handler in asynchronous mode, so the HTTP library delivers these
     * callbacks through the creating thread's Looper rather than on the request thread.
     */
    @Override
    public boolean getUseSynchronousMode() {
        return false;
    }
}
