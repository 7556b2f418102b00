/*
 * Signs in through a chain of three server calls, each started only from the success of the one
 * before: an access token, then the user sign-in, then the server info. Each step keeps what it
 * reads in static ArgoConstants fields, the DB, shared preferences or the DataCash cache. The last
 * step marks the login, opens MainActivity and closes this screen. A failed request, or a body a
 * step cannot read, enables the button again, so the next tap starts the chain over from the
 * token.
 */
package com.zendaza.argo.Activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.zendaza.argo.Async.ApiHelper;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.Base.DeviceInfo;
import com.zendaza.argo.Model.ServerInfo;
import com.zendaza.argo.Model.UserInfo;
import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.Others.DataCashKeys;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.DataCash;
import com.zendaza.argo.Utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Login screen: signs in with the app's own server (token, sign-in, server info), stores what the
 * main side needs, then opens MainActivity. A failed step leaves the screen for another try.
 */
public class LoginActivity extends BaseActivity {

    /**
     * Tag for this screen's CustomLog lines.
     */
    private static final String TAG = "ARGO_LOGIN";

    /**
     * Disabled for as long as a chain runs, so a second tap cannot start another chain; LoginStep
     * enables it again on any failure.
     */
    private View mSignIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Login-side screen.
        isMainSubActivity = false;
        // The flag is set before super.onCreate, so it is already in place while the base class's
        // onCreate runs.
        super.onCreate(savedInstanceState);

        // Lets the layout run under the status bar; with the transparent bar set next, the
        // background shows through it.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setStatusBarColor(Color.TRANSPARENT);
        setContentView(R.layout.activity_login);

        // The splash hands over its background index; 3 is intro_bl_04, the only one it uses.
        if (getIntent().getIntExtra("backgroundImageIndex", 3) == 3) {
            // Because the default is 3, a missing extra also gets this background.
            findViewById(R.id.login_background).setBackgroundResource(R.drawable.intro_bl_04);
        }

        // signIn sends this as the device id.
        DeviceInfo.getInstance().setImei(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));

        mSignIn = findViewById(R.id.login_sign_in);
        mSignIn.setOnClickListener(v -> {
            // Disabled before the first request goes out, so it cannot be tapped again while the
            // chain runs.
            mSignIn.setEnabled(false);
            requestToken();
        });
        findViewById(R.id.login_terms).setOnClickListener(v -> openWebView(ArgoConstants.TERMS_SERVICE_URL));
        findViewById(R.id.login_privacy).setOnClickListener(v -> openWebView(ArgoConstants.PRIVACY_POLICY_URL));
    }

    /**
     * Shows a terms or privacy page in the app's own web view, passed as the "url" extra.
     */
    private void openWebView(String url) {
        Intent intent = new Intent(this, LoginWebViewActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    /** Each step's handler: a failure, or a body that can't be read, gives the button back. */
    private abstract class LoginStep extends CallbackHandler {
        /**
         * The activity is passed as the handler's context.
         */
        LoginStep() {
            super(LoginActivity.this);
        }

        /**
         * Reads one step's body; any exception it throws is treated like a failed request.
         */
        abstract void read(String body) throws Exception;

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] body) {
            try {
                // A null body fails inside the try, so it is caught too and gives the button back.
                read(new String(body));
            } catch (Exception e) {
                CustomLog.e(TAG, "login step failed : " + e);
                mSignIn.setEnabled(true);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
            // The base handling runs first, then the button is enabled for another try.
            super.onFailure(statusCode, headers, body, error);
            mSignIn.setEnabled(true);
        }
    }

    private void requestToken() {
        ApiHelper.getInstance().getOAuthAccessToken(new LoginStep() {
            @Override
            void read(String body) throws Exception {
                // The token is kept in the static ArgoConstants.ACCESS_TOKEN before signIn is
                // called.
                ArgoConstants.ACCESS_TOKEN = new JSONObject(body).getString("access_token");
                signIn();
            }
        });
    }

    private void signIn() {
        ApiHelper.getInstance().signIn(new LoginStep() {
            @Override
            void read(String body) throws Exception {
                UserInfo userInfo = Utils.parseJsonData(body, UserInfo.class);
                // The body is parsed a second time for chatPassword; if that key is missing, the
                // exception comes before anything is stored.
                String chatPassword = new JSONObject(body).getString("chatPassword");
                DBHelper.getInstance().checkInsertUser(userInfo);
                ArgoConstants.setMyCallNumber(userInfo.getUserCallNumber());
                ArgoConstants.setMyUserInfo(userInfo);
                ArgoConstants.CHAT_PASSWORD = chatPassword;
                // The call number is also saved to shared preferences, so it stays after the app
                // closes.
                Utils.putSharedPrefString("myUserCallNumber", userInfo.getUserCallNumber());
                requestServerInfo();
            }
        });
    }

    private void requestServerInfo() {
        ApiHelper.getInstance().getServerInfo(new LoginStep() {
            @Override
            void read(String body) {
                ServerInfo serverInfo = Utils.parseJsonData(body, ServerInfo.class);
                DataCash.getInstance().put(DataCashKeys.CASH_KEY_SERVER_INFO, serverInfo);
                // A body without a vfServer fails here and gives the button back, but the
                // ServerInfo has already been put in DataCash.
                ArgoConstants.VF_SERVER_URL = serverInfo.getVfServer().serverUrl;
                startMainActivity();
            }
        });
    }

    private void startMainActivity() {
        ArgoConstants.getArgoStateMgr().setLogin();
        ArgoConstants.initFilePath(this);
        // Users reported from recommended videos this session: call number to report time.
        DataCash.getInstance().put(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_REPORT_USER_LIST, new HashMap<String, String>());
        startActivity(new Intent(this, MainActivity.class));
        // No transition animation; finish then takes the login screen off the back stack.
        overridePendingTransition(0, 0);
        finish();
    }
}
