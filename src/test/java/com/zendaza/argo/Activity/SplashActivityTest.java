package com.zendaza.argo.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.zendaza.argo.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
  private static final String[] PERMISSIONS = {"android.permission.RECORD_AUDIO",
      "android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE",
      "android.permission.READ_PHONE_STATE"};

  /** Starts the app from its launcher intent and answers the splash's permission request. */
  private Activity launchAndAnswer(int... results) throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Class<? extends Activity> type =
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    Activity splash = Robolectric.buildActivity(type, launch).setup().get();
    assertEquals(101, shadowOf(splash).getLastRequestedPermission().requestCode);
    assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
        shadowOf(splash).getNextStartedActivityForResult().intent.getAction());
    shadowOf(splash).getNextStartedActivity();
    splash.onRequestPermissionsResult(101, PERMISSIONS, results);
    return splash;
  }

  @Test
  public void grantedPermissionsOpenLoginAfterTheDelay() throws Exception {
    int ok = PackageManager.PERMISSION_GRANTED;
    Activity splash = launchAndAnswer(ok, ok, ok, ok);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    assertEquals(null, shadowOf(splash).peekNextStartedActivity());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    Intent next = shadowOf(splash).getNextStartedActivity();
    assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    assertEquals(3, next.getIntExtra("backgroundImageIndex", -1));
    assertTrue(splash.isFinishing());
  }

  @Test
  public void oneDeniedPermissionOpensTheAppSettings() throws Exception {
    int ok = PackageManager.PERMISSION_GRANTED;
    Activity splash = launchAndAnswer(ok, PackageManager.PERMISSION_DENIED, ok, ok);
    assertEquals(splash.getString(R.string.LN_LOGIN_DENY_AUTHORITY), ShadowToast.getTextOfLatestToast());
    Intent next = shadowOf(splash).getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next.getAction());
    assertEquals("package:" + splash.getPackageName(), next.getDataString());
    assertTrue(splash.isFinishing());
  }
}
