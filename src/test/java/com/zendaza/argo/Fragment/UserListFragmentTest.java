/*
 * Drives the friend list end to end under Robolectric: each test signs in to the main screen,
 * seeds users on the `api` server and rows in the app's database, then acts on views and waits for
 * visible text, stored rows or server state to change. The helpers wrap the steps that repeat:
 * `search` opens the add screen and submits an id, `longPress` calls the list's long-click
 * listener for the row showing a name, and `restore` brings Mina back out of a friend-manager
 * list. `friend` builds a `FriendItem`, and `settle` draws the window until the pager rests.
 * `clearTheDb` runs before each test, so rows from an earlier test never leak into the next.
 */
package com.zendaza.argo.Fragment;

import static com.zendaza.argo.AppDriver.visibleTexts;
import static com.zendaza.argo.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.zendaza.argo.AppDriver;
import com.zendaza.argo.AppTest;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.ArgoConstants.FriendRequestSubType;
import com.zendaza.argo.Model.FriendItem;
import com.zendaza.argo.Model.UserListItem;
import com.zendaza.argo.Others.RightHoldViewPager;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.DBHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserListFragmentTest extends AppTest {
  /**
   * The `DBHelper` singleton, fetched again before each test so every test works on the emptied
   * tables.
   */
  private DBHelper db;

  @Before
  public void clearTheDb() {
    db = DBHelper.getInstance();
    // The app's DB outlives a test here, as its helper is a singleton.
    db.dropAllTable();
  }

  @Test
  public void aNewUserAddsAFriendByIdThenHidesBlocksAndRestoresThem() throws Exception {
    Activity main = AppDriver.signInToMain();
    api.addUser("20000001", "Mina");
    // The unknown id must first show the no-result text; the same add screen then searches again
    // without being reopened.
    Activity add = search(main, "99999999");
    waitFor(() -> visibleTexts(add).contains(add.getString(R.string.LN_FRIEND_NO_RESULT)));
    searchAgain(add, "20000001");
    waitFor(() -> visibleTexts(add).contains("Mina"));
    add.findViewById(R.id.btn_add_user).performClick();
    // Pressing add sets this result code on the add screen, and the main list then gains Mina's
    // row.
    assertEquals(2011, shadowOf(add).getResultCode());
    View list = main.findViewById(R.id.expandable_user_list);
    waitFor(() -> visibleTexts(list).contains("Mina"));

    // A long press opens her state dialog, and its hide item removes the row from the main list.
    longPress(list, "Mina");
    ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text_hide).performClick();
    waitFor(() -> !visibleTexts(list).contains("Mina"));
    // Hidden friends come back through the hide list, whose dialog button must read the restore
    // text.
    restore(main, R.id.friend_manager_hide_list, R.string.LN_FRIEND_MANAGER_RESTORE);
    waitFor(() -> visibleTexts(list).contains("Mina"));

    longPress(list, "Mina");
    // Cutting out asks for confirmation in an `AlertDialog`, so its positive button is pressed
    // before the row can disappear.
    ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text_cutout).performClick();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    waitFor(() -> !visibleTexts(list).contains("Mina"));
    // The cutout must reach the server, where my `friends` map stores CUTOUT under her call
    // number, not only the local list.
    assertEquals("CUTOUT", api.user(ArgoConstants.MY_CALL_NUMBER).friends.get("20000001"));
    restore(main, R.id.friend_manager_cutout_list, R.string.LN_FRIEND_MANAGER_NO_CUTOUT);
    waitFor(() -> visibleTexts(list).contains("Mina"));
    // After the restore, the local friend row's status is back to NORMAL.
    assertEquals("NORMAL", db.getFriendUser("20000001").getFriendStatusCode());
  }

  @Test
  public void aReceivedRequestIsAcceptedAndAFriendIsNotOfferedAgain() throws Exception {
    Activity main = AppDriver.signInToMain();
    String me = ArgoConstants.MY_CALL_NUMBER;
    api.addUser("20000002", "Noa");
    // Noa's request exists on both sides: befriended on the server and stored locally as RECV with
    // status NONE.
    api.befriend("20000002", me);
    // Stored as a received request, the way a push stores one.
    db.insertUser(api.user("20000002").info);
    db.insertFriend(friend("20000002", "NONE", FriendRequestSubType.RECV));
    Activity add = search(main, "20000002");
    // The click waits until the add button shows for the found user.
    waitFor(() -> add.findViewById(R.id.btn_add_user).getVisibility() == View.VISIBLE);
    add.findViewById(R.id.btn_add_user).performClick();
    waitFor(() -> visibleTexts(main.findViewById(R.id.expandable_user_list)).contains("Noa"));
    // Accepting stores ACCEPT locally, while on the server Noa's relation toward me becomes
    // RES_ACCEPT; both are compared as enum ordinals.
    assertEquals(FriendRequestSubType.ACCEPT.ordinal(), db.getFriendRelation("20000002"));
    assertEquals(FriendRequestSubType.RES_ACCEPT.ordinal(), (int) api.user("20000002").relations.get(me));

    // Searching someone who is already a friend shows the exit-friend text instead of offering the
    // add again.
    Activity again = search(main, "20000002");
    waitFor(() -> visibleTexts(again).contains(again.getString(R.string.LN_FRIEND_EXIT_FRIEND)));
  }

  @Test
  public void rowsFetchMissingThumbnailsAndAChangeTheServerRefusesLeavesTheFriend() throws Exception {
    // Friends this device knows but the server doesn't; the first one has an image there.
    for (String cn : new String[] {"20000003", "20000004"}) {
      db.insertUser(api.addUser(cn, "Friend " + cn).info);
      db.insertFriend(friend(cn, "NORMAL", FriendRequestSubType.ACCEPT));
    }
    // Only the first friend has an image on the server; the second has none.
    api.setImage("20000003", new byte[] {1, 2, 3});
    Activity main = AppDriver.signInToMain();
    View list = main.findViewById(R.id.expandable_user_list);
    // The fetch counts as done when the first thumbnail is stored and the second friend is no
    // longer flagged as needing one, even though no image came for it.
    waitFor(() -> db.getUserThumbImg("20000003") != null && !db.getUser("20000004").getNeedThumbImg());
    assertTrue(!db.getUser("20000003").getNeedThumbImg());

    // Hiding this friend must end in the network-bad toast, with the row still listed and the
    // stored status unchanged.
    longPress(list, "Friend 20000003");
    ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text_hide).performClick();
    waitFor(() -> main.getString(R.string.LN_LOGIN_NETWORK_BAD).equals(ShadowToast.getTextOfLatestToast()));
    assertTrue(visibleTexts(list).contains("Friend 20000003"));
    assertEquals("NORMAL", db.getFriendUser("20000003").getFriendStatusCode());
  }

  @Test
  public void aManagerRowBoundToAnotherFriendLoadsThatFriendsPicture() throws Exception {
    Activity main = AppDriver.signInToMain();
    for (String cn : new String[] {"20000005", "20000006"}) {
      db.insertUser(api.addUser(cn, "Friend " + cn).info);
      db.insertFriend(friend(cn, "HIDE", FriendRequestSubType.ACCEPT));
      // Each picture's bytes are the friend's own call number, so the two rows load different
      // images.
      db.updateUserProfileImg(cn, cn.getBytes(), null);
    }
    main.findViewById(R.id.main_friend_manager).performClick();
    ListView manager = main.findViewById(R.id.friend_manager_hide_list);
    // Two children means both hidden friends have been laid out as rows.
    waitFor(() -> manager.getChildCount() == 2);
    // The row that drew the second friend, recycled for the first one, as a scroll does.
    View row = manager.getAdapter().getView(0, manager.getChildAt(1), manager);
    // The image view's tag holds an object whose `model` field `AppDriver` reads by reflection;
    // `assertSame` requires the first item's own image there, not the second friend's left from
    // the row's earlier binding.
    Object request = row.findViewById(R.id.user_image).getTag();
    assertSame(((UserListItem) manager.getItemAtPosition(0)).getUserImage(), AppDriver.field(request, "model"));
  }

  @Test
  public void aRightwardDragWhileConnectedSnapsBackToTheHeldTab() throws Exception {
    Activity main = AppDriver.signInToMain();
    RightHoldViewPager pager = main.findViewById(R.id.main_pager);
    // The pager is put in its connected state, then the chat tab is opened and allowed to come to
    // rest.
    pager.setConnected();
    main.findViewById(R.id.main_tab_chat).performClick();
    settle(main, pager);
    // All events share the down time `t`; each move's event time is `t + dx`.
    long t = SystemClock.uptimeMillis();
    pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 100, 0));
    // Ten moves, with `dx` from 20 to 200, drag the finger rightward from x=50 to x=250, where the
    // up event lands.
    for (int dx = 20; dx <= 200; dx += 20) {
      pager.dispatchTouchEvent(MotionEvent.obtain(t, t + dx, MotionEvent.ACTION_MOVE, 50 + dx, 100, 0));
    }
    // Page 1 rests at `scrollX == width`, so a value below that shows the drag did move the
    // content before the release.
    assertTrue(pager.getScrollX() < pager.getWidth());
    pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 250, 100, 0));
    settle(main, pager);
    assertEquals(1, pager.getCurrentItem());
  }

  /**
   * Relation is stored as the enum ordinal, the form `getFriendRelation` returns in the
   * assertions.
   */
  private static FriendItem friend(String callNumber, String status, FriendRequestSubType relation) {
    FriendItem item = new FriendItem();
    item.setFriendUserCallNumber(callNumber);
    item.setFriendStatusCode(status);
    item.setRelationStatus(relation.ordinal());
    return item;
  }

  /** Draws the screen, which runs the pager's scroll, until the pager rests on its current page. */
  private static void settle(Activity main, RightHoldViewPager pager) throws InterruptedException {
    // The one-pixel canvas is only a draw target; what matters is that drawing runs the pager's
    // scroll step.
    Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
    waitFor(() -> {
      main.getWindow().getDecorView().draw(canvas);
      // Resting means `scrollX` equals `currentItem` times `width`, e.g. item 1 on a 480-pixel
      // pager rests at 480.
      return pager.getScrollX() == pager.getCurrentItem() * pager.getWidth();
    });
  }

  /** Opens the add dialog from the friends tab and looks the id up. */
  private static Activity search(Activity main, String id) throws InterruptedException {
    main.findViewById(R.id.appbar_option_add).performClick();
    // The add screen is the activity started from main by the app-bar button.
    Activity add = AppDriver.next(main);
    searchAgain(add, id);
    return add;
  }

  /**
   * Reuses an add screen that is already open, as after a search that found nothing.
   */
  private static void searchAgain(Activity add, String id) {
    ((EditText) add.findViewById(R.id.search_id)).setText(id);
    add.findViewById(R.id.search_user_btn).performClick();
  }

  /** What the list does on a long press: hands the row's position and id to its listener. */
  private static void longPress(View view, String name) {
    AdapterView<?> list = (AdapterView<?>) view;
    // Only laid-out children are searched, so the name must be on screen; `getPositionForView`
    // maps the child to its adapter position, which differs from the child index once the list
    // scrolls.
    for (int i = 0; i < list.getChildCount(); i++) {
      View row = list.getChildAt(i);
      if (!visibleTexts(row).contains(name)) continue;
      int position = list.getPositionForView(row);
      list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
      return;
    }
    // Fails naming the person when no visible row shows them.
    throw new AssertionError(name + " not listed");
  }

  /** Opens the friend manager and restores Mina from the given list through her state dialog. */
  private static void restore(Activity main, int listId, int buttonText) throws InterruptedException {
    main.findViewById(R.id.main_friend_manager).performClick();
    ListView manager = main.findViewById(listId);
    waitFor(() -> visibleTexts(manager).contains("Mina"));
    // Clicks the manage button of every row that shows Mina.
    for (int i = 0; i < manager.getChildCount(); i++) {
      if (visibleTexts(manager.getChildAt(i)).contains("Mina")) manager.getChildAt(i).findViewById(R.id.user_manage_button).performClick();
    }
    Button back = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text_back_to_friendlist);
    // The back button's text depends on the list: the restore text for hidden friends and the
    // no-cutout text for cut-out ones.
    assertEquals(main.getString(buttonText), back.getText().toString());
    back.performClick();
  }
}
