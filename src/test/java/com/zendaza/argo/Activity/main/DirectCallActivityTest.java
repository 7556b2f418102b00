/*
 * Robolectric tests of direct calls between the signed-in user and Korean-speaking accounts, each
 * with its own XMPP connection. Call control travels as DIRECT messages whose custom object
 * carries a sub-type ("st") for request, reject or cancel, plus a roomId. Media negotiation goes
 * through SignalPeer and the signalling server in AppDriver.signal, using the direct and register
 * commands and relayed offer, answer, candidate and bye. Before each test, the tables are dropped,
 * the app signs in to its main screen, and one stored friend is created. Every Friend joins the
 * friends list so the After step disconnects it. Outcomes are read from the call screen's state
 * text, the last archived chat row and the chats tab.
 */
package com.zendaza.argo.Activity.main;

import static com.zendaza.argo.AppDriver.visibleTexts;
import static com.zendaza.argo.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.AppDriver;
import com.zendaza.argo.AppTest;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.Model.ChatContent;
import com.zendaza.argo.R;
import com.zendaza.argo.SignalPeer;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.DataCash;
import com.zendaza.argo.standin.ApiServer;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.webrtc.MediaStream;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

/** The friend is a second client that the test drives over XMPP and the signalling stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DirectCallActivityTest extends AppTest {
  /**
   * These are the ordinals the app writes into custom.st, and Friend.receive compares against
   * them.
   */
  private static final int REQUEST = ArgoConstants.DirectCallSubType.MESSAGE_TYPE_DIRECT_REQUEST.ordinal(),
      REJECT = ArgoConstants.DirectCallSubType.MESSAGE_TYPE_DIRECT_REJECT.ordinal(),
      CANCEL = ArgoConstants.DirectCallSubType.MESSAGE_TYPE_DIRECT_CANCEL.ordinal();
  /** LN_FRIEND_DIRECTCALL_CANCEL in Korean, the friends' language. */
  private static final String KO_CANCELLED = "통화가 취소되었습니다.";
  private Activity main;
  private Friend friend;
  private final List<Friend> friends = new ArrayList<>();

  @Before
  public void signInBesideAFriend() throws Exception {
    // Dropping every table first makes lastRow and the archive start empty for each test.
    DBHelper.getInstance().dropAllTable();
    main = AppDriver.signInToMain();
    friend = new Friend("Mina", true);
  }

  @After
  public void stop() {
    for (Friend f : friends) f.xmpp.disconnect();
  }

  /** An account speaking Korean, with its XMPP connection; stored ones are the user's friends. */
  private class Friend {
    /**
     * This is a random eight-digit call number from 20,000,000 to 89,999,999.
     */
    final String cn = String.valueOf(20_000_000 + new Random().nextInt(70_000_000));
    final BlockingQueue<String> inbox = new LinkedBlockingQueue<>();
    final XMPPTCPConnection xmpp;

    Friend(String name, boolean stored) throws Exception {
      ApiServer.User user = api.addUser(cn, name);
      user.info.setLanguageCode("ko");
      xmpp = AppDriver.xmpp.login(cn, user.chatPassword, inbox);
      // Each Friend registers itself here so the After step disconnects it.
      friends.add(this);
      if (stored) {
        // A stored friend is put in the local database and added as a friend through the main
        // screen, so it shows in the friends list. An unstored one is only a caller.
        DBHelper.getInstance().checkInsertUser(user.info);
        ((MainActivity) main).checkRelationAndAddFriend(cn, false, null);
      }
    }

    /** The next direct-call message to this friend, with its sub-type checked. */
    JSONObject receive(int subType) throws Exception {
      String[] body = new String[1];
      // This uses the same take-once polling as the chat tests. body[0] keeps the message once
      // taken.
      waitFor(() -> body[0] != null || (body[0] = inbox.poll()) != null);
      JSONObject json = new JSONObject(body[0]);
      assertEquals(ArgoConstants.MessageType.MESSAGE_TYPE_DIRECT.ordinal(), json.getInt("msg_type"));
      assertEquals(ArgoConstants.MY_CALL_NUMBER, json.getString("sender"));
      assertEquals(subType, json.getJSONObject("custom").getInt("st"));
      return json;
    }

    void send(int subType, String roomId, String text) throws Exception {
      // languageCode "ko" marks the caller's language, and the app answers this caller in it.
      JSONObject custom = new JSONObject().put("st", subType).put("roomId", roomId).put("free", 1).put("languageCode", "ko");
      JSONObject body = new JSONObject().put("msg_type", ArgoConstants.MessageType.MESSAGE_TYPE_DIRECT.ordinal())
          .put("sender", cn).put("msg", text).put("custom", custom);
      AppDriver.sendToUser(xmpp, body);
    }

    /** Joins the direct room with the user through the signalling stand-in, as the app does. */
    SignalPeer join() throws Exception {
      SignalPeer peer = new SignalPeer(cn, "F", "KR");
      // The direct command names the user as the answering side. The reply's "host" is where the
      // peer then registers, and the test waits for that registration's acknowledgement.
      peer.cmd("direct", new JSONObject().put("answerid", ArgoConstants.MY_CALL_NUMBER));
      peer.register(peer.await("direct", null).getString("host"));
      peer.await("register", null);
      return peer;
    }
  }

  /** The call control of the friend's profile, opened from the friends tab. */
  private DirectCallActivity callFriend() throws Exception {
    // The profile is opened from the friends list through the profile test's helper, then its call
    // button starts the call screen.
    Activity profile = MyProfileDialogActivityTest.open(main, main.findViewById(R.id.expandable_user_list), "Mina");
    profile.findViewById(R.id.profile_call).performClick();
    return (DirectCallActivity) AppDriver.next(profile);
  }

  private static void waitForState(Activity call, int state) throws InterruptedException {
    // The state line's text is compared with the string resource for the wanted state.
    waitFor(() -> call.getString(state).equals(((TextView) call.findViewById(R.id.tv_directcall_state)).getText().toString()));
  }

  /** Runs what is due on the main looper, its clock standing still, until the condition holds. */
  private static void waitStill(BooleanSupplier condition) throws InterruptedException {
    // This runs up to 1000 rounds with a 10 ms sleep each, about 10 s. idle() runs only tasks
    // already due and never moves the clock, so delayed messages stay queued.
    for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    // A final check fails the test if the condition never held.
    assertTrue(condition.getAsBoolean());
  }

  private static ChatContent lastRow(String callNumber) {
    // With a limit of 1, the archive returns a single row, which the tests take as the call's
    // latest record.
    List<ChatContent> rows = DBHelper.getInstance().loadChatArchiveLimited(0, 1, callNumber);
    return rows.isEmpty() ? null : rows.get(0);
  }

  @Test
  public void aNewUserCallsAFriendWhoAcceptsAndARequestDuringTheCallIsDeclinedInItsCallersLanguage() throws Exception {
    DirectCallActivity call = callFriend();
    assertTrue(visibleTexts(call).contains("Mina"));
    assertTrue(visibleTexts(call).contains(call.getString(R.string.LN_DIRECTCALL_CALLING)));
    // The request carries the room the user waits in, and the friend later joins that room.
    String roomId = friend.receive(REQUEST).getJSONObject("custom").getString("roomId");

    // The caller waits in the room, so it offers; the friend accepts: it joins, takes the offer and answers.
    waitFor(() -> AppDriver.signal.log.stream().anyMatch(f -> f.contains("\"cmd\":\"register\"")));
    SignalPeer peer = friend.join();
    peer.await("send", "offer");
    peer.describe("answer", "v=0 friend");
    waitForState(call, R.string.LN_DIRECTCALL_CONNECTED);
    // Candidates are still expected after the state reads connected.
    peer.await("send", "candidate");

    // Someone else calls during the call: the change-call dialog asks, and its cancel rejects in that caller's language.
    Friend other = new Friend("Joon", false);
    other.send(REQUEST, other.cn + "_1", "call");
    waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
    AlertDialog change = (AlertDialog) ShadowDialog.getLatestDialog();
    // The change-call dialog asks whether to drop the current call for the new one.
    assertEquals(call.getString(R.string.LN_CALL_DISCON_N_CALL), ((TextView) change.findViewById(android.R.id.message)).getText().toString());
    change.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    JSONObject reject = other.receive(REJECT);
    // The reject is written in the caller's language, Korean, because its request said "ko".
    assertEquals(KO_CANCELLED, reject.getString("msg"));
    assertEquals(other.cn + "_1", reject.getJSONObject("custom").getString("roomId"));
    // Declining the second caller leaves the current call running.
    assertFalse(call.isFinishing());

    // The friend hangs up: the screen closes and the chat holds the call's row.
    peer.relay(new JSONObject().put("type", "bye"));
    waitFor(call::isFinishing);
    assertEquals(ChatContent.TYPE_DIRECT_CALL_SUCCESS, lastRow(friend.cn).getType());
    // The call's room is recorded as an inserted direct call.
    assertTrue(DBHelper.getInstance().isInsertedDirectCall(roomId) == DBHelper.DATA_INSERTED);
    peer.close();
  }

  @Test
  public void theCallerCancelsThenTheFriendRejectsAndEachShowsInTheChatsTab() throws Exception {
    DirectCallActivity call = callFriend();
    friend.receive(REQUEST);
    // Ending before anyone accepts counts as a cancel and sends CANCEL to the friend.
    call.findViewById(R.id.btn_directcall_end).performClick();
    assertEquals(KO_CANCELLED, friend.receive(CANCEL).getString("msg"));
    assertTrue(call.isFinishing());
    assertEquals(ChatContent.TYPE_DIRECT_CALL_CANCEL, lastRow(friend.cn).getType());
    main.findViewById(R.id.main_tab_chat).performClick();
    // The chats tab shows the cancel line in the user's own language, from main's resources.
    waitFor(() -> visibleTexts(main).contains(main.getString(R.string.LN_FRIEND_DIRECTCALL_CANCEL)));

    DirectCallActivity again = callFriend();
    String roomId = friend.receive(REQUEST).getJSONObject("custom").getString("roomId");
    // The friend rejects using the roomId taken from the request.
    friend.send(REJECT, roomId, "busy");
    waitFor(again::isFinishing);
    assertEquals(ChatContent.TYPE_DIRECT_CALL_REJECT, lastRow(friend.cn).getType());
    main.findViewById(R.id.main_tab_chat).performClick();
    waitFor(() -> visibleTexts(main).contains(main.getString(R.string.LN_FRIEND_DIRECTCALL_REJECT)));
  }

  @Test
  public void aRequestOpensTheReceiversScreenWhichAcceptsIntoTheCallersRoomOrDeclines() throws Exception {
    // The user's own call, ended as soon as it asked for the room, leaves no socket there.
    DirectCallActivity own = callFriend();
    // The app's direct command must reach the signalling server before the call is ended, so the
    // test checks that no socket is left behind.
    waitFor(() -> AppDriver.signal.log.stream().anyMatch(f -> f.contains("\"cmd\":\"direct\"")));
    own.findViewById(R.id.btn_directcall_end).performClick();
    friend.receive(REQUEST);
    friend.receive(CANCEL);
    // With no connections left, the friend's join below is alone in its room.
    waitFor(() -> AppDriver.signal.getConnections().isEmpty());

    // The friend calls: it is in the room first, so it offers.
    SignalPeer peer = friend.join();
    friend.send(REQUEST, friend.cn + "_1", "call");
    // The request makes the main screen start the incoming-call screen.
    DirectCallActivity call = (DirectCallActivity) AppDriver.next(main);
    assertTrue(visibleTexts(call).contains(call.getString(R.string.LN_DIRECTCALL_INCOMING)));
    peer.describe("offer", SignalPeer.MEDIA);
    call.findViewById(R.id.btn_directcall_accept).performClick();
    String answer = peer.await("send", "answer").getString("sdp");
    // The answer must hold both an audio and a video media line. The leading newline anchors each
    // match to a line start.
    assertTrue(answer, answer.contains("\nm=audio ") && answer.contains("\nm=video "));
    waitForState(call, R.string.LN_DIRECTCALL_CONNECTED);
    // The friend's video shows in its view.
    MediaStream remote = AppDriver.field(call, "peerClient", "peerConnection", "remoteStream");
    // The remote view is the only sink of the first remote video track.
    assertEquals(Collections.singletonList(call.findViewById(R.id.remote_video_view)), AppDriver.field(remote.videoTracks.get(0), "sinks"));
    call.findViewById(R.id.btn_directcall_end).performClick();
    // Ending on the app's side sends bye through the signalling server.
    peer.await("send", "bye");
    assertEquals(ChatContent.TYPE_DIRECT_CALL_SUCCESS, lastRow(friend.cn).getType());
    peer.close();

    // Declined, the friend hears a reject in its own language.
    friend.send(REQUEST, friend.cn + "_2", "call");
    DirectCallActivity declined = (DirectCallActivity) AppDriver.next(main);
    // On an incoming screen, the end button declines the call, which sends REJECT rather than
    // CANCEL.
    declined.findViewById(R.id.btn_directcall_end).performClick();
    assertEquals(KO_CANCELLED, friend.receive(REJECT).getString("msg"));
    assertTrue(declined.isFinishing());
    assertEquals(ChatContent.TYPE_DIRECT_CALL_REJECT, lastRow(friend.cn).getType());
  }

  @Test
  public void aRequestWhileTheCallTabMatchesAsksFirstAndTakingItEndsTheMatching() throws Exception {
    main.findViewById(R.id.main_tab_call).performClick();
    waitFor(() -> main.findViewById(R.id.call_start).isShown());
    main.findViewById(R.id.call_start).performClick();
    friend.send(REQUEST, friend.cn + "_1", "call");
    waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
    // After the call is taken, the start button shows again, which means matching has ended.
    assertTrue(main.findViewById(R.id.call_start).isShown());
    Intent receiver = shadowOf(main).getNextStartedActivity();
    assertEquals("Reciever", receiver.getStringExtra("type"));
    // The receiver screen is started with the caller's roomId.
    assertEquals(friend.cn + "_1", receiver.getStringExtra("roomId"));
  }

  @Test
  public void aCancelWithinThreeSecondsDropsTheQueuedLaunchAndALaterOneIsKeptForTheScreen() throws Exception {
    // The clock stands still from the request to the cancel, as when the cancel comes at once.
    Handler home = ((BaseActivity) main).mBaseHandler;
    friend.send(REQUEST, friend.cn + "_1", "call");
    // The test waits, with the clock still, until the request has queued message 1001.
    waitStill(() -> home.hasMessages(1001));
    friend.send(CANCEL, friend.cn + "_1", "never mind");
    // The cancel removes that message before it runs.
    waitStill(() -> !home.hasMessages(1001));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    // Even after the clock moves on by a second, no screen has started.
    assertNull(shadowOf(main).peekNextStartedActivity());
    assertEquals(ChatContent.TYPE_DIRECT_CALL_CANCEL, lastRow(friend.cn).getType());

    // Cancelled after the launch but before the screen registers: the screen takes the kept reason and closes.
    friend.send(REQUEST, friend.cn + "_2", "call");
    // waitFor lets time pass here, so the launch goes through before the cancel is sent.
    waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
    friend.send(CANCEL, friend.cn + "_2", "sorry, wrong number");
    // The cancel's text is kept in DataCash under "DirectCallCancel" for the screen that is
    // starting.
    waitFor(() -> "sorry, wrong number".equals(DataCash.getInstance().get("DirectCallCancel")));
    Activity screen = AppDriver.next(main);
    assertTrue(screen.isFinishing());
    assertEquals("sorry, wrong number", ShadowToast.getTextOfLatestToast());
    // The screen takes the kept reason, shows it as a toast, closes, and removes the entry.
    assertFalse(DataCash.getInstance().isDataInserted("DirectCallCancel"));
  }
}
