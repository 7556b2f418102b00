package com.zendaza.argo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.zendaza.argo.standin.ApiServer;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): starts the stand-in servers, then the app from its launcher
 * intent, grants the splash's permissions, presses sign-in, and prints each screen it reaches with
 * its visible texts, saving a PNG of each under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
  @Test
  public void start() throws Exception {
    ApiServer api = AppDriver.startServers();
    try {
      Activity splash = AppDriver.launch();
      show(splash);
      AppDriver.grantPermissions(splash);
      Activity login = AppDriver.next(splash);
      show(login);
      login.findViewById(R.id.login_sign_in).performClick();
      Activity main = AppDriver.next(login);
      show(main);
    } finally {
      api.stop();
    }
  }

  private static void show(Activity screen) throws Exception {
    for (int i = 0; i < 50; i++) { // lets Glide's loads land
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
      Thread.sleep(10);
    }
    String name = screen.getClass().getSimpleName();
    File png = new File("target/screens/" + name + ".png");
    AppDriver.savePng(screen, png);
    System.out.println("== " + name + " (" + png + ")");
    for (String text : AppDriver.visibleTexts(screen)) System.out.println("   " + text);
  }
}
