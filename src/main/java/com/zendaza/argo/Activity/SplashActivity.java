/*
 * Launch screen that clears the launcher badge count and loads a fixed background and logo. On
 * Android 6.0 and later it then asks for microphone, camera, storage and phone-state permissions.
 * When no requested permission is denied, or straight away on older versions, it opens
 * LoginActivity after a half-second delay, passes the background index along and closes itself. A
 * single denial instead shows a toast, sends the user to the app's settings and finishes, so the
 * login screen is not reached on that path.
 */
package com.zendaza.argo.Activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;
import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.Utils;

import java.util.Arrays;

public class SplashActivity extends BaseActivity {

  private static final String TAG = "ARGO_SPLASH";

  /**
   * Request code handed to moveApplicationSetting when a permission is denied.
   */
  private static final int REQUEST_CODE_SETTING_ACTIVITY = 10;

  private static final String[] MANDATORY_PERMISSIONS = {
      Manifest.permission.RECORD_AUDIO,
      Manifest.permission.CAMERA,
      Manifest.permission.READ_EXTERNAL_STORAGE,
      Manifest.permission.READ_PHONE_STATE,
  };

  /**
   * Delay in milliseconds between the permission outcome and the switch to LoginActivity.
   */
  private static final int SPLASH_DEFAULT_TIME = 500;

  private static final int PERMISSIONS_REQUEST_RESULT = 101;

  private RelativeLayout mBackgroundLayout;

  /**
   * Forwarded to LoginActivity as the backgroundImageIndex extra; setSplashBackground sets it to 3
   * while it loads intro_bl_04.
   */
  private int mBackgroundImageIndex;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Set before super.onCreate so the value is already in place while BaseActivity's onCreate
    // runs.
    isMainSubActivity = false;
    super.onCreate(savedInstanceState);

    CustomLog.d(TAG, "ARLAUNCH SplashActivity onCreate ======================================");

    // Processing to set StatusBar to transparent
    getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    setStatusBarColor(Color.TRANSPARENT);

    // badge 초기화
    Utils.putSharedPrefInt(getString(R.string.pref_launcher_bagde_counter), 0);
    Utils.updateIconBadge(getApplicationContext(), 0);

    setContentView(R.layout.activity_splash);

    mBackgroundLayout = findViewById(R.id.splash_background);
    setSplashBackground();

    // Below Android 6.0 permissions are granted at install time, so the runtime request is skipped
    // and login starts directly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      requestPermissions(MANDATORY_PERMISSIONS, PERMISSIONS_REQUEST_RESULT);
    } else {
      startLoginActivity();
    }

  }

  @Override
  protected void onDestroy() {
    CustomLog.d(TAG, "ARLAUNCH SplashActivity onDestroy ======================================");
    super.onDestroy();
  }

  /**
   * 로그인 엑티비티 실행
   */
  private void startLoginActivity() {
    // The Handler binds to the main thread's looper because onCreate runs there.
    // overridePendingTransition(0, 0) removes the switch animation, and finish() takes the splash
    // off the back stack.
    new Handler().postDelayed(() -> {
      Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
      intent.putExtra("backgroundImageIndex", mBackgroundImageIndex);
      startActivity(intent);
      overridePendingTransition(0, 0);
      finish();
    }, SPLASH_DEFAULT_TIME);
  }

  @Override
  public void onBackPressed() {
    // 로딩 중에는 키테그레이션이 동작하지 않는 상태가 되도록 함
  }

  /**
   * 스플래시 화면 배경과 로고를 지정하는 함수
   */
  private void setSplashBackground() {

    mBackgroundImageIndex = 3;
    // A custom ViewTarget is used because the drawable becomes the RelativeLayout's background,
    // which an ImageView target cannot set.
    Glide.with(this).load(R.drawable.intro_bl_04).diskCacheStrategy(DiskCacheStrategy.SOURCE).dontAnimate()
	    .into(new ViewTarget<RelativeLayout, GlideDrawable>(mBackgroundLayout) {
	      @Override
	      public void onResourceReady(GlideDrawable resource,
		      GlideAnimation<? super GlideDrawable> glideAnimation) {
		this.view.setBackground(resource);
	      }
	    });
    Glide.with(this).load(R.drawable.logo_splash).diskCacheStrategy(DiskCacheStrategy.SOURCE)
	    .dontAnimate().into((ImageView) findViewById(R.id.splash_logo));
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    if (requestCode == PERMISSIONS_REQUEST_RESULT) {
      CustomLog.d(TAG, "Permission , " + Arrays.toString(grantResults) + ", " + Arrays.toString(
	      permissions));
      // An empty grantResults, which Android delivers when the request is interrupted, finds no
      // denial and falls through to startLoginActivity.
      for (int result : grantResults) {
	if (result == PackageManager.PERMISSION_DENIED) {
	  Toast.makeText(this, getString(R.string.LN_LOGIN_DENY_AUTHORITY), Toast.LENGTH_LONG)
	      .show();
	  // The splash finishes right after opening settings, so no login is started on this path.
	  moveApplicationSetting(REQUEST_CODE_SETTING_ACTIVITY);
	  finish();

	  return;
	}
      }
      startLoginActivity();
    }
  }
}
