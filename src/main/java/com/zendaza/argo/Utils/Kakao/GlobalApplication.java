package com.zendaza.argo.Utils.Kakao;

import android.app.Application;
import android.content.Context;

import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.BuildConfig;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.Utils;

/**
 * The app's Application: keeps the application context, sets up ArgoConstants for the build's
 * server type, then the preferences and the database.
 */
public class GlobalApplication extends Application {

    private static Context mAppContext;

    public static Context getAppContext() {
        return mAppContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mAppContext = getApplicationContext();
        // The constructor reads SERVER_TYPE and the flavor flags, and DBHelper reads USER_DB_NAME.
        ArgoConstants.SERVER_TYPE = ArgoConstants.ServerType.valueOf(BuildConfig.SERVER_TYPE);
        new ArgoConstants();
        Utils.initSharedPref(this);
        DBHelper.setInstance(this);
    }

    public static int getDefaultProfileResId(String genderCode) {
        return getDefaultProfileResId(genderCode, false, false);
    }

    /**
     * Placeholder avatar (a bitmap drawable) for a gender code; any other code, null or "" gets
     * the blank photo. The two flags don't change the choice.
     */
    public static int getDefaultProfileResId(String genderCode, boolean b2, boolean isMyProfile) {
        if (ArgoConstants.GENDER_MALE.equals(genderCode)) return R.drawable.img_profile_male;
        if (ArgoConstants.GENDER_FEMALE.equals(genderCode)) return R.drawable.img_profile_female;
        return R.drawable.img_photo;
    }
}
