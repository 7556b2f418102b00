/*
 * Turns each push message delivered to this IntentService into a status-bar notification.
 * onHandleIntent reads the type, text and sender, and drops everything when the all-alarms-off
 * preference is set. Marketing pushes and known senders are notified at once, known senders with
 * their stored name and profile image. Unknown senders go to a main-thread Handler, which fetches
 * an access token first when none is held, looks the sender up, stores the user and a friend row,
 * downloads the profile image and then notifies. showNotification bumps the launcher badge
 * counter, and sendNotification builds the notification with a circular large icon.
 */
package com.zendaza.argo.Service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.zendaza.argo.Async.ApiHelper;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Model.ChatContent;
import com.zendaza.argo.Model.FriendItem;
import com.zendaza.argo.Model.UserInfo;
import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.Kakao.GlobalApplication;
import com.zendaza.argo.Utils.Utils;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 */
public class GcmIntentService extends IntentService {

    /**
     * what codes for mHandler; GET_ACCESS_TOKEN ends by posting LOOKUP_USER with the same payload.
     */
    private static final int LOOKUP_USER = 101;
    private static final int GET_ACCESS_TOKEN = 102;

    private final String TAG = "GcmIntentService";
    /**
     * Every notification is posted with this one id, so each new push replaces the one already
     * shown.
     */
    public static final int NOTIFICATION_ID = 1;
    /**
     * Overwritten by each intent; IntentService handles intents one at a time on its worker
     * thread, and the Handler path copies these values into the message rather than reading them
     * later.
     */
    String notiText;
    private int msgType;
    String userCallNumber;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    /**
     * Bound to the main looper, so both lookups start on the main thread in the order the messages
     * were sent; arg1 carries the message type and obj a {sender, text} array.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case LOOKUP_USER:
                    // The sender, text and type travel with the message, so a push that arrives
                    // before it runs cannot change them.
                    String[] push = (String[]) msg.obj;
                    lookupUserInfo(push[0], msg.arg1, push[1]);
                    break;
                case GET_ACCESS_TOKEN:
                    getOAuthAccessToken((String[]) msg.obj, msg.arg1);
                    break;
            }
        }
    } ;

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        CustomLog.i(TAG, "received msg: " + extras.toString());

        if (!extras.isEmpty()) {
            // parseInt throws NumberFormatException when msg_type is missing or not a number; this
            // line sits outside the try below, so such a push ends the call with that exception.
            msgType = Integer.parseInt(extras.getString("msg_type"));
            String msg = extras.getString("msg");
            userCallNumber = extras.getString("sender");

            Utils.initSharedPref(getApplicationContext());
            // When the preference is set, the push is dropped before any database or badge work.
            boolean isNotiAlarmOff = Utils.getSharedPrefBoolean(getApplicationContext().getString(R.string.pref_all_ignore_alarm));
            if(isNotiAlarmOff){
                return;
            }
            // Created from the application context when absent, because the sender lookups below
            // read it.
            if(DBHelper.getInstance() == null)
                DBHelper.setInstance(getApplicationContext());

            if (msg != null) {
                try {
                    notiText = msg;
                    // Types are compared with MessageType ordinals, so the numbers sent in
                    // msg_type must follow that enum's declaration order.
                    if (msgType == ArgoConstants.MessageType.MESSAGE_TYPE_MARKETING.ordinal()) {
                        // Marketing pushes skip the sender lookup; with no user, the title falls
                        // back to APP_TYPE and the icon to the default profile image.
                        showNotification(null, null, msgType, notiText);
                    } else {
                        if (msgType == ArgoConstants.MessageType.MESSAGE_TYPE_DIRECT.ordinal()) {
                            // The custom extra must be JSON holding an integer st; the value is
                            // not kept, but a missing extra or key throws and the catch below
                            // drops the push.
                            JSONObject customJson = new JSONObject(extras.getString("custom"));
                            customJson.getInt("st");
                        } else if(msgType == ArgoConstants.MessageType.MESSAGE_TYPE_CHAT.ordinal()){
                            CustomLog.e(TAG, "SENDER : " +  userCallNumber);
                            // Chat text is cut at the last separator: A, separator, B becomes A,
                            // while A, separator, B, separator, C becomes A, separator, B. Text
                            // without a separator is left whole.
                            if(notiText.contains(ChatContent.TRANSLATE_SEPERATOR)){
                                notiText = msg.substring(0,notiText.lastIndexOf(ChatContent.TRANSLATE_SEPERATOR));
                            }
                        }

                        // Every non-marketing type reaches this lookup, including types that the
                        // branches above do not mention.
                        UserInfo senderInfo = DBHelper.getInstance().getUser(userCallNumber);
                        CustomLog.i(TAG, "gcm recved" + SystemClock.elapsedRealtime());
                        if (senderInfo != null) {
                            showNotification(senderInfo, DBHelper.getInstance().getUserProfileImg(userCallNumber), msgType, notiText);
                        }else {
                            // Without a token, the push goes through GET_ACCESS_TOKEN, which posts
                            // LOOKUP_USER itself once a token arrives.
                            if (ArgoConstants.ACCESS_TOKEN != null) {
                                Message message = new Message();
                                message.what = LOOKUP_USER;
                                message.arg1 = msgType;
                                message.obj = new String[]{userCallNumber, notiText};
                                mHandler.sendMessage(message);
                            } else {
                                Message message = new Message();
                                message.what = GET_ACCESS_TOKEN;
                                message.arg1 = msgType;
                                message.obj = new String[]{userCallNumber, notiText};
                                mHandler.sendMessage(message);
                            }
                        }
                    }

                } catch (Exception e) {
                    // Any failure above is printed, and the push produces no notification.
                    e.printStackTrace();
                }
            }
        }
    }

    // Put the message into a notification and post it.
    private void sendNotification(int type, int badgeCount, String title, String genderCode, String msg, byte[] iconByte) {

        // The large icon comes from the given image bytes, or else from the default profile
        // picture for genderCode.
        Bitmap bmp = null;

        if (iconByte != null) {
            bmp = BitmapFactory.decodeByteArray(iconByte, 0, iconByte.length);
        }
        // Bytes that do not decode as an image get the default icon too.
        if (bmp == null) {
            int icon = GlobalApplication.getDefaultProfileResId(genderCode);
            // The default profile resource must be a bitmap drawable for this cast to hold.
            bmp = ((BitmapDrawable) getResources().getDrawable(icon)).getBitmap();
        }

        NotificationManager mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setSmallIcon(R.drawable.app_icon);
        mBuilder.setLargeIcon(getCircleBitmap(bmp));
        if (title != null) {
            mBuilder.setContentTitle(title);
        } else {
            // With no sender, the title falls back to the app type string.
            mBuilder.setContentTitle(ArgoConstants.APP_TYPE);
        }

        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
        mBuilder.setContentText(msg);

        // badgeCount is -1 when showNotification found counting disabled, and it is passed through
        // unchanged.
        mBuilder.setNumber(badgeCount);
        mBuilder.setAutoCancel(true);

        // Opens the app's own launch activity; setPackage(null) clears the package set on the
        // launch intent.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName()).setPackage(null);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // Direct pushes get notiType directCall and four 100 ms pulses with 150 ms gaps. Chat,
        // file, add-friend and marketing pushes get notiType normal and two 250 ms pulses with 100
        // ms gaps. Other types get neither an extra nor a pattern.
        if (type == ArgoConstants.MessageType.MESSAGE_TYPE_DIRECT.ordinal()) {
            intent.putExtra("notiType", "directCall");
            long[] directVibrate = new long[]{0, 100, 150, 100, 150, 100, 150, 100, 150};
            mBuilder.setVibrate(directVibrate);
        }else if(
                type == ArgoConstants.MessageType.MESSAGE_TYPE_CHAT.ordinal()
                ||  type == ArgoConstants.MessageType.MESSAGE_TYPE_FILE.ordinal()
                ||  type == ArgoConstants.MessageType.MESSAGE_TYPE_ADD_FRIEND.ordinal()
                ||  type ==ArgoConstants.MessageType.MESSAGE_TYPE_MARKETING.ordinal()){
            intent.putExtra("notiType", "normal");
            long[] chatvibrate = new long[]{0, 250, 100, 250, 100};
            mBuilder.setVibrate(chatvibrate);
        }

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so the notiType of the latest push wins.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Crops the bitmap to an oval filling its bounds, which is a circle only when the source is
     * square. An opaque oval is drawn on a transparent canvas, then SRC_IN keeps source pixels
     * only inside the oval, so the paint colour never shows.
     */
    private Bitmap getCircleBitmap(Bitmap bitmap) {
        final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.RED);
        canvas.drawOval(rectF, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * Fetches a token, stores it in the shared ArgoConstants.ACCESS_TOKEN, then re-posts the same
     * push as LOOKUP_USER. A null body, or a reply without access_token, ends here with no
     * notification.
     */
    private void getOAuthAccessToken(final String[] push, final int type) {
        CustomLog.d(TAG, "ARLAUNCH " + "getOAuthAccessToken from GCM");
        ApiHelper.getInstance().getOAuthAccessToken(new CallbackHandler(getApplicationContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (responseBody == null) {
                    CustomLog.e(TAG, "ARLAUNCHDETAIL " + "getOAuthAccessToken from GCM Error");
                } else {
                    try {
                        String responseData = new String(responseBody);
                        JSONObject root = new JSONObject(responseData);
                        String accessToken = root.getString("access_token");
                        if (accessToken != null) {
                            ArgoConstants.ACCESS_TOKEN = accessToken;
                        }

                        CustomLog.d(TAG, "ARLAUNCHDETAIL " + "getOAuthAccessToken from GCM onSuccess > LOOKUP_USER");
                        Message message = new Message();
                        message.what = LOOKUP_USER;
                        message.arg1 = type;
                        message.obj = push;
                        mHandler.sendMessage(message);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });//getOAuthAccessToken
    }//****** getOAuthAccessToken

    // ****** lookupUserInfo
    private void lookupUserInfo(final String userId, final int type, final String text) {
        // Parses the reply as a UserInfo and stores it, together with a friend row marked NONE
        // with relation RECV and the user's mod date, then hands on to the image download. A parse
        // or insert failure is printed and nothing is posted. onFailure adds nothing to
        // CallbackHandler's handling, so a failed lookup posts no notification.
        ApiHelper.getInstance().lookupUserInfo(userId, new CallbackHandler(getApplicationContext()){
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String body = new String(responseBody);
                CustomLog.d(TAG, "lookupUserInfo CALL : " + body);

                try {
                    UserInfo user = Utils.parseJsonData(body, UserInfo.class);
                    FriendItem friendItem = new FriendItem();
                    friendItem.setFriendStatusCode("NONE");
                    friendItem.setFriendUserCallNumber(userId);
                    friendItem.setFriendUser(user);
                    friendItem.setRelationStatus(ArgoConstants.FriendRequestSubType.RECV.ordinal());
                    friendItem.setModDateGMT(user.getModDateGMT());

                    DBHelper.getInstance().insertUser(user);
                    DBHelper.getInstance().insertFriend(friendItem);
                    userProfileImgDownload(userId, user, type, text);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }//onSuccess

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
            }
        });//****** lookupUserInfo
    }

    private void userProfileImgDownload(final String userCallNumber, final UserInfo userInfo, final int type, final String text) {

        CustomLog.d(TAG, "userProfileImgDownload , " + userCallNumber);

        // A successful reply with a body is shown, and also stored when the check below allows it.
        // A failed request still notifies, with the default icon. A successful reply with no body
        // posts nothing.
        ApiHelper.getInstance().userProfileImgDownload(userCallNumber, new CallbackHandler(getApplicationContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                if (responseBody != null) {
                    CustomLog.d(TAG, "userProfileImgDownload CALL, " + "PROFILE_DOWNLOAD_DONE");
                    // Stored only when isInserted returns NO_DATA; the notification uses the
                    // downloaded bytes either way.
                    if (DBHelper.getInstance().isInserted(DBHelper.TABLE_PROFILE_IMG, userCallNumber) == DBHelper.NO_DATA) {
                        DBHelper.getInstance().insertProfileImg(userCallNumber, responseBody);
                    }
                    showNotification(userInfo, responseBody, type, text);

                }

            } // onSuccess

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                showNotification(userInfo, null, type, text);

            }
        });

    }////******userProfileImgDownload

    private void showNotification(UserInfo userInfo, byte[] profileimg, int type, String text) {

        // A stored counter of -1 turns badge counting off. Example: a stored 4 becomes 5, the
        // launcher badge shows 5 and 5 is saved back; a stored -1 stays -1 and is passed on.
        int badgeCount = Utils.getSharedPrefInt(getString(R.string.pref_launcher_bagde_counter));

        if (badgeCount != -1) {
            badgeCount += 1;
            Utils.updateIconBadge(getApplicationContext(), badgeCount);
            Utils.putSharedPrefInt(getString(R.string.pref_launcher_bagde_counter), badgeCount);
        }

        // A null user gives a notification with the default title and the default icon.
        if (userInfo != null) {
            sendNotification(type, badgeCount, userInfo.getUserName(), userInfo.getGenderCode(), text, profileimg);
        } else {
            sendNotification(type, badgeCount, null, null, text, profileimg);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
