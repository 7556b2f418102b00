/*
 * Tracks whether the app is logged in or out in a lazily created singleton, and checks each
 * BaseActivity against that state. In the logged-out state, check calls Utils.RestartApp for
 * MainActivity or a screen flagged isMainSubActivity. In the logged-in state, check restores
 * missing session values into ArgoConstants from shared preferences, the local user database, the
 * default locale and the telephony service. It calls Utils.RestartApp and returns false when the
 * token, call number or user record cannot be found. Opening any other screen while logged in
 * switches the state to logged out, so setLogin must be called again.
 */
package com.zendaza.argo.Base;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.Model.UserInfo;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.Utils;

import java.util.Locale;

import org.jivesoftware.smack.util.StringUtils;

public class ArgoStateMgr {
    /**
     * volatile makes the fully built instance visible to other threads during the unsynchronized
     * first check in getInstance.
     */
    private static volatile ArgoStateMgr argoStateMgr = null;
    private AppState mState;

    private enum AppState {
        STATE_LOGOUT, STATE_LOGIN
    }

    private ArgoStateMgr() {
        mState = null;
        setState(AppState.STATE_LOGOUT);
    }

    /**
     * The outer check skips locking once the instance exists. The inner check stops two threads
     * that both saw null from each building an instance.
     */
    public static ArgoStateMgr getInstance() {
        if (argoStateMgr == null) {
            synchronized (ArgoStateMgr.class) {
                if (argoStateMgr == null) {
                    argoStateMgr = new ArgoStateMgr();
                }
            }
        }
        return argoStateMgr;
    }

    private AppState getState() {
        if (mState == null) {
            mState = AppState.STATE_LOGOUT;
        }
        return mState;
    }

    private void setState(AppState appState) {
        mState = appState;
    }

    public void setLogin() {
        setState(AppState.STATE_LOGIN);
    }

    public void setLogout() {
        setState(AppState.STATE_LOGOUT);
    }

    public boolean isLogin() {
        return getState() == AppState.STATE_LOGIN;
    }

    /**
     * Example: while logged in, opening a screen that is neither MainActivity nor flagged
     * isMainSubActivity switches the state to logged out and returns true. A later check on
     * MainActivity then calls Utils.RestartApp and returns false, unless setLogin ran in between.
     */
    public synchronized boolean check(BaseActivity activity) {
        switch (getState()) {
            case STATE_LOGOUT:
                if (!activity.isMainSubActivity && !(activity instanceof MainActivity)) {
                    return true;
                }
                Utils.RestartApp(activity);
                return false;
            case STATE_LOGIN:
                if (activity.isMainSubActivity || activity instanceof MainActivity) {
                    if (!checkMandatoryValueAtLoginState(activity)) {
                        Utils.RestartApp(activity);
                        return false;
                    }

                } else {
                    setState(AppState.STATE_LOGOUT);
                }
                break;
        }
        return true;
    }

    //필수 값을 채울 수 없어 restart 처리해야 하는 경우 false
    private boolean checkMandatoryValueAtLoginState(Activity activity) {
        if (StringUtils.isNullOrEmpty(ArgoConstants.ACCESS_TOKEN)) return false;

        // The call number is recovered from shared preferences before the user record is looked
        // up, because that database lookup is keyed by MY_CALL_NUMBER.
        if (StringUtils.isNullOrEmpty(ArgoConstants.MY_CALL_NUMBER)) {
            String account = Utils.getSharedPrefString("myUserCallNumber");
            if (StringUtils.isNullOrEmpty(account)) return false;
            ArgoConstants.setMyCallNumber(account);
        }

        if (null == ArgoConstants.MY_USER_INFO) {
            UserInfo userInfo = DBHelper.getInstance().getUser(ArgoConstants.MY_CALL_NUMBER);
            if (null == userInfo) {
                return false;
            }
            ArgoConstants.setMyUserInfo(userInfo);
        }

        if (StringUtils.isNullOrEmpty(ArgoConstants.LANGUAGE_CODE)) {
            // Example: a Chinese locale with country TW gives "zh-TW", while English gives just
            // "en".
            ArgoConstants.LANGUAGE_CODE = Locale.getDefault().getLanguage();
            if ("zh".equals(ArgoConstants.LANGUAGE_CODE)) {
                ArgoConstants.LANGUAGE_CODE = ArgoConstants.LANGUAGE_CODE + "-" + Locale.getDefault().getCountry();
            }
        }

        if (StringUtils.isNullOrEmpty(ArgoConstants.NETWORK_COUNTRY_CODE)) {
            TelephonyManager manager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);

            // Tries the SIM country, then the network country, then the locale country. The first
            // two are upper-cased, so "us" becomes "US".
            ArgoConstants.NETWORK_COUNTRY_CODE = manager.getSimCountryIso().toUpperCase();
            if (StringUtils.isNullOrEmpty(ArgoConstants.NETWORK_COUNTRY_CODE)) {
                ArgoConstants.NETWORK_COUNTRY_CODE = manager.getNetworkCountryIso().toUpperCase();

                if (StringUtils.isNullOrEmpty(ArgoConstants.NETWORK_COUNTRY_CODE)) {
                    ArgoConstants.NETWORK_COUNTRY_CODE = Locale.getDefault().getCountry();
                }
            }
        }

        if (StringUtils.isNullOrEmpty(ArgoConstants.DOWNLOAD_IMAGE_STORAGE_PATH) ||
                StringUtils.isNullOrEmpty(ArgoConstants.DOWNLOAD_ITEM_STORAGE_PATH) ||
                StringUtils.isNullOrEmpty(ArgoConstants.CONTENT_DOWNLOAD_PATH) ||
                StringUtils.isNullOrEmpty(ArgoConstants.CONTENT_SHARE_PATH) ||
                StringUtils.isNullOrEmpty(ArgoConstants.CONTENT_VIDEO_PATH)) {
            ArgoConstants.initFilePath(activity);
        }
        // Only a missing token, call number or user record returns false. Language, country and
        // paths are filled in but not verified.
        return true;
    }
}
