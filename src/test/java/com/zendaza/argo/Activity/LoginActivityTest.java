/*
 * Robolectric tests that drive the app through AppDriver against the api fake inherited from
 * AppTest. They cover five paths: a successful sign-in, a sign-in that fails because the fake
 * server is stopped, the terms page, a rejected token, and MainActivity opened with no login or no
 * token. The last two expect a restart at SplashActivity. Tests change ArgoConstants statics such
 * as ACCESS_TOKEN directly.
 */
package com.zendaza.argo.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.zendaza.argo.AppDriver;
import com.zendaza.argo.AppTest;
import com.zendaza.argo.Async.ApiHelper;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.Utils;

import cz.msebera.android.httpclient.Header;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void signInFromTheLauncherReachesTheFriendsTabWithTheOwnRow() throws Exception {
    Activity main = AppDriver.signInToMain();
    assertTrue(main instanceof MainActivity);
    assertEquals(main, MainActivity.getThis());
    // The name comes from the fake API's record for the signed-in call number; it must start with
    // "Guest ".
    String name = api.user(ArgoConstants.MY_CALL_NUMBER).info.getUserName();
    assertTrue(name.startsWith("Guest "));
    AppDriver.waitFor(() -> AppDriver.visibleTexts(main).contains(name));
    // Sign-in must also persist the call number under this preference key.
    assertEquals(ArgoConstants.MY_CALL_NUMBER, Utils.getSharedPrefString("myUserCallNumber"));
  }

  @Test
  public void aFailedSignInLeavesTheUserOnTheLoginScreen() throws Exception {
    Activity splash = AppDriver.launch();
    AppDriver.grantPermissions(splash);
    Activity login = AppDriver.next(splash);
    // Stopping the fake server after the login screen appears makes the sign-in request fail.
    api.stop();
    View signIn = login.findViewById(R.id.login_sign_in);
    signIn.performClick();
    // The button stays disabled while the request is in flight and is enabled again once it fails.
    assertFalse(signIn.isEnabled());
    AppDriver.waitFor(signIn::isEnabled);
    assertEquals(login.getString(R.string.LN_LOGIN_NETWORK_BAD), ShadowToast.getTextOfLatestToast());
    assertFalse(login.isFinishing());
    // No further screen was started.
    assertNull(shadowOf(login).peekNextStartedActivity());
  }

  @Test
  public void theTermsLinkOpensItsPageBeforeSignIn() throws Exception {
    Activity splash = AppDriver.launch();
    AppDriver.grantPermissions(splash);
    Activity login = AppDriver.next(splash);
    login.findViewById(R.id.login_terms).performClick();
    Activity page = AppDriver.next(login);
    assertTrue(page instanceof LoginWebViewActivity);
    assertFalse(page.isFinishing());
    WebView webView = page.findViewById(R.id.webview);
    assertEquals(ArgoConstants.TERMS_SERVICE_URL, shadowOf(webView).getLastLoadedUrl());
  }

  @Test
  public void anInvalidTokenRestartsTheApp() throws Exception {
    // A token value the fake API rejects. onSuccess is left empty, so only CallbackHandler's own
    // handling of the rejection can cause the restart.
    ArgoConstants.ACCESS_TOKEN = "expired";
    ApiHelper.getInstance().lookupUserInfo("12345678", new CallbackHandler(app) {
      @Override
      public void onSuccess(int statusCode, Header[] headers, byte[] body) {
      }
    });
    AppDriver.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
    Intent restart = shadowOf(app).getNextStartedActivity();
    assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
    // The restart must clear the task, not just put a splash screen on top of it.
    assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
  }

  @Test
  public void aMainSideScreenRestartsInsteadOfShowingWhenLoggedOutOrWithoutToken() throws Exception {
    // A fresh MainActivity with nobody signed in.
    assertRestarts(Robolectric.buildActivity(MainActivity.class).setup().get());
    AppDriver.signInToMain().finish();
    // A signed-in session with the token removed, to check the second condition on its own.
    ArgoConstants.ACCESS_TOKEN = null;
    assertRestarts(Robolectric.buildActivity(MainActivity.class).setup().get());
  }

  private static void assertRestarts(Activity screen) {
    assertTrue(screen.isFinishing());
    // The finishing screen must not become the instance that MainActivity.getThis reports.
    assertNotSame(screen, MainActivity.getThis());
    Intent restart = shadowOf(screen).getNextStartedActivity();
    assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
  }
}
