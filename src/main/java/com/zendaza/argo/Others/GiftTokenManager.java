/*
 * Spends tokens on a gift for another user through the API and applies the server's answer. The
 * success and failure callbacks both pass the status and body to onSendGift, which parses the
 * JSON. On 200 it stores the remaining balance, notifies the listener and relays the gift over the
 * peer connection. On 402 it shows a not-enough-gems toast. The listener is a static field shared
 * by all callers.
 */
package com.zendaza.argo.Others;

import android.content.Context;

import com.loopj.android.http.RequestParams;
import com.zendaza.argo.Async.ApiHelper;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.Utils;
import com.zendaza.argo.WebRTC.PeerConnectionClient;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

public class GiftTokenManager {
    final static String TAG = "GiftTokenManager";

    private static GiftListener mGiftListener;

    public static void sendGift(final Context context, final PeerConnectionClient pcc,String targetUserId, String whereUseCode) {
        // A blank or null target or code ends the call before any request is made, so no callback
        // or listener notification follows.
        if(StringUtil.isBlank(targetUserId) || StringUtil.isBlank(whereUseCode)){
            return;
        }
        RequestParams params = new RequestParams();
        params.add("whereUseCode", whereUseCode);

        ApiHelper.getInstance().giftToken(targetUserId, params, new CallbackHandler(context) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                onSendGift(context, pcc, statusCode, new String(response));
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                super.onFailure(statusCode, headers, errorResponse, error);
                String content;
                // A failure with no body passes an empty string, so the JSONObject constructor in
                // onSendGift throws and the failure is only logged.
                if (errorResponse != null) {
                    content = new String(errorResponse);
                } else {
                    content = "";
                }
                onSendGift(context, pcc, statusCode, content);
            }
        });
    }

    private static void onSendGift(Context context, PeerConnectionClient pcc, int statusCode, String content) {
        try {
            CustomLog.i(TAG, "GiftTokenManager onSendGift: "+statusCode+ " === " + content);
            // All five fields are read before the status switch, so a 402 body missing any of them
            // goes to the catch and shows no toast; other status codes only log.
            JSONObject response = new JSONObject(content);
            String whereUseCode                 = response.getString("whereUseCode");
            int tokenUseValue                   = response.getInt("tokenUseValue");
            int tokenBalances                   = response.getInt("tokenBalances");
            String result                       = response.getString("result");
            String useDateGMT                   = response.getString("useDateGMT");
            switch (statusCode) {
                case 200:
                    Utils.putSharedPrefInt(context.getString(R.string.pref_remain_token), tokenBalances);
                    if(mGiftListener!=null){
                        mGiftListener.onSendSuccess(whereUseCode);
                    }
                    if (pcc != null) {
                        // The used value is sent negated, so a tokenUseValue of 30 is relayed as
                        // "-30"; a null pcc skips only this step.
                        pcc.sendGift(whereUseCode, Integer.toString(-1 * tokenUseValue));
                    }
                    break;
                case 402:
                    Utils.showSimpleToast(context, context.getString(R.string.LN_CASH_NEED_OTHER, context.getString(R.string.LN_GEM)));
                    break;
            }
        }catch (Exception e){
            e.printStackTrace();
            CustomLog.e(TAG, "Exception GiftTokenManager onSendGift: "+e.toString());
        }

    }
    /**
     * Replaces any earlier listener; passing null stops success notifications.
     */
    public static void SetGiftListener(GiftListener listener){
        mGiftListener = listener;
    }

    public interface GiftListener{
        void onSendSuccess( String whereUseCode);

    }
}
