package com.zendaza.argo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.standin.ApiServer;
import com.zendaza.argo.standin.SignalServer;
import com.zendaza.argo.standin.XmppServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Does the host's part for tests and the start example: servers, launch, permissions, waits. */
public class AppDriver {
  private static final Map<Activity, ActivityController<?>> CONTROLLERS = new WeakHashMap<>();
  public static final String[] PERMISSIONS = {"android.permission.RECORD_AUDIO",
      "android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE",
      "android.permission.READ_PHONE_STATE"};

  /** The XMPP stand-in, started once and shared: each API stand-in adds its users' accounts. */
  public static XmppServer xmpp;

  /** The signalling stand-in of the last startServers(). */
  public static SignalServer signal;

  /**
   * Starts the API, signalling and XMPP stand-ins on loopback and points the app's server settings
   * at them; the API's server info gives the signalling address.
   */
  public static ApiServer startServers() throws IOException, InterruptedException {
    ApiServer api = new ApiServer();
    api.start();
    if (signal != null) signal.end();
    signal = new SignalServer(api::hosts);
    api.setWsUrl(signal.begin(), "");
    ArgoConstants.API_SERVER_URL = api.apiUrl();
    ArgoConstants.OAUTH_API_URL = api.oauthUrl();
    ArgoConstants.FILESERVER_URL = "http://127.0.0.1";
    ArgoConstants.FILESERVER_PORT = String.valueOf(api.port());
    ArgoConstants.TRANSLATE_BASE_URL = api.translateUrl();
    if (xmpp == null) {
      xmpp = new XmppServer();
      xmpp.start();
    }
    ArgoConstants.OPENFIRE_URL = XmppServer.HOST;
    ArgoConstants.OPENFIRE_PORT = String.valueOf(xmpp.port());
    api.onNewUser = xmpp::addAccount;
    return api;
  }

  /** Starts the app from its launcher intent, as the launcher does, on a device with an id. */
  public static Activity launch() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    return start(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
  }

  /** Answers the splash's permission request as the system would. */
  public static void answerPermissions(Activity splash, int... results) {
    shadowOf(splash).getNextStartedActivityForResult();
    shadowOf(splash).getNextStartedActivity();
    splash.onRequestPermissionsResult(101, PERMISSIONS, results);
  }

  public static void grantPermissions(Activity splash) {
    int ok = PackageManager.PERMISSION_GRANTED;
    answerPermissions(splash, ok, ok, ok, ok);
  }

  /** From the launcher through the splash and the sign-in control to the main screen. */
  public static Activity signInToMain() throws Exception {
    Activity splash = launch();
    grantPermissions(splash);
    Activity login = next(splash);
    login.findViewById(R.id.login_sign_in).performClick();
    return next(login);
  }

  public static <T extends Activity> T start(Class<T> type, Intent intent) {
    ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
    CONTROLLERS.put(controller.get(), controller);
    return controller.get();
  }

  /** Hands a finished screen's result to the screen that started it for one. */
  public static void deliverResult(Activity from, Activity to) {
    shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
  }

  /** Brings a screen back to the front, as when the one above it closes. */
  public static void resume(Activity activity) {
    CONTROLLERS.get(activity).pause().resume();
  }

  /** Runs the main looper, letting loopj's threads work, until the screen starts another one. */
  public static Activity next(Activity from) throws InterruptedException {
    waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
    Intent intent = shadowOf(from).getNextStartedActivity();
    try {
      return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
  }

  public static void waitFor(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      Thread.sleep(10);
    }
    if (!condition.getAsBoolean()) throw new AssertionError("timed out");
  }

  /** Sends the user a chat message with that JSON body over another account's XMPP connection. */
  public static void sendToUser(XMPPTCPConnection from, JSONObject body) throws Exception {
    Message message = new Message(ArgoConstants.MY_CALL_NUMBER + "@" + ArgoConstants.OPENFIRE_URL, body.toString());
    message.setType(Message.Type.chat);
    from.sendStanza(message);
  }

  /** The object at that path of fields, private ones too: what the app and the org.webrtc stand-in keep inside. */
  @SuppressWarnings("unchecked")
  public static <T> T field(Object o, String... path) {
    try {
      for (String name : path) {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        o = f.get(o);
      }
      return (T) o;
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** The texts a user sees on the screen, in layout order. */
  public static List<String> visibleTexts(Activity activity) {
    return visibleTexts(activity.getWindow().getDecorView());
  }

  public static List<String> visibleTexts(View view) {
    List<String> texts = new ArrayList<>();
    collect(view, texts);
    return texts;
  }

  private static void collect(View view, List<String> texts) {
    if (!view.isShown()) return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      texts.add(((TextView) view).getText().toString());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }
  }

  /** Draws the screen into a PNG (needs Robolectric's native graphics). */
  public static void savePng(Activity activity, File file) throws IOException {
    View root = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
