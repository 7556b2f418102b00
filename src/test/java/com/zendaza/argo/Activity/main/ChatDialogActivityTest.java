/*
 * Robolectric tests of the chat screen against a second account that the test drives over XMPP.
 * Before each test, a friend with a random call number and Spanish as its language is added to the
 * API server. Its connection is logged in with the shared inbox queue, the app is signed in to its
 * main screen, and the friend is stored in the local database. A test opens a chat through the
 * main screen and types and sends text. It reads what the friend got from the inbox as JSON and
 * answers with messages built from msg_type, sender, msg and an optional custom object. The After
 * step disconnects the friend's connection.
 */
package com.zendaza.argo.Activity.main;

import static com.zendaza.argo.AppDriver.visibleTexts;
import static com.zendaza.argo.AppDriver.waitFor;
import static com.zendaza.argo.Model.ChatContent.TRANSLATE_SEPERATOR;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.AppDriver;
import com.zendaza.argo.AppTest;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.Dialog.ChatItemControlDialog;
import com.zendaza.argo.Dialog.FullImageDialog;
import com.zendaza.argo.Dialog.NoticeDialog;
import com.zendaza.argo.Dialog.PhotoDialog;
import com.zendaza.argo.Dialog.WarningDialog;
import com.zendaza.argo.Fragment.ChatRoomFragment;
import com.zendaza.argo.Model.ChatContent;
import com.zendaza.argo.Others.FragmentMessage;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.Utils;
import com.zendaza.argo.standin.ApiServer;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The friend is a second account that the test drives over XMPP. */
@RunWith(RobolectricTestRunner.class)
public class ChatDialogActivityTest extends AppTest {
  /**
   * This account is created on the API server for each test. Its info is what the app stores
   * locally as the chat partner.
   */
  private ApiServer.User friend;
  private String friendCn;
  /**
   * Every message the friend's connection receives lands here as raw JSON text. receive() takes
   * them out in order.
   */
  private final BlockingQueue<String> inbox = new LinkedBlockingQueue<>();
  private XMPPTCPConnection peer;
  private Activity main;

  @Before
  public void signInBeside(/* a friend whose language is Spanish */) throws Exception {
    // nextInt(70_000_000) gives 0 to 69,999,999, so the call number is an eight-digit value from
    // 20,000,000 to 89,999,999.
    friendCn = String.valueOf(20_000_000 + new Random().nextInt(70_000_000));
    friend = api.addUser(friendCn, "Amigo");
    // The Spanish language code makes the app attach a Spanish translation to what the user sends
    // to this friend.
    friend.info.setLanguageCode("es");
    peer = AppDriver.xmpp.login(friendCn, friend.chatPassword, inbox);
    main = AppDriver.signInToMain();
    // The friend is inserted locally only after sign-in, so the chat screen and chats tab can show
    // them.
    DBHelper.getInstance().insertUser(friend.info);
  }

  @After
  public void stop() {
    peer.disconnect();
  }

  @Test
  public void chatWithAFriendTextTranslationRepliesBadgeImageAndDeleteAndAPhotoTaken() throws Exception {
    ActivityController<ChatDialogActivity> chat = openChat(() -> startChat(friendCn));
    send(chat.get(), "hello");
    JSONObject hello = receive();
    assertEquals(ArgoConstants.MY_CALL_NUMBER, hello.getString("sender"));
    // The sent message carries the original text and its translation, joined by
    // TRANSLATE_SEPERATOR.
    assertEquals("hello" + TRANSLATE_SEPERATOR + "hola", hello.getString("msg"));
    // On the user's own screen, the sent row shows the translation.
    assertTrue(visibleTexts(chat.get()).contains("hola"));

    // The friend's text follows the same layout, Spanish first and English after the separator.
    // The screen shows the English part.
    reply(ArgoConstants.MessageType.MESSAGE_TYPE_CHAT, "gracias" + TRANSLATE_SEPERATOR + "thanks", null);
    waitFor(() -> visibleTexts(chat.get()).contains("thanks"));

    // An image from the album reaches the friend as a file and shows as an image row.
    byte[] png = Files.readAllBytes(new File("src/main/res/drawable/app_icon.png").toPath());
    pickImage(chat.get(), png);
    JSONObject file = receive();
    assertEquals(ArgoConstants.MessageType.MESSAGE_TYPE_FILE.ordinal(), file.getInt("msg_type"));
    String url = file.getJSONObject("custom").getString("downloadUrl");
    // The last path segment of downloadUrl is the key under which the API server keeps the upload.
    // Equal bytes show the image went up unchanged.
    assertArrayEquals(png, api.files.get(url.substring(url.lastIndexOf('/') + 1)));
    ListView list = chat.get().findViewById(R.id.chat_list);
    // At this point there are three rows: the sent text, the friend's reply and the image.
    waitFor(() -> list.getCount() == 3);
    assertEquals(ChatContent.TYPE_IMAGE_CONTENT, ((ChatContent) list.getItemAtPosition(2)).getType());
    // The friend's file is fetched into the download folder; a tap shows it full size.
    reply(ArgoConstants.MessageType.MESSAGE_TYPE_FILE, "back.png", file.getJSONObject("custom").toString());
    waitFor(() -> list.getCount() == 4);
    ChatContent back = (ChatContent) list.getItemAtPosition(3);
    assertTrue(back.isRecved() && back.getType() == ChatContent.TYPE_IMAGE_CONTENT);
    assertArrayEquals(png, Files.readAllBytes(new File(ArgoConstants.DOWNLOAD_IMAGE_STORAGE_PATH, "back.png").toPath()));
    // getView builds a fresh row view for position 3, and a click on its container opens the
    // full-size image.
    list.getAdapter().getView(3, null, list).findViewById(R.id.chat_item_text_container).performClick();
    assertTrue(ShadowDialog.getLatestDialog() instanceof FullImageDialog);

    // A long press deletes a row, from the screen and the archive.
    list.getAdapter().getView(1, null, list).findViewById(R.id.chat_item_text_container).performLongClick();
    pickRow(ChatItemControlDialog.class, 0);
    assertEquals(3, list.getCount());
    // The archive query asks for up to 20 rows, so a size of 3 shows that the deleted row is gone
    // from storage too.
    assertEquals(3, DBHelper.getInstance().loadChatArchiveLimited(0, 20, friendCn).size());

    // Closed, a reply shows in the chats tab with a badge, which clears on opening.
    chat.get().finish();
    // The screen is driven through to destroy, so the next reply arrives while no chat screen is
    // open.
    chat.pause().stop().destroy();
    reply(ArgoConstants.MessageType.MESSAGE_TYPE_CHAT, "nos vemos" + TRANSLATE_SEPERATOR + "see you", null);
    TextView badge = main.findViewById(R.id.main_tab_chat_badge);
    waitFor(() -> badge.getVisibility() == View.VISIBLE);
    // A single unread reply shows as the count "1".
    assertEquals("1", badge.getText().toString());
    main.findViewById(R.id.main_tab_chat).performClick();
    ListView rooms = main.findViewById(R.id.chatting_room_list);
    waitFor(() -> visibleTexts(main).contains("see you"));
    // Tapping the first room in the chats tab opens the conversation again, which clears the
    // badge.
    ActivityController<ChatDialogActivity> again = openChat(() -> rooms.performItemClick(null, 0, 0));
    assertEquals(View.GONE, badge.getVisibility());
    ListView rows = again.get().findViewById(R.id.chat_list);
    // There are four rows: the three left after the delete, plus "see you".
    assertEquals(4, rows.getCount());

    // A full-HD photo taken with the camera goes as an album image does, shown in the 960x540 box.
    again.get().findViewById(R.id.chat_album_btn).performClick();
    // Entry 0 of the photo dialog takes a picture, while entry 1 (used by pickImage) picks from
    // the album.
    pickRow(PhotoDialog.class, 0);
    Intent shot = shadowOf(again.get()).getNextStartedActivityForResult().intent;
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
    // The camera result carries a 1920x1080 bitmap in the "data" extra.
    shadowOf(again.get()).receiveResult(shot, Activity.RESULT_OK,
        new Intent().putExtra("data", Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888)));
    JSONObject photo = receive();
    assertEquals(ArgoConstants.MessageType.MESSAGE_TYPE_FILE.ordinal(), photo.getInt("msg_type"));
    waitFor(() -> rows.getCount() == 5);
    ChatContent taken = (ChatContent) rows.getItemAtPosition(4);
    assertEquals(ChatContent.TYPE_IMAGE_CONTENT, taken.getType());
    String photoUrl = photo.getJSONObject("custom").getString("downloadUrl");
    // For a taken photo, the row's text is a local file path, whose bytes must match what was
    // uploaded.
    assertArrayEquals(Files.readAllBytes(new File(taken.getMsg()).toPath()), api.files.get(photoUrl.substring(photoUrl.lastIndexOf('/') + 1)));
    ViewGroup.LayoutParams box = rows.getAdapter().getView(4, null, rows).findViewById(R.id.chat_content_image).getLayoutParams();
    // 1920x1080 halves on both sides to 960x540 and keeps the 16:9 shape.
    assertEquals("960x540", box.width + "x" + box.height);
  }

  @Test
  public void aFileRowShowsTheFileName() throws Exception {
    // The file row is archived before the screen opens, so it is loaded from storage rather than
    // received.
    DBHelper.getInstance().saveChatArchive(friendCn, new ChatContent(true, ChatContent.TYPE_FILE_CONTENT, "report.pdf"));
    ActivityController<ChatDialogActivity> chat = openChat(() -> startChat(friendCn));
    // A file row shows a fixed label followed by the file name.
    assertTrue(visibleTexts(chat.get()).contains("파일 : report.pdf"));
  }

  @Test
  public void sentTextCarriesATranslationOnlyIntoAnotherLanguage() throws Exception {
    // The call number is friendCn + "1" (nine digits), and no language is set on this account. Its
    // message below arrives with no translation appended.
    ApiServer.User same = api.addUser(friendCn + "1", "Buddy");
    DBHelper.getInstance().insertUser(same.info);
    BlockingQueue<String> sameInbox = new LinkedBlockingQueue<>();
    XMPPTCPConnection samePeer = AppDriver.xmpp.login(friendCn + "1", same.chatPassword, sameInbox);
    ActivityController<ChatDialogActivity> chat = openChat(() -> startChat(friendCn + "1"));
    send(chat.get(), "good morning");
    // If nothing arrives within 20 seconds, poll returns null and the JSON parse fails the test.
    assertEquals("good morning", new JSONObject(sameInbox.poll(20, TimeUnit.SECONDS)).getString("msg"));

    // The chats tab shows what was sent, or the translation of what was received.
    ActivityController<ChatDialogActivity> es = openChat(() -> startChat(friendCn));
    send(es.get(), "good morning friend");
    // The Spanish friend, by contrast, gets the text plus its translation after the separator.
    assertEquals("good morning friend" + TRANSLATE_SEPERATOR + "buenos días amigo", receive().getString("msg"));
    es.get().finish();
    es.pause().stop().destroy();
    main.findViewById(R.id.main_tab_chat).performClick();
    // For a sent message, the chats tab shows the text the user typed.
    waitFor(() -> visibleTexts(main).contains("good morning friend"));
    reply(ArgoConstants.MessageType.MESSAGE_TYPE_CHAT, "gracias amigo" + TRANSLATE_SEPERATOR + "thanks friend", null);
    waitFor(() -> visibleTexts(main).contains("thanks friend"));
    // For a received one, the chats tab shows only the translation, never the original.
    assertFalse(visibleTexts(main).contains("gracias amigo"));

    // A long press leaves the room, and its lines go, even when a message puts another room above it
    // before the confirmation.
    ListView rooms = main.findViewById(R.id.chatting_room_list);
    // The listener is called directly for position 0, which at this moment is the Spanish friend's
    // room because it had the latest message.
    rooms.getOnItemLongClickListener().onItemLongClick(rooms, null, 0, 0);
    // Before the dialog is confirmed, the other account writes in. This moves its room to position
    // 0.
    AppDriver.sendToUser(samePeer, new JSONObject().put("msg_type", ArgoConstants.MessageType.MESSAGE_TYPE_CHAT.ordinal())
        .put("sender", friendCn + "1").put("msg", "still there?"));
    // Position 0 now holds the other room, so a removal keyed on the current position would take
    // the wrong room.
    waitFor(() -> ((ChatRoomFragment.ChatRoomContent) rooms.getItemAtPosition(0)).getUserCallNumber().equals(friendCn + "1"));
    int count = rooms.getAdapter().getCount();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // Exactly one room goes from the list.
    assertEquals(count - 1, rooms.getAdapter().getCount());
    assertTrue(DBHelper.getInstance().loadChatArchiveLimited(0, 20, friendCn).isEmpty());
    // The other room keeps its two rows ("good morning" and "still there?"). This shows the
    // removed room is the one long-pressed, not the one at position 0 when confirming.
    assertEquals(2, DBHelper.getInstance().loadChatArchiveLimited(0, 20, friendCn + "1").size());
    samePeer.disconnect();
  }

  @Test
  public void aFailedUploadSendsNothingAndSaysSo() throws Exception {
    ActivityController<ChatDialogActivity> chat = openChat(() -> startChat(friendCn));
    // A 10-byte upload limit makes the server refuse the PNG, so the upload fails.
    api.maxFileSize = 10;
    pickImage(chat.get(), Files.readAllBytes(new File("src/main/res/drawable/app_icon.png").toPath()));
    waitFor(() -> ShadowToast.getLatestToast() != null);
    assertEquals(chat.get().getString(R.string.LN_CHAT_UPLOAD_FAIL), ShadowToast.getTextOfLatestToast());
    // A failed upload adds no row to the list.
    assertEquals(0, ((ListView) chat.get().findViewById(R.id.chat_list)).getCount());
    assertTrue(api.files.isEmpty());
    // The friend's first message is a later text: no file message went before it.
    send(chat.get(), "hello");
    // The first message the friend receives is the text, which proves no file message was sent for
    // the failed upload.
    assertEquals(ArgoConstants.MessageType.MESSAGE_TYPE_CHAT.ordinal(), receive().getInt("msg_type"));
  }

  @Test
  public void systemMessagesShowTheNoticeAndTheSuspensionCountdown() throws Exception {
    // notice is checked against the enum's ordinal on the next line. suspend is the sub-type value
    // 1 sent for the suspension warning.
    int system = ArgoConstants.MessageType.MESSAGE_TYPE_SYSTEM.ordinal(), notice = 0, suspend = 1;
    assertEquals(notice, ArgoConstants.SystemMessageType.SYSTEM_TYPE_NOTICE.ordinal());
    // Passing an Integer as custom makes reply send {"st":0}, the notice sub-type.
    reply(ArgoConstants.MessageType.MESSAGE_TYPE_SYSTEM, "<b>Maintenance at noon</b>", notice);
    waitFor(() -> ShadowDialog.getLatestDialog() instanceof NoticeDialog);
    Dialog shown = ShadowDialog.getLatestDialog();
    assertTrue(shown.isShowing());
    // "Don't show today" keeps the next notice away until tomorrow.
    shown.findViewById(R.id.notice_visible_option).performClick();
    shown.findViewById(R.id.notice_close).performClick();
    // This second notice is sent after "don't show today", so it must not open another
    // NoticeDialog.
    reply(ArgoConstants.MessageType.MESSAGE_TYPE_SYSTEM, "<b>Another notice</b>", notice);

    // The text "90" is a countdown of 90 seconds. It shows as "01:" followed by the seconds left,
    // which is 01:30 at first.
    reply(ArgoConstants.MessageType.MESSAGE_TYPE_SYSTEM, "90", suspend);
    waitFor(() -> ShadowDialog.getLatestDialog() instanceof WarningDialog);
    // Across both notices, only one NoticeDialog was ever shown.
    assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof NoticeDialog).count());
    TextView time = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_warning_time);
    assertTrue(time.getText().toString(), time.getText().toString().startsWith("01:"));
    // The OK button stays disabled while the countdown runs.
    assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_warning_ok_btn).isEnabled());

    // The next start shows the rest of the countdown.
    long end = Long.parseLong(Utils.getSharedPrefString("WARNING_TIME"));
    assertTrue(end > System.currentTimeMillis() + 80_000);
    Dialog first = ShadowDialog.getLatestDialog();
    // A fresh main screen reads the stored end time and opens its own new WarningDialog.
    Robolectric.buildActivity(MainActivity.class).setup();
    assertTrue(ShadowDialog.getLatestDialog() instanceof WarningDialog);
    assertTrue(ShadowDialog.getLatestDialog() != first);
  }

  private void startChat(String callNumber) {
    // The main screen's chat target gets a START_CHAT message with the call number, and it starts
    // the chat screen itself.
    BaseActivity.sendUserMessage(MainActivity.TARGET_CHAT, FragmentMessage.START_CHAT, callNumber);
  }

  /** Does what opens the conversation, then runs the screen the main screen started. */
  private ActivityController<ChatDialogActivity> openChat(Runnable open) throws InterruptedException {
    open.run();
    // The main screen starts the chat screen in response, so the test waits until an intent is
    // queued on it.
    waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
    Intent intent = shadowOf(main).getNextStartedActivity();
    assertEquals(ChatDialogActivity.class.getName(), intent.getComponent().getClassName());
    // Robolectric only records the started intent. The test builds the chat screen from it and
    // runs it through create, start and resume.
    return Robolectric.buildActivity(ChatDialogActivity.class, intent).setup();
  }

  private void send(Activity chat, String text) {
    ((EditText) chat.findViewById(R.id.chat_input)).setText(text);
    chat.findViewById(R.id.chat_send_btn).performClick();
  }

  private JSONObject receive() throws Exception {
    // A one-element array lets the lambda store the message it takes.
    String[] body = new String[1];
    // Checking body[0] first keeps a message once it is taken, even if waitFor evaluates the
    // condition again. poll() does not block.
    waitFor(() -> body[0] != null || (body[0] = inbox.poll()) != null);
    return new JSONObject(body[0]);
  }

  /** custom: a JSON object's text, or a sub-type alone. */
  private void reply(ArgoConstants.MessageType type, String text, Object custom) throws Exception {
    JSONObject body = new JSONObject().put("msg_type", type.ordinal()).put("sender", friendCn).put("msg", text);
    // A String is parsed as a whole JSON object. Any other value is wrapped as {"st": value}.
    if (custom != null) body.put("custom", custom instanceof String ? new JSONObject((String) custom) : new JSONObject().put("st", custom));
    AppDriver.sendToUser(peer, body);
  }

  /** Chooses the album in PhotoDialog and answers the picker with a copy of png. */
  private void pickImage(Activity chat, byte[] png) throws Exception {
    // The picked image is written to the app's cache dir so the chat screen can read it through a
    // file URI.
    File picked = new File(chat.getCacheDir(), "picked.png");
    Files.write(picked.toPath(), png);
    chat.findViewById(R.id.chat_album_btn).performClick();
    // Entry 1 of the photo dialog is the album.
    pickRow(PhotoDialog.class, 1);
    Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_PICK, pick.getAction());
    shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
  }

  private void pickRow(Class<? extends Dialog> type, int row) {
    Dialog dialog = ShadowDialog.getLatestDialog();
    // assertSame requires this exact class, not a subclass.
    assertSame(type, dialog.getClass());
    ((ListView) dialog.findViewById(R.id.item_container)).performItemClick(null, row, row);
  }
}
