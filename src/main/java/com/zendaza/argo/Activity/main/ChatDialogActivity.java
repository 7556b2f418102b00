/*
 * Runs one conversation screen, keyed by the friend's call number, which it uses for DB reads and
 * deletes, for the ChatXMPP listener and for the messages sent to the chats tab. The history is
 * put into ChattingAdapter newest at the bottom, and each older page is inserted above the rows
 * already shown. Rows sent from here or received through the ChatXMPP listener go through addRow
 * and scroll to the end. A sent text or image is saved as the room's last chat and shown as a row
 * before it goes out over ChatXMPP; an image goes out only after its upload succeeds. onDestroy
 * undoes the listener, the keyboard watcher and the open-chat notice only when onCreate got past
 * its early return.
 */
package com.zendaza.argo.Activity.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.Adapter.ChattingAdapter;
import com.zendaza.argo.Async.ApiHelper;
import com.zendaza.argo.Async.FileTransferHelper;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.Chat.ChatXMPP;
import com.zendaza.argo.Dialog.ChatItemControlDialog;
import com.zendaza.argo.Dialog.FullImageDialog;
import com.zendaza.argo.Dialog.PhotoDialog;
import com.zendaza.argo.Model.ChatContent;
import com.zendaza.argo.Model.UserInfo;
import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.Others.FragmentMessage;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.KeyboardHeightObserver;
import com.zendaza.argo.Utils.KeyboardHeightProvider;
import com.zendaza.argo.Utils.MediaStoreCopyUtil;
import com.zendaza.argo.Utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import cz.msebera.android.httpclient.Header;

/**
 * The conversation with "userCallNumber": its history from DBHelper a page at a time (older pages
 * as the list reaches its top), text sent with its translation into the friend's language after
 * ChatContent.TRANSLATE_SEPERATOR, images from the album or the camera, and a long press to
 * delete a row.
 * Opening and closing tell the chats tab (OPEN_CHAT, CLOSE_CHAT).
 */
public class ChatDialogActivity extends BaseActivity implements KeyboardHeightObserver {

    private static final String TAG = "ChatDialogActivity";
    /**
     * Rows per archive page; a page shorter than this means the archive is fully loaded.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * Request codes that tell album and camera results apart in onActivityResult.
     */
    private static final int REQUEST_ALBUM = 3001;
    private static final int REQUEST_CAMERA = 3002;

    private String mUserCallNumber;
    /**
     * Null when the DB has no such user; the title then shows the team name, and sendText skips
     * translation.
     */
    private UserInfo mFriend;
    private ChattingAdapter mAdapter;
    private ListView mListView;
    private EditText mInput;
    private KeyboardHeightProvider mKeyboardHeightProvider;
    /**
     * Set once a short page comes back; loadOlderPage then stops querying.
     */
    private boolean mAllLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isMainSubActivity = true;
        super.onCreate(savedInstanceState);
        // If the base class finished the screen, setup is skipped and mAdapter stays null, which
        // onDestroy checks.
        if (isFinishing()) return;
        setContentView(R.layout.activity_chat_dialog);

        mUserCallNumber = getIntent().getStringExtra("userCallNumber");
        mFriend = DBHelper.getInstance().getUser(mUserCallNumber);
        String name = mFriend != null ? mFriend.getUserNameWithAppType() : getString(R.string.team_name);
        ((TextView) findViewById(R.id.chat_title)).setText(name);

        mAdapter = new ChattingAdapter(this, name, R.layout.item_chat_container);
        mAdapter.setChatItemListener(new ChattingAdapter.ChatItemListener() {
            @Override
            public void onDelete(int position) {
                // The row is deleted only once the control dialog confirms it.
                new ChatItemControlDialog(ChatDialogActivity.this, () -> deleteRow(position)).show();
            }

            @Override
            public void showFullImg(String path, boolean isRecv) {
                FullImageDialog dialog = new FullImageDialog(ChatDialogActivity.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                // Received images, and sent paths with no separator, are file names under
                // DOWNLOAD_IMAGE_STORAGE_PATH: "a.jpg" opens DOWNLOAD_IMAGE_STORAGE_PATH/a.jpg. A
                // sent image stored as a full path is opened as it stands.
                dialog.setImagePath(isRecv || !path.contains(File.separator) ? ArgoConstants.DOWNLOAD_IMAGE_STORAGE_PATH + File.separator + path : path);
                dialog.show();
            }

            @Override
            public void onImageExpired() {
                Utils.showSimpleToast(ChatDialogActivity.this, R.string.LN_CHAT_IMAGE_EXPIRED);
            }
        });
        mListView = findViewById(R.id.chat_list);
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Stopping at the very top loads the next older page.
                if (scrollState == SCROLL_STATE_IDLE && view.getFirstVisiblePosition() == 0) loadOlderPage();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        loadOlderPage();
        // After the first page, the list jumps to the newest row at the bottom.
        mListView.setSelection(mAdapter.getCount() - 1);

        mInput = findViewById(R.id.chat_input);
        findViewById(R.id.chat_send_btn).setOnClickListener(v -> sendText());
        findViewById(R.id.chat_album_btn).setOnClickListener(v -> new PhotoDialog(this, type -> {
            if (type == PhotoDialog.CHOOSE_PHOTO)
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_ALBUM);
            else if (type == PhotoDialog.SHOT_PHOTO)
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
        }).show());

        mKeyboardHeightProvider = new KeyboardHeightProvider(this);
        mKeyboardHeightProvider.setKeyboardHeightObserver(this);
        // Started through post, so it runs after onCreate has returned.
        findViewById(android.R.id.content).post(() -> mKeyboardHeightProvider.start());

        // Messages received for this room are added as rows while the screen is open.
        ChatXMPP.getInstance().setChatListener(mUserCallNumber, this::addRow);
        sendUserMessage(MainActivity.TARGET_CHAT, FragmentMessage.OPEN_CHAT, mUserCallNumber);
    }

    @Override
    protected void onDestroy() {
        // A null adapter means onCreate returned early, so the listener, the keyboard provider and
        // OPEN_CHAT were never set up and there is nothing to undo.
        if (mAdapter != null) {
            ChatXMPP.getInstance().setChatListener(null, null);
            mKeyboardHeightProvider.close();
            sendUserMessage(MainActivity.TARGET_CHAT, FragmentMessage.CLOSE_CHAT, mUserCallNumber);
        }
        super.onDestroy();
    }

    /** Keeps the input above the keyboard. */
    @Override
    public void onKeyboardHeightChanged(int height, int orientation) {
        View input = findViewById(R.id.chat_input_container);
        ((ViewGroup.MarginLayoutParams) input.getLayoutParams()).bottomMargin = height;
        input.requestLayout();
    }

    /** Puts the next older page of the archive above the rows shown. */
    private void loadOlderPage() {
        if (mAllLoaded) return;
        // The offset is the number of rows already shown: with 20 rows shown, the query skips
        // those 20 and reads up to 20 older ones.
        ArrayList<ChatContent> page = DBHelper.getInstance().loadChatArchiveLimited(mAdapter.getCount(), PAGE_SIZE, mUserCallNumber);
        // A page of 7 sets the flag. A full page of 20 does not, so the next call returns 0 rows
        // and sets it then.
        mAllLoaded = page.size() < PAGE_SIZE;
        // The rows are inserted at 0 from last to first, so the page keeps its order above the
        // existing rows.
        for (int i = page.size() - 1; i >= 0; i--) mAdapter.insert(page.get(i), 0);
        // Selecting page.size() keeps the row that was on top in view: after 20 inserts, that row
        // is now at index 20.
        mListView.setSelection(page.size());
    }

    private void addRow(ChatContent content) {
        mAdapter.add(content);
        mListView.setSelection(mAdapter.getCount() - 1);
    }

    private void deleteRow(int position) {
        ChatContent item = mAdapter.getItem(position);
        // Rows at or above TYPE_DIRECT_CALL_CANCEL are call records, which are deleted through
        // their own DB call; both kinds are found by room and time.
        if (item.getType() >= ChatContent.TYPE_DIRECT_CALL_CANCEL)
            DBHelper.getInstance().deleteDirectCallItem(mUserCallNumber, item.getTime());
        else
            DBHelper.getInstance().deleteChatItem(mUserCallNumber, item.getTime());
        // Taken out of the list only after the DB delete.
        mAdapter.remove(item);
    }

    /** Sends the text with its translation into the friend's language when that differs from ours. */
    private void sendText() {
        String text = mInput.getText().toString().trim();
        // Whitespace-only input sends nothing. The input is cleared before the translation
        // request, so the text is not left in the box while it waits.
        if (text.isEmpty()) return;
        mInput.setText("");
        String target = mFriend != null ? mFriend.getLanguageCode() : "";
        // A friend with no language code, or with our own, gets the text as typed.
        if (target.isEmpty() || target.equals(ArgoConstants.MY_USER_INFO.getLanguageCode())) {
            sendChat(text);
            return;
        }
        ApiHelper.getInstance().translateMessage(text, target, new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] data) {
                try {
                    // Reads data.translations[0].translatedText from the response.
                    String translated = new JSONObject(new String(data)).getJSONObject("data")
                            .getJSONArray("translations").getJSONObject(0).getString("translatedText");
                    // For "hello" translated as "bonjour", this sends "hello", then
                    // TRANSLATE_SEPERATOR, then "bonjour".
                    sendChat(text + ChatContent.TRANSLATE_SEPERATOR + translated);
                } catch (JSONException e) {
                    CustomLog.e(TAG, "translation JSON error: " + e.getMessage());
                    // A response that cannot be read still sends the original text.
                    sendChat(text);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                super.onFailure(statusCode, headers, body, error);
                // A failed translation also sends the original text.
                sendChat(text);
            }
        });
    }

    private void sendChat(String msg) {
        // false marks the row as our own; received rows, as in MainActivity.recvArgoTeamChat, pass
        // true.
        ChatContent content = new ChatContent(false, ChatContent.TYPE_CHAT_MESSAGE, msg);
        // Saved as the room's last chat and shown before it goes out, so the row appears without
        // waiting for the send.
        ChatXMPP.getInstance().saveLastChat(mUserCallNumber, content, true);
        addRow(content);
        ChatXMPP.getInstance().sendChatMsg(mUserCallNumber, msg);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super is called first so the base class also gets the result.
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or capture, or no data, sends nothing.
        if (resultCode != RESULT_OK || data == null) return;
        try {
            if (requestCode == REQUEST_CAMERA) {
                // The camera's photo is written out under CONTENT_SHARE_PATH, where album copies go.
                File photo = new File(ArgoConstants.CONTENT_SHARE_PATH, System.currentTimeMillis() + ".jpg");
                photo.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(photo)) {
                    // Without an output file, the camera returns only a small bitmap in the "data"
                    // extra, and that bitmap is what gets written.
                    out.write(Utils.bitmapToByteArray((Bitmap) data.getExtras().get("data")));
                }
                sendImage(photo);
            } else if (requestCode == REQUEST_ALBUM)
                sendImage(new File(MediaStoreCopyUtil.copyMediaImage(this, data.getData()).getPath()));
        } catch (IOException e) {
            // A failed copy or write shows the same toast as a failed upload.
            CustomLog.e(TAG, "image copy failed: " + e);
            Utils.showSimpleToast(this, R.string.LN_CHAT_UPLOAD_FAIL);
        }
    }

    /** Uploads the image, then shows it as a sent row and sends the friend a FILE message. */
    private void sendImage(File file) throws IOException {
        RequestParams params = new RequestParams();
        params.put("file", file, "image/*");
        FileTransferHelper.getInstance().fileUpload(params, new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] data) {
                try {
                    String downloadUrl = new JSONObject(new String(data)).getString("downloadUrl");
                    // The row keeps the local absolute path; because it contains a separator,
                    // showFullImg opens it as it stands.
                    ChatContent content = new ChatContent(false, ChatContent.TYPE_IMAGE_CONTENT, file.getAbsolutePath());
                    ChatXMPP.getInstance().saveLastChat(mUserCallNumber, content, true);
                    addRow(content);
                    // The friend gets the file name and the uploaded copy's download URL.
                    ChatXMPP.getInstance().sendFileMsg(mUserCallNumber, file.getName(), downloadUrl);
                } catch (JSONException e) {
                    CustomLog.e(TAG, "upload JSON error: " + e.getMessage());
                    // An upload response without a downloadUrl shows no row and sends nothing.
                    Utils.showSimpleToast(ChatDialogActivity.this, R.string.LN_CHAT_UPLOAD_FAIL);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                super.onFailure(statusCode, headers, body, error);
                Utils.showSimpleToast(ChatDialogActivity.this, R.string.LN_CHAT_UPLOAD_FAIL);
            }
        });
    }
}
