/*
 * Coordinates switching to, rejecting and cancelling a direct call between the chat screens and
 * DirectCallActivity, through a pending-call map in DataCash and one static listener.
 * showChangeCallDialog asks the user to accept or decline. Accepting calls changeDirectCall, which
 * builds the receiver intent from the cached map and posts it to the activity handler 500 ms
 * later. Declining sends a reject message over XMPP. cancelDirectCall can withdraw that posted
 * launch if it comes soon enough, then notifies the chat fragment and the listener, or keeps the
 * reason when nobody can take it. The cached map must exist before the dialog, reject or change
 * methods run.
 */
package com.zendaza.argo.Manager;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Message;

import androidx.appcompat.app.AlertDialog;

import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.Activity.main.DirectCallActivity;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.Chat.ChatXMPP;
import com.zendaza.argo.Dialog.PaymentCallDialog;
import com.zendaza.argo.Model.UserInfo;
import com.zendaza.argo.Others.DataCashKeys;
import com.zendaza.argo.Others.FragmentMessage;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.DataCash;
import com.zendaza.argo.Utils.Utils;

import java.util.HashMap;
import java.util.Locale;

public class DirectCallBridgeManger {

    /**
     * Only one listener is held: adding replaces the previous one, and after removal
     * cancelDirectCall falls back to storing the reason in DataCash.
     */
    public static DirectCallActivity.DirectCallListener directCallListener;

    public static void addDirectListener(DirectCallActivity.DirectCallListener listener){
        directCallListener = listener;
    }

    public static void removeDirectListener(){
        directCallListener = null;
    }


    /**
     * Only the exact string "0" counts as a paid call; any other value, including null, does not.
     */
    public static boolean isRecvPaymentCall(String callType){
        return "0".equals(callType);
    }

    public static void showChangeCallDialog(BaseActivity activity, String userCallNumber, String callType){

        // Only a host receiving a paid call gets the payment dialog; every other case gets a plain
        // confirm/cancel alert.
        if ( isRecvPaymentCall(callType) && ArgoConstants.amIHost()){
            new PaymentCallDialog(activity, () -> {
                HashMap<String, Object> changeCall = DataCash.getInstance().get(DataCashKeys.CASH_KEY_CHANGE_DIRECT_CALL);
                // Marks the cached call as accepted before changeDirectCall copies that map into
                // the "alreadyAccept" intent extra; the plain alert path passes on whatever value
                // was cached.
                changeCall.put("alreadyAccept", "1");
                DataCash.getInstance().put(DataCashKeys.CASH_KEY_CHANGE_DIRECT_CALL, changeCall);
                if (MainActivity.getThis() != null) MainActivity.getThis().sendMessageToFragment(MainActivity.TARGET_ALL, FragmentMessage.CHANGE_CALL, null);
                changeDirectCall(activity);
            }, () -> {
                sendRejectDirectCallMessage(activity);

            }).show();
        }else{
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(false);
            builder.setPositiveButton(activity.getString(R.string.LN_CONFIRM), (dialog, which) -> {
                if (MainActivity.getThis() != null) MainActivity.getThis().sendMessageToFragment(MainActivity.TARGET_ALL, FragmentMessage.CHANGE_CALL, null);
                changeDirectCall(activity);
            });
            builder.setNegativeButton(activity.getString(R.string.LN_CANCEL), (dialog, which) -> {
                sendRejectDirectCallMessage(activity);
            });
            builder.setMessage(activity.getString(R.string.LN_CALL_DISCON_N_CALL));
            // The title is the caller's name only when the local database knows the user;
            // otherwise the alert has no title.
            UserInfo userInfo = DBHelper.getInstance().getUser(userCallNumber);
            if ( userInfo != null ) builder.setTitle(userInfo.getUserName());
            builder.create().show();
        }
    }

    public static void sendRejectDirectCallMessage(BaseActivity activity){

        HashMap<String, Object> changeCall = DataCash.getInstance().get(DataCashKeys.CASH_KEY_CHANGE_DIRECT_CALL);
        String sendUserCallNumber = (String)changeCall.get("userCallNumber");
        String roomId = (String)changeCall.get("roomId");
        String languageCode = (String)changeCall.get("languageCode");
        UserInfo userInfo = DBHelper.getInstance().getUser(sendUserCallNumber);
        // A language stored for the user locally overrides the one cached with the call, so the
        // reject text is built in the caller's language rather than the device's.
        if ( userInfo != null ) languageCode = userInfo.getLanguageCode();
        Resources resources = Utils.getLocalizedResources(activity, new Locale(languageCode));
        String msg = resources.getString(R.string.LN_FRIEND_DIRECTCALL_CANCEL);
        ChatXMPP.getInstance().sendDirectCallMsg(sendUserCallNumber, ArgoConstants.DirectCallSubType.MESSAGE_TYPE_DIRECT_REJECT.ordinal(), roomId, msg, 1);
    }

    public static void changeDirectCall(BaseActivity activity){
        HashMap<String, Object> changeCall = DataCash.getInstance().get(DataCashKeys.CASH_KEY_CHANGE_DIRECT_CALL);
        Intent sendIntent = new Intent(activity, DirectCallActivity.class);
        sendIntent.putExtra("type", "Reciever");
        sendIntent.putExtra("userCallNumber", (String) changeCall.get("userCallNumber"));
        sendIntent.putExtra("languageCode", (String) changeCall.get("languageCode"));
        sendIntent.putExtra("roomId", (String) changeCall.get("roomId"));
        sendIntent.putExtra("free", (String) changeCall.get("free"));
        sendIntent.putExtra("alreadyAccept", (String) changeCall.get("alreadyAccept"));
        // cancelDirectCall reads this start time to decide whether the delayed launch can still be
        // withdrawn.
        DataCash.getInstance().put("DirectCallStartTime", System.currentTimeMillis());

        // The intent travels in a message with what = 1001, and cancelDirectCall removes messages
        // with that same code; the 500 ms delay leaves a window in which a cancel can stop the
        // launch.
        Message msg = new Message();
        msg.what = 1001;
        msg.obj = sendIntent;
        activity.mBaseHandler.sendMessageDelayed(msg, 500);
    }


    // 로컬에서 Reject 처리
    public static void rejectDirectCall(String userCallNumber){
        // The listener is told first, so it hears of the reject even when no MainActivity exists
        // and the chat refresh is skipped.
        if ( directCallListener != null) directCallListener.onReject();
        if (MainActivity.getThis() == null) return;
        HashMap<String, Object> item = new HashMap<>();
        item.put("userCallNumber", userCallNumber);
        MainActivity.getThis().sendMessageToFragment(MainActivity.TARGET_CHAT, FragmentMessage.REFRESH, item);
    }


    // 로컬에서 Cancel 처리
    public static void cancelDirectCall(BaseActivity destroyActivity, String otherCallNumber, String reason){
        // The start time is removed whether or not it is used. Example: a start at 10,000 ms and a
        // cancel at 12,500 ms give diffTime 2, which is under 3, so the pending launch is removed.
        // A cancel at 13,000 ms gives 3 and leaves the launch in place.
        if (DataCash.getInstance().isDataInserted("DirectCallStartTime")) {
            long msgStartTime = DataCash.getInstance().getAndRemove("DirectCallStartTime");
            long now = System.currentTimeMillis();
            int diffTime = (int) (now - msgStartTime)/1000;
            CustomLog.e(MainActivity.CHAT_TAG, "TYPE CANCEL diffTime : " + diffTime);
            if (diffTime < 3){
                destroyActivity.mBaseHandler.removeMessages(1001);
            }
        }
        // The reason is stored only when MainActivity is absent or no listener is registered; a
        // registered listener consumes it through onCancel and returns.
        if (MainActivity.getThis() != null) {
            HashMap<String, Object> item = new HashMap<>();
            item.put("userCallNumber", otherCallNumber);
            MainActivity.getThis().sendMessageToFragment(MainActivity.TARGET_CHAT, FragmentMessage.REFRESH, item);
            if ( directCallListener != null) {
                directCallListener.onCancel(reason);
                return;
            }
        }
        // No listener to handle the cancel yet: keep the reason for later
        DataCash.getInstance().put("DirectCallCancel", reason);
    }
}
