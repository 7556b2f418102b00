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

import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.AppDriver;
import com.zendaza.argo.AppTest;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Dialog.ReportDialog;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.DBHelper;

import java.util.Collections;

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
  public void aFriendsProfileMakesThemAFavouriteAndOpensTheChat() throws Exception {
    MainActivity main = (MainActivity) AppDriver.signInToMain();
    DBHelper.getInstance().checkInsertUser(api.addUser("30000001", "Lia").info);
    main.checkRelationAndAddFriend("30000001", false, null);
    ExpandableListView list = main.findViewById(R.id.expandable_user_list);
    Activity profile = MyProfileDialogActivityTest.open(main, list, "Lia");
    assertTrue(visibleTexts(profile).contains("Lia"));

    profile.findViewById(R.id.profile_favorite).performClick();
    waitFor(() -> Collections.frequency(visibleTexts(list), "Lia") == 2);
    assertTrue(profile.findViewById(R.id.profile_favorite).isSelected());
    assertEquals("FAVORITES", api.user(ArgoConstants.MY_CALL_NUMBER).friends.get("30000001"));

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
    Activity profile = AppDriver.start(UserProfileDialogActivity.class, new Intent()
        .putExtra("userCallNumber", "30000002").putExtra("isHistory", true));
    assertFalse(profile.findViewById(R.id.profile_favorite).isShown());
    profile.findViewById(R.id.profile_report).performClick();
    ShadowDialog.getLatestDialog().findViewById(R.id.report_reason_profile).performClick();
    waitFor(profile::isFinishing);
    assertEquals(ReportDialog.REPORT_IMPROPER_PHOTO, api.reports.get(0).get("reportCode"));
    assertEquals("30000002", api.reports.get(0).get("reported"));
  }
}
