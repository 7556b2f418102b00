package com.zendaza.argo.Base;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.RequestParams;
import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.Async.ApiHelper;
import com.google.gson.reflect.TypeToken;
import com.zendaza.argo.Async.SignalHelper;
import com.zendaza.argo.Async.VFHelper;
import com.zendaza.argo.Model.FriendItem;
import com.zendaza.argo.Model.RecommendVideoHostInfo;
import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.Others.DataCashKeys;
import com.zendaza.argo.Others.FragmentMessage;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.DataCash;
import com.zendaza.argo.Utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of every screen: runs the login-state check in onCreate and starts the direct-call screen
 * posted as message 1001.
 */
public class BaseActivity extends AppCompatActivity {

    private static final String TAG = "BaseActivity";

    /** Main-side screen; set before super.onCreate. Login-side screens set false. */
    public boolean isMainSubActivity = true;

    protected long backPressedTime = 0;

    @SuppressLint("HandlerLeak")
    public final Handler mBaseHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // 1001: start the Intent posted by DirectCallBridgeManger.changeDirectCall.
            if (msg.what == 1001 && msg.obj instanceof Intent) {
                startActivity((Intent) msg.obj);
            }
        }
    };

    public interface DoneListener {
        void done();
    }

    public interface CheckListener {
        void check(boolean check);
    }

    public interface DataListener {
        void get(String data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // false means the app is already restarting, so this screen stops here.
        if (!ArgoConstants.getArgoStateMgr().check(this)) {
            finish();
        }
    }

    public void setStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(color);
        }
    }

    /** Opens this app's page in the system settings. */
    public void moveApplicationSetting(int requestCode) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, requestCode);
    }

    /**
     * Asks the server to add the friend, which accepts instead when they sent a request (RECV).
     * The answered FriendItem updates the row of a received or ignored request, or is inserted;
     * then the friends tab is told and done (may be null) runs. flag is not read here.
     */
    public void checkRelationAndAddFriend(String userCallNumber, boolean flag, DoneListener done) {
        CustomLog.d(TAG, "checkRelationAndAddFriend " + userCallNumber);
        boolean hasRow = DBHelper.getInstance().getFriendRelation(userCallNumber) != DBHelper.NO_DATA;
        ApiHelper.getInstance().addFriend(userCallNumber, new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] data) {
                FriendItem item = Utils.parseJsonData(new String(data), FriendItem.class);
                if (hasRow) DBHelper.getInstance().updateFriendUser(item);
                else DBHelper.getInstance().insertFriend(item);
                sendUserMessage(MainActivity.TARGET_ALL, FragmentMessage.ADD_USER, userCallNumber);
                if (done != null) done.done();
            }
        });
    }

    /** Sends the message with {"userCallNumber"} to the target (12 the chats tab, 14 every tab) of the running main screen. */
    public static void sendUserMessage(int target, FragmentMessage message, String userCallNumber) {
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("userCallNumber", userCallNumber);
        if (MainActivity.getThis() != null) MainActivity.getThis().sendMessageToFragment(target, message, extras);
    }

    /** Asks the server to change the friend's status, stores what it accepted, then runs done. */
    public void changeFriendStatus(String userCallNumber, String status, DoneListener done) {
        RequestParams params = new RequestParams();
        params.add("friendStatusCode", status);
        ApiHelper.getInstance().friendStatusChange(userCallNumber, params, new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                FriendItem item = DBHelper.getInstance().getFriendUser(userCallNumber);
                item.setFriendStatusCode(status);
                DBHelper.getInstance().updateFriendUser(item);
                done.done();
            }
        });
    }

    /**
     * Fetches the recommended hosts over signalling: their call numbers go to
     * CASH_KEY_RECOMMEND_VIDEO_HOST_LIST and the JSON text to _RAW. On an error both stay as they
     * were. done may be null; it runs on the signalling thread.
     */
    public void getRecommendUserList(DoneListener done) {
        SignalHelper.getInstance().getRecommendVideo(json -> {
            if (!json.isEmpty()) {
                try {
                    List<String> hosts = Utils.parseJsonData(json, new TypeToken<ArrayList<String>>() {}.getType());
                    DataCash.getInstance().put(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_HOST_LIST, hosts);
                    DataCash.getInstance().put(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_HOST_LIST_RAW, json);
                } catch (Exception e) {
                    CustomLog.e(TAG, "getRecommendUserList: " + e.getMessage());
                }
            }
            if (done != null) done.done();
        });
    }

    /** Caches the own host info under CASH_KEY_RECOMMEND_VIDEO_HOST_INFO, then runs done. */
    public void lookupRecommendVideoHostInfo(DoneListener done) {
        VFHelper.getInstance().getRecommendVideoHostInfo(ArgoConstants.MY_CALL_NUMBER, new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] data) {
                try {
                    RecommendVideoHostInfo info = Utils.parseJsonData(new String(data), RecommendVideoHostInfo.class);
                    DataCash.getInstance().put(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_HOST_INFO, info);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                done.done();
            }
        });
    }

    /** Finishes after delay ms. */
    public void finishOnError(int delay) {
        finishOnError(delay, null);
    }

    /** Shows message (if any), then finishes after delay ms. Callable from any thread. */
    public void finishOnError(int delay, String message) {
        mBaseHandler.post(() -> {
            if (message != null) Utils.showSimpleToast(this, message);
            mBaseHandler.postDelayed(this::finish, delay);
        });
    }
}
