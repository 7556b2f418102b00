/*
 * Tests how the push service turns incoming pushes into the single notification under
 * `GcmIntentService.NOTIFICATION_ID`. `push` builds the service intent with `msg_type` as the
 * type's ordinal string plus `msg`, `sender` and `custom`. It creates the service on the first
 * push of a test, then hands each later push to that instance through `replaceExtras` and
 * `handleIntent`. `posted` waits for the notification, and `alarmsOff` writes the all-alarms
 * preference. The tests cover a known chat sender, an unknown sender fetched from `api` and saved,
 * a second push following the first, suppression by preference or a missing direct-call subtype,
 * and marketing.
 */
package com.zendaza.argo.Service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.zendaza.argo.AppDriver;
import com.zendaza.argo.AppTest;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.ArgoConstants.MessageType;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.Utils;
import com.zendaza.argo.standin.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest extends AppTest {
  /**
   * Served by `api` or stored locally, these bytes are later compared byte for byte and decoded
   * for the notification icon.
   */
  private static final byte[] PNG = java.util.Base64.getDecoder().decode(
      "iVBORw0KGgoAAAANSUhEUgAAAAUAAAADCAIAAADUVFKvAAAAEElEQVR4nGP4z8CAjBgI8AF1yA7yBqYM2wAAAABJRU5ErkJggg=="); // 5x3
  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
  /**
   * Null until the first push of a test creates the service.
   */
  private IntentServiceController<GcmIntentService> service;

  /**
   * Delivers a push as the host does: the manifest's service started with the push's extras. As on
   * a device, a push that comes while the service runs goes to the same instance.
   */
  private void push(MessageType type, String msg, String sender, String custom) {
    Intent intent = new Intent(app, GcmIntentService.class).putExtra("msg_type", String.valueOf(type.ordinal()))
        .putExtra("msg", msg).putExtra("sender", sender).putExtra("custom", custom);
    // Fails here unless the manifest declares a service that resolves for this intent.
    assertNotNull(app.getPackageManager().resolveService(intent, 0));
    // Later pushes keep the same controller and overwrite the extras on its intent, so fields left
    // null by a push do not carry over from an earlier one.
    if (service == null) service = Robolectric.buildIntentService(GcmIntentService.class, intent).create();
    service.getIntent().replaceExtras(intent);
    service.handleIntent();
  }

  private void alarmsOff(boolean off) {
    // `commit` writes synchronously, so the next push already reads the new value.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_all_ignore_alarm), off).commit();
  }

  private Notification posted() throws InterruptedException {
    // Waits, since a push whose sender must first be looked up is posted later.
    AppDriver.waitFor(() -> shadowOf(nm).getNotification(GcmIntentService.NOTIFICATION_ID) != null);
    return shadowOf(nm).getNotification(GcmIntentService.NOTIFICATION_ID);
  }

  @Test
  public void aChatPushFromAFriendShowsTheirNameAndTheTextBeforeTheMarker() throws Exception {
    AppDriver.signInToMain();
    ApiServer.User friend = api.addUser("55501234", "Mina");
    DBHelper.getInstance().insertUser(friend.info);
    DBHelper.getInstance().insertProfileImg("55501234", PNG);
    // Only the text before the marker character becomes the notification text.
    push(MessageType.MESSAGE_TYPE_CHAT, "hi thereᆠ12", "55501234", null);
    Notification n = posted();
    assertEquals("Mina", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("hi there", n.extras.getString(Notification.EXTRA_TEXT));
    // The large icon is decoded from the stored picture, so its size must match the image's 5 by
    // 3.
    assertEquals(5, n.getLargeIcon().getBitmap().getWidth());
    assertEquals(3, n.getLargeIcon().getBitmap().getHeight());
    // Tapping launches the package's launcher activity with `notiType` set to normal.
    Intent tap = shadowOf(n.contentIntent).getSavedIntent();
    assertEquals("normal", tap.getStringExtra("notiType"));
    assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(), tap.getComponent());
    // Each posted push raises the badge counter, here from 0 to 1.
    assertEquals(1, Utils.getSharedPrefInt(app.getString(R.string.pref_launcher_bagde_counter)));
  }

  @Test
  public void aPushFromAnUnknownSenderIsShownAfterTheLookupAndTheSenderIsStored() throws Exception {
    AppDriver.signInToMain();
    api.addUser("55507777", "Jun");
    api.setImage("55507777", PNG);
    // With the token cleared, the service must obtain one itself before the lookup succeeds.
    ArgoConstants.ACCESS_TOKEN = null;
    push(MessageType.MESSAGE_TYPE_ADD_FRIEND, "Jun wants to be friends", "55507777", null);
    assertEquals("Jun", posted().extras.getString(Notification.EXTRA_TITLE));
    assertNotNull(ArgoConstants.ACCESS_TOKEN);
    // The unknown sender is saved with name, a RECV relation for a friend request and the served
    // image.
    assertEquals("Jun", DBHelper.getInstance().getUser("55507777").getUserName());
    assertEquals(ArgoConstants.FriendRequestSubType.RECV.ordinal(), DBHelper.getInstance().getFriendRelation("55507777"));
    assertArrayEquals(PNG, DBHelper.getInstance().getUserProfileImg("55507777"));
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes images as a device does: bytes that are no image give null
  public void aPushFromAnUnknownSenderKeepsItsTextWhenAnotherFollowsAndABadImageGivesTheDefaultIcon() throws Exception {
    AppDriver.signInToMain();
    api.addUser("55507777", "Jun");
    // Bytes that decode to no image.
    api.setImage("55507777", new byte[]{1, 2, 3});
    DBHelper.getInstance().insertUser(api.addUser("55501234", "Mina").info);
    // Jun needs a lookup while Mina is already stored, so Mina's chat may be posted first.
    push(MessageType.MESSAGE_TYPE_ADD_FRIEND, "Jun wants to be friends", "55507777", null);
    push(MessageType.MESSAGE_TYPE_CHAT, "hi", "55501234", null);
    // The wait ends once Jun's notification holds the id, and its text must still be Jun's own
    // rather than Mina's "hi".
    AppDriver.waitFor(() -> "Jun".equals(shadowOf(nm).getNotification(GcmIntentService.NOTIFICATION_ID).extras.getString(Notification.EXTRA_TITLE)));
    Notification n = shadowOf(nm).getNotification(GcmIntentService.NOTIFICATION_ID);
    assertEquals("Jun wants to be friends", n.extras.getString(Notification.EXTRA_TEXT));
    // A picture that fails to decode still leaves a large icon.
    assertNotNull(n.getLargeIcon());
  }

  @Test
  public void withAlarmsOffOrADirectCallWithoutItsSubTypeNothingIsPosted() throws Exception {
    AppDriver.signInToMain();
    DBHelper.getInstance().insertUser(api.addUser("55501234", "Mina").info);
    String badge = app.getString(R.string.pref_launcher_bagde_counter);
    // With alarms off, this chat push must post nothing.
    alarmsOff(true);
    push(MessageType.MESSAGE_TYPE_CHAT, "hi", "55501234", null);
    alarmsOff(false);
    // A direct push whose custom JSON lacks `st` posts nothing either, and neither push raises the
    // badge.
    push(MessageType.MESSAGE_TYPE_DIRECT, "Mina calls", "55501234", "{}");
    assertNull(shadowOf(nm).getNotification(GcmIntentService.NOTIFICATION_ID));
    assertEquals(0, Utils.getSharedPrefInt(badge));
    // With `st` present the direct push is posted, and its tap intent carries the direct-call
    // type.
    push(MessageType.MESSAGE_TYPE_DIRECT, "Mina calls", "55501234", "{\"st\":0}");
    assertEquals("directCall", shadowOf(posted().contentIntent).getSavedIntent().getStringExtra("notiType"));
  }

  @Test
  public void aMarketingPushIsShownAtOnceUnderTheAppsName() throws Exception {
    push(MessageType.MESSAGE_TYPE_MARKETING, "Gems half price today", null, null);
    Notification n = shadowOf(nm).getNotification(GcmIntentService.NOTIFICATION_ID);
    assertEquals(ArgoConstants.APP_TYPE, n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Gems half price today", n.extras.getString(Notification.EXTRA_TEXT));
  }
}
