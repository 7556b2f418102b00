/*
 * Drives the signed-in user's own profile and its name and phone screens from end to end:
 * renaming, picking a photo, certifying the phone number, refusing a name with a prohibited word,
 * and opening the name dialog on an empty stored name. Each test signs in through AppDriver, then
 * opens the user's own row in the main list with open. It checks both what the screens show and
 * what the API server keeps for the caller's number. The database is emptied before each test and
 * the static prohibited-word list is reset after it, because both are global state. The other
 * profile and video tests reuse open.
 */
package com.zendaza.argo.Activity.main;

import static com.zendaza.argo.AppDriver.visibleTexts;
import static com.zendaza.argo.AppDriver.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.zendaza.argo.AppDriver;
import com.zendaza.argo.AppTest;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Model.UserListItem;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.DBHelper;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyProfileDialogActivityTest extends AppTest {

  /**
   * Each test starts with no stored users or likes, on top of the emptying that AppTest does after
   * every test.
   */
  @Before
  public void clearTheDb() {
    DBHelper.getInstance().dropAllTable();
  }

  @After
  public void clearTheWordList() {
    // aNameWithAProhibitedWordIsRefused sets this static list; putting it back to empty keeps
    // names in later tests from being refused.
    ArgoConstants.PROHIBITED_WORDS_LIST = "";
  }

  @Test
  public void theOwnProfileChangesNameAndPhotoAndChecksThePhone() throws Exception {
    Activity main = AppDriver.signInToMain();
    ExpandableListView list = main.findViewById(R.id.expandable_user_list);
    // The own profile is reached by tapping the list row that shows the signed-in user's name.
    Activity profile = open(main, list, ArgoConstants.MY_USER_INFO.getUserName());
    assertTrue(visibleTexts(profile).contains(ArgoConstants.MY_USER_INFO.getUserName()));
    // The my-videos control must not be visible on this profile; RecommendVideoActivityTest covers
    // a user who has videos.
    assertFalse(profile.findViewById(R.id.profile_my_videos).isShown());

    Activity name = rename(profile, "Rosa");
    // The name dialog finishes itself after a confirmed rename. Robolectric runs no real activity
    // stack, so the dialog's result code and intent reach the profile through deliverResult before
    // the new name can show.
    waitFor(name::isFinishing);
    AppDriver.deliverResult(name, profile);
    assertTrue(visibleTexts(profile).contains("Rosa"));

    profile.findViewById(R.id.profile_change_photo).performClick();
    ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.item_container);
    // Row 1 of the photo-choice list is used as the gallery choice; the next lines check that it
    // started an ACTION_PICK intent.
    choices.performItemClick(null, 1, 1);
    Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_PICK, pick.getAction());
    // A real 40x40 PNG is written to the cache, so the app can decode the file URI it receives as
    // the gallery's answer.
    File picked = new File(profile.getCacheDir(), "picked.png");
    try (FileOutputStream out = new FileOutputStream(picked)) {
      Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    String me = ArgoConstants.MY_CALL_NUMBER;
    // The upload is asynchronous. The test first waits until the server holds image bytes for the
    // number, then until the own row has an image, and then requires both to be the same bytes.
    waitFor(() -> api.user(me).image != null);
    waitFor(() -> ownRow(list).getUserImage() != null);
    assertArrayEquals(api.user(me).image, ownRow(list).getUserImage());

    View certify = profile.findViewById(R.id.profile_certify_phone);
    certify.performClick();
    Activity phone = AppDriver.next(profile);
    ((EditText) phone.findViewById(R.id.phone_num_et)).setText("0101234567");
    // Entering the number and confirming the alert requests a code; the code's confirm button
    // becomes enabled once that request completes.
    phone.findViewById(R.id.phone_num_btn).performClick();
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    waitFor(() -> phone.findViewById(R.id.cert_num_btn).isEnabled());
    // The code the server issued is read back and a different one is entered first. If the issued
    // code is "123456" the wrong entry is "654321", otherwise it is "123456", so the first attempt
    // can never match.
    String code = api.lastAuthCode("0101234567");
    enterCode(phone, code.equals("123456") ? "654321" : "123456");
    // A mismatch shows the not-match toast and leaves the phone screen open for another try.
    waitFor(() -> phone.getString(R.string.LN_CERTIFY_NUM_NOT_MATCH).equals(ShadowToast.getTextOfLatestToast()));
    enterCode(phone, code);
    // With the right code the screen finishes. After its result reaches the profile, the certify
    // control hides, and both the local user info and the server's record are marked certified.
    waitFor(phone::isFinishing);
    AppDriver.deliverResult(phone, profile);
    assertFalse(certify.isShown());
    assertTrue(ArgoConstants.MY_USER_INFO.isPhoneCertified() && api.user(me).info.isPhoneCertified());

    // Closing the profile and resuming main makes the list show the new name, and the server must
    // have stored it.
    profile.findViewById(R.id.profile_close).performClick();
    AppDriver.resume(main);
    waitFor(() -> visibleTexts(list).contains("Rosa"));
    assertEquals("Rosa", api.user(me).info.getUserName());
  }

  @Test
  public void aNameWithAProhibitedWordIsRefused() throws Exception {
    // Set before sign-in. The list holds lowercase "fool", yet "Big Fool" is expected to be
    // refused, so the check must match regardless of letter case.
    ArgoConstants.PROHIBITED_WORDS_LIST = "fool";
    Activity main = AppDriver.signInToMain();
    ExpandableListView list = main.findViewById(R.id.expandable_user_list);
    String before = ArgoConstants.MY_USER_INFO.getUserName();
    Activity name = rename(open(main, list, before), "Big Fool");
    // A refusal shows the improper-nickname toast, keeps the dialog open and leaves the server's
    // name unchanged.
    assertEquals(name.getString(R.string.LN_FRIEND_PROFILE_NICKNAME_IMPROPER), ShadowToast.getTextOfLatestToast());
    assertFalse(name.isFinishing());
    assertEquals(before, api.user(ArgoConstants.MY_CALL_NUMBER).info.getUserName());
  }

  @Test
  public void theNameDialogOpensForAnEmptyStoredName() throws Exception {
    Activity main = AppDriver.signInToMain();
    Activity profile = open(main, main.findViewById(R.id.expandable_user_list), ArgoConstants.MY_USER_INFO.getUserName());
    // The name is cleared only after the profile is open, so the empty value reaches the name
    // dialog from the stored user info and not from the list row.
    ArgoConstants.MY_USER_INFO.setUserName("");
    profile.findViewById(R.id.profile_change_name).performClick();
    Activity name = AppDriver.next(profile);
    // For an empty name the dialog shows "0/20" and hides the clear-text control.
    waitFor(() -> visibleTexts(name).contains("0/20"));
    assertFalse(name.findViewById(R.id.clear_text).isShown());
  }

  /** Taps the row showing that name, as the list's click does. */
  static Activity open(Activity main, ExpandableListView list, String name) throws InterruptedException {
    // The list fills asynchronously, so the test waits until some visible text equals the name
    // before scanning rows.
    waitFor(() -> visibleTexts(list).contains(name));
    for (int i = 0; i < list.getChildCount(); i++) {
      View row = list.getChildAt(i);
      // Only the child views now on screen are scanned. A row counts only if it has a user_name
      // view and shows the name, so other rows that happen to show the text are skipped.
      if (!(row.findViewById(R.id.user_name) != null && visibleTexts(row).contains(name))) continue;
      int position = list.getPositionForView(row);
      // The flat position and its item id are passed, so the list's own item-click handling runs
      // as it would for a tap.
      list.performItemClick(row, position, list.getItemIdAtPosition(position));
      return AppDriver.next(main);
    }
    // Reached when the name is visible only outside user rows.
    throw new AssertionError(name + " not listed");
  }

  /**
   * Opens the name dialog, types the new name and confirms it. The dialog is returned without
   * waiting, so each caller decides whether the dialog should have finished.
   */
  private static Activity rename(Activity profile, String newName) throws InterruptedException {
    profile.findViewById(R.id.profile_change_name).performClick();
    Activity name = AppDriver.next(profile);
    ((EditText) name.findViewById(R.id.edit_name)).setText(newName);
    name.findViewById(R.id.change_name_title_confirm).performClick();
    return name;
  }

  private static void enterCode(Activity phone, String code) {
    ((EditText) phone.findViewById(R.id.cert_num_et)).setText(code);
    phone.findViewById(R.id.cert_num_btn).performClick();
  }

  /**
   * Child 0 of group 0 is taken to be the signed-in user's own row; the photo check relies on that
   * ordering.
   */
  private static UserListItem ownRow(ExpandableListView list) {
    return (UserListItem) list.getExpandableListAdapter().getChild(0, 0);
  }
}
