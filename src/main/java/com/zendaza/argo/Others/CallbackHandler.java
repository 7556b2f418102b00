/*
 * Base HTTP response handler for the async client; subclasses extend it to handle success. On
 * failure it logs the request URL and the response body. It shows a bad-network toast for connect
 * timeouts or refused connections. On a 401 whose JSON error is "invalid_token", it reports an
 * analytics event and restarts the app. Call setUrl before the request so the logs and the event
 * carry the URL; otherwise they show null.
 */
package com.zendaza.argo.Others;

import android.content.Context;
import android.os.Bundle;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.ResponseHandlerInterface;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.Utils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.conn.ConnectTimeoutException;

import java.net.ConnectException;

import org.json.JSONObject;

public abstract class CallbackHandler extends AsyncHttpResponseHandler {
    public String TAG = "CallbackHandler";
    private String url;
    private Context context;

    public CallbackHandler(Context context) {
        this.context = context;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        CustomLog.e(TAG, "Error Url : " + url);
        // A connect timeout is checked through the error's cause, while a refused connection is
        // checked on the error itself; both show the same toast.
        if (error.getCause() instanceof ConnectTimeoutException) {
            CustomLog.e(TAG, "TIME OUT !");
            Utils.showSimpleToast(context, R.string.LN_LOGIN_NETWORK_BAD);
        }else if(error instanceof ConnectException) {
            Utils.showSimpleToast(context, R.string.LN_LOGIN_NETWORK_BAD);
        }

        String sResponseBody;
        // A missing body becomes the text "null". That text is not a JSON object, so parsing it
        // below throws, and the exception is caught.
        if (responseBody != null) {
            sResponseBody = new String(responseBody);
        }else {
            sResponseBody = "null";
        }

        CustomLog.e(TAG, "onFailure : " + statusCode + "\n responseBody : " + sResponseBody + "\nerror : " + error.toString());

        // token expired error case
        if(statusCode == 401) {
            // A body that is not a JSON object, or that has no "error" key, throws here and is
            // only printed, so no restart happens.
            try {
                JSONObject jsonObject = new JSONObject(sResponseBody);
                String error_code = jsonObject.getString("error");
                if("invalid_token".equals(error_code)) {
                    Bundle params = new Bundle();
                    params.putString("url", url);
                    params.putInt("statusCode", statusCode);
                    params.putString("error_code", error_code);
                    params.putString("responseBody", sResponseBody);

                    // Analytics is optional; the restart below still happens when no analytics
                    // instance is set.
                    if (ArgoConstants.mFirebaseAnalytics != null) {
                        ArgoConstants.mFirebaseAnalytics.logEvent("ERROR", params);
                    }

                    Utils.RestartApp(context);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onProgress(long bytesWritten, long totalSize) {
        super.onProgress(bytesWritten, totalSize);
        // Multiplying before dividing keeps integer precision: 512 of 2048 bytes gives 51200 /
        // 2048 = 25, where dividing first would give 0.
        long progress = 100 * bytesWritten / totalSize;
        CustomLog.v(TAG, url + " onProgress : " + progress + " , " + bytesWritten + " / " + totalSize);
    }

    @Override
    public void onPreProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
        super.onPreProcessResponse(instance, response);
    }

    @Override
    public void onPostProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
        super.onPostProcessResponse(instance, response);
    }
}
