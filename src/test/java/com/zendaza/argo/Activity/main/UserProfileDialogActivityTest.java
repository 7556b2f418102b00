/*
 * Tests the profile of another user. One test covers a friend's profile: it shows their like
 * count, can make them a favourite and opens a chat. The other covers a profile opened from the
 * call history, which offers only a report. Users are added to the API server and also inserted
 * into the local database. The database is emptied before each test, and AppTest signs out and
 * empties it again afterwards.
 */
package com.zendaza.argo.Activity.main;

import static com.zendaza.argo.AppDriver.visibleTexts;
import static com.zendaza.argo.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.AppDriver;
import com.zendaza.argo.AppTest;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Dialog.ReportDialog;
import com.zendaza.argo.Model.LikeItModel;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.standin.ApiServer;

import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UserProfileDialogActivityTest extends AppTest {

  @Before
  public void clearTheDb() {
    DBHelper.getInstance().dropAllTable();
  }

  @Test
  public void aFriendsProfileCountsTheirLikesMakesThemAFavouriteAndOpensTheChat() throws Exception {
    MainActivity main = (MainActivity) AppDriver.signInToMain();
    ApiServer.User lia = api.addUser("30000001", "Lia");
    DBHelper.getInstance().checkInsertUser(lia.info);
    // Lia exists both on the server and locally, and she is added as a friend through the main
    // activity so that she appears in the list.
    main.checkRelationAndAddFriend("30000001", false, null);
    // Lia likes the user twice over XMPP; her profile counts both.
    XMPPTCPConnection peer = AppDriver.xmpp.login("30000001", lia.chatPassword, new LinkedBlockingQueue<>());
    for (int i = 0; i < 2; i++) {
      AppDriver.sendToUser(peer, new JSONObject().put("msg_type", ArgoConstants.MessageType.MESSAGE_TYPE_LIKE_IT.ordinal())
          .put("sender", "30000001").put("msg", ""));
    }
    // The like row may not exist until the first like is handled, hence the null check before
    // comparing the count with 2.
    waitFor(() -> {
      LikeItModel likes = DBHelper.getInstance().getUserLikeCount("30000001", ArgoConstants.MY_CALL_NUMBER);
      return likes != null && likes.getLikeItCount() == 2;
    });
    peer.disconnect();
    ExpandableListView list = main.findViewById(R.id.expandable_user_list);
    Activity profile = MyProfileDialogActivityTest.open(main, list, "Lia");
    assertTrue(visibleTexts(profile).contains("Lia"));
    // The profile shows the stored count of 2 as text.
    assertEquals("2", ((TextView) profile.findViewById(R.id.profile_like_count)).getText().toString());

    // Making her a favourite adds a second row for her in the list, selects the button, and
    // records FAVORITES for her number on the server.
    profile.findViewById(R.id.profile_favorite).performClick();
    waitFor(() -> Collections.frequency(visibleTexts(list), "Lia") == 2);
    assertTrue(profile.findViewById(R.id.profile_favorite).isSelected());
    assertEquals("FAVORITES", api.user(ArgoConstants.MY_CALL_NUMBER).friends.get("30000001"));

    // Chat finishes the profile at once; main then starts the chat activity with her number as the
    // extra.
    profile.findViewById(R.id.profile_chat).performClick();
    assertTrue(profile.isFinishing());
    waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
    Intent chat = shadowOf(main).getNextStartedActivity();
    assertEquals(ChatDialogActivity.class.getName(), chat.getComponent().getClassName());
    assertEquals("30000001", chat.getStringExtra("userCallNumber"));
  }

  @Test
  public void aMatchedUserFromTheHistoryCanOnlyBeReported() throws Exception {
    AppDriver.signInToMain();
    DBHelper.getInstance().checkInsertUser(api.addUser("30000002", "Kim").info);
    // Started directly with isHistory set, as a call-history row in CallFragmentTest does.
    Activity profile = AppDriver.start(UserProfileDialogActivity.class, new Intent()
        .putExtra("userCallNumber", "30000002").putExtra("isHistory", true));
    assertFalse(profile.findViewById(R.id.profile_favorite).isShown());
    // Choosing the profile-photo reason sends the report with no confirmation step and closes the
    // profile. The server records the improper-photo code and Kim's number.
    profile.findViewById(R.id.profile_report).performClick();
    ShadowDialog.getLatestDialog().findViewById(R.id.report_reason_profile).performClick();
    waitFor(profile::isFinishing);
    assertEquals(ReportDialog.REPORT_IMPROPER_PHOTO, api.reports.get(0).get("reportCode"));
    assertEquals("30000002", api.reports.get(0).get("reported"));
  }
}
