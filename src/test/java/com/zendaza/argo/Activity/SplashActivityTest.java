/*
 * Robolectric tests of the splash screen's permission step. AppDriver launches the splash screen,
 * and each test first sees a permission request with code 101. If every permission is granted, the
 * login screen opens after a delay. If one is denied, a toast shows and the app's settings page
 * opens. In both cases the splash screen finishes.
 */
package com.zendaza.argo.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.zendaza.argo.AppDriver;
import com.zendaza.argo.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
  @Test
  public void grantedPermissionsOpenLoginAfterTheDelay() throws Exception {
    Activity splash = AppDriver.launch();
    assertEquals(101, shadowOf(splash).getLastRequestedPermission().requestCode);
    AppDriver.grantPermissions(splash);
    // Nothing may start 400 ms after the grant, but something must start by 500 ms. Together these
    // two idles pin the launch delay between those bounds.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    assertNull(shadowOf(splash).peekNextStartedActivity());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    Intent next = shadowOf(splash).getNextStartedActivity();
    assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    // The login screen is told which background image to use, and with the grants alone that index
    // comes out as 3.
    assertEquals(3, next.getIntExtra("backgroundImageIndex", -1));
    assertTrue(splash.isFinishing());
  }

  @Test
  public void oneDeniedPermissionOpensTheAppSettings() throws Exception {
    Activity splash = AppDriver.launch();
    int ok = PackageManager.PERMISSION_GRANTED;
    // Only the second of the four answers is a denial, which is enough to take the settings path.
    AppDriver.answerPermissions(splash, ok, PackageManager.PERMISSION_DENIED, ok, ok);
    assertEquals(splash.getString(R.string.LN_LOGIN_DENY_AUTHORITY), ShadowToast.getTextOfLatestToast());
    Intent next = shadowOf(splash).getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next.getAction());
    // The settings intent targets this app through a "package:" URI built from its own package
    // name.
    assertEquals("package:" + splash.getPackageName(), next.getDataString());
    assertTrue(splash.isFinishing());
  }
}
