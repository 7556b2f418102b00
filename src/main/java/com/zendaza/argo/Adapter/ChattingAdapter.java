/*
 * Renders a chat conversation as list rows, one ChatContent per row, with received messages
 * aligned to the start and sent ones to the end. getView reuses a cached holder and hides every
 * content view. It then sets the day anchor, bubble alignment and clock text, and shows only the
 * views for the item's type: text, file, image or call result. setClockOption compares each item
 * with its neighbours to group consecutive messages from the same side, keeping the sender name
 * and clock mainly where the side or the minute changes. Row clicks are forwarded to a
 * ChatItemListener, which must be set through setChatItemListener before rows are touched.
 */
package com.zendaza.argo.Adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Model.ChatContent;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.Utils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ChattingAdapter extends ArrayAdapter<ChatContent> {
    /**
     * Tag passed to CustomLog calls in setClockOption and setImageContentView.
     */
    private final String TAG = "ChattingAdapter";
    /**
     * Single name shown on received rows; every row gets the same text, so it is written only
     * once, when a row view is first inflated.
     */
    private final String userName;
    /**
     * Receives deletes, full-image requests and expired-image notices; the row listeners call it
     * without a null check, so it must be set before any row is clicked.
     */
    private ChatItemListener mChatItemListener;

    /**
     * Callbacks raised from row listeners: onDelete from a long press on the bubble container, and
     * showFullImg or onImageExpired from a click on an image row.
     */
    public interface ChatItemListener {
        void onDelete(int position);
        void showFullImg(String path, boolean isRecv);
        void onImageExpired();
    }

    /**
     * resource goes to ArrayAdapter, but getView always inflates item_chat_container instead; the
     * adapter starts with an empty item list.
     */
    public ChattingAdapter(Context context, String userName, int resource) {
        super(context, resource);
        this.userName = userName;
    }

    /**
     * Cached child views of one row, kept in the row's tag so a recycled row skips the
     * findViewById calls.
     */
    private class ChatItemHolder {
        TextView nameView;
        RelativeLayout chatContainer;
        TextView chatView;
        ImageView chatImageView;
        RelativeLayout chatMsgContainer;
        TextView clockView;
        TextView translateView;
        ImageView imageContentView;
        TextView fileContentView;
        TextView dateAnchorText;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ChatItemHolder currentChatHolder;

        // A null convertView means no row is available for reuse, so one is inflated and its
        // holder built; otherwise the holder saved in the tag is reused, and every view must be
        // reset below.
        if (convertView == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            convertView = vi.inflate(R.layout.item_chat_container, parent, false);

            currentChatHolder = new ChatItemHolder();
            currentChatHolder.dateAnchorText = convertView.findViewById(R.id.date_anchor_text);
            currentChatHolder.nameView = convertView.findViewById(R.id.chat_item_name);
            currentChatHolder.chatView = convertView.findViewById(R.id.chat_content_msg);
            currentChatHolder.chatImageView = convertView.findViewById(R.id.chat_content_chat_image);
            currentChatHolder.chatMsgContainer = convertView.findViewById(R.id.chat_content_msg_container);
            currentChatHolder.translateView = convertView.findViewById(R.id.chat_translated_msg);
            currentChatHolder.clockView= convertView.findViewById(R.id.chat_item_clock);
            currentChatHolder.chatContainer = convertView.findViewById(R.id.chat_item_text_container);
            currentChatHolder.imageContentView = convertView.findViewById(R.id.chat_content_image);
            currentChatHolder.fileContentView = convertView.findViewById(R.id.chat_content_file);

            currentChatHolder.nameView.setText(userName);

            convertView.setTag(currentChatHolder);
        } else {
            currentChatHolder = (ChatItemHolder) convertView.getTag();
        }

        boolean isRecv = getItem(position).isRecved();

        // The layout's root must be a LinearLayout; its gravity pushes the whole row to the start
        // for received messages and to the end for sent ones.
        LinearLayout parentLayout = (LinearLayout) convertView;

        String chatDateStr = getItem(position).getTime();
        // The time must look like yyyy-MM-dd HH:mm:ss: everything before the last space is the day
        // part shown in the anchor, and a time with no space makes substring throw.
        String chatDate = chatDateStr.substring(0, chatDateStr.lastIndexOf(" "));

        currentChatHolder.dateAnchorText.setText(chatDate);

        if (isRecv) {
            parentLayout.setGravity(Gravity.START);
        } else {
            parentLayout.setGravity(Gravity.END);
        }

        int msgType = getItem(position).getType();

        // Recycled rows keep the visibility of their previous item, so every type-specific view is
        // hidden here and the type branch below shows only what it needs.
        currentChatHolder.chatView.setVisibility(View.GONE);
        currentChatHolder.fileContentView.setVisibility(View.GONE);
        currentChatHolder.imageContentView.setVisibility(View.GONE);
        currentChatHolder.chatImageView.setVisibility(View.GONE);
        currentChatHolder.translateView.setVisibility(View.GONE);

        // Order matters: setChatView sets the name visibility, but setClockView, called after the
        // type branch, resets and recomputes it together with the clock.
        setDateAnchor(currentChatHolder, position);

        setChatView(currentChatHolder, isRecv);

        // Reformats the stored time to hours and minutes, so 14:05:33 becomes 14:05; on a
        // ParseException the clock text is not updated.
        try {
            String time = getItem(position).getTime();
            SimpleDateFormat originFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = originFormat.parse(time);
            SimpleDateFormat convertFormat = new SimpleDateFormat("HH:mm");
            String clock = convertFormat.format(date);

            currentChatHolder.clockView.setText(clock);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Shown for every type except images, whose branch hides it again because the image view
        // takes the bubble's place.
        currentChatHolder.chatMsgContainer.setVisibility(View.VISIBLE);

        if (msgType == ChatContent.TYPE_CHAT_MESSAGE) {
            currentChatHolder.chatView.setVisibility(View.VISIBLE);

            setMessageView(currentChatHolder, position);
        } else if (msgType == ChatContent.TYPE_FILE_CONTENT) {
            currentChatHolder.fileContentView.setVisibility(View.VISIBLE);

            setFileContentView(currentChatHolder, position);
        } else if (msgType == ChatContent.TYPE_IMAGE_CONTENT) {

            currentChatHolder.chatMsgContainer.setVisibility(View.GONE);
            currentChatHolder.imageContentView.setVisibility(View.VISIBLE);

            setImageContentView(currentChatHolder, position);

        }  else if (msgType == ChatContent.TYPE_DIRECT_CALL_CANCEL) {
            setMessageView(currentChatHolder, position);
            currentChatHolder.chatImageView.setImageResource(R.drawable.icon_call_o);
            currentChatHolder.chatImageView.setVisibility(View.VISIBLE);
        } else if (msgType == ChatContent.TYPE_DIRECT_CALL_REJECT) {
            setMessageView(currentChatHolder, position);
            currentChatHolder.chatImageView.setImageResource(R.drawable.icon_call_x);
            currentChatHolder.chatImageView.setVisibility(View.VISIBLE);
        } else if (msgType == ChatContent.TYPE_DIRECT_CALL_SUCCESS) {
            // After setMessageView, the raw message is written to chatView again, replacing any
            // text that was split on the translation separator.
            setMessageView(currentChatHolder, position);
            String msg = getItem(position).getMsg();
            currentChatHolder.chatImageView.setImageResource(R.drawable.icon_call_o);
            currentChatHolder.chatImageView.setVisibility(View.VISIBLE);
            currentChatHolder.chatView.setText(msg);
            currentChatHolder.chatView.setVisibility(View.VISIBLE);

        }
        setClockView(currentChatHolder, position, isRecv);

        // A new listener is set on each bind so that the captured position matches the item now
        // shown in this recycled row.
        currentChatHolder.chatContainer.setOnLongClickListener(view -> {
            mChatItemListener.onDelete(position);
            return true;
        });

        return convertView;
    }

    /**
     * Shows the day anchor's parent container above the first row, and above any row for which
     * Utils.calcDiffDayGMT returns a nonzero value against the previous row; other rows hide it.
     */
    private void setDateAnchor(ChatItemHolder currentChatHolder, int position) {

        if (position == 0) {
            ((LinearLayout) currentChatHolder.dateAnchorText.getParent()).setVisibility(View.VISIBLE);
        } else {
            long resultDiffDate = Utils.calcDiffDayGMT("yyyy-MM-dd HH:mm:ss", getItem(position - 1).getTime(), getItem(position).getTime());
            LinearLayout anchorContainer = (LinearLayout) currentChatHolder.dateAnchorText.getParent();
            if (resultDiffDate != 0) { // 날짜가 달라졌을 때
                anchorContainer.setVisibility(View.VISIBLE);
            } else {
                anchorContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Aligns the bubble container to the parent's start or end. Both rules are removed first
     * because the params belong to a recycled view and may still carry the opposite rule from an
     * earlier item.
     */
    private void setChatView(ChatItemHolder currentChatHolder, boolean isRecv) {

        RelativeLayout.LayoutParams chatContainerParams = (RelativeLayout.LayoutParams) currentChatHolder.chatContainer.getLayoutParams();

        chatContainerParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
        chatContainerParams.removeRule(RelativeLayout.ALIGN_PARENT_END);

        if (isRecv) {
            chatContainerParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            currentChatHolder.nameView.setVisibility(View.VISIBLE);
        } else {
            chatContainerParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            currentChatHolder.nameView.setVisibility(View.GONE);
        }
        currentChatHolder.chatContainer.setLayoutParams(chatContainerParams);

    }

    /**
     * Places the clock after the bubble for received messages and before it for sent ones, so it
     * sits on the side facing the middle. Old rules are cleared for the same recycling reason as
     * in setChatView, then setClockOption decides whether the clock and name show.
     */
    private void setClockView(ChatItemHolder currentChatHolder, int position, boolean isRecv) {
        RelativeLayout.LayoutParams clockParams = (RelativeLayout.LayoutParams) currentChatHolder.clockView.getLayoutParams();
        clockParams.removeRule(RelativeLayout.END_OF);
        clockParams.removeRule(RelativeLayout.START_OF);

        if (isRecv) {  // 받은 메시지
            clockParams.addRule(RelativeLayout.END_OF, R.id.chat_item_text_container);
        } else {  // 보낸 메시지
            clockParams.addRule(RelativeLayout.START_OF, R.id.chat_item_text_container);
        }
        currentChatHolder.clockView.setLayoutParams(clockParams);

        setClockOption(currentChatHolder, position);

    }

    /**
     * Starts by clearing the bubble's bottom margin and hiding clock and name, then decides from
     * the previous and next items and Utils.isDiffMin. Some branches add a 50 px bottom margin to
     * separate runs. Example: three received rows in one minute, at positions 0, 1 and 2 of a
     * three-item list, give the name only on row 0 and the clock only on row 2.
     */
    private void setClockOption(ChatItemHolder currentChatHolder, int position) {

        RelativeLayout.LayoutParams chatContainerParams = (RelativeLayout.LayoutParams) currentChatHolder.chatContainer.getLayoutParams();
        // setMargins takes pixels; the reset is needed because recycled params may still hold the
        // 50 px gap from another row.
        chatContainerParams.setMargins(0, 0, 0, 0);
        currentChatHolder.chatContainer.setLayoutParams(chatContainerParams);

        currentChatHolder.clockView.setVisibility(View.GONE);
        currentChatHolder.nameView.setVisibility(View.GONE);

        ChatContent currentItem = getItem(position);

        int nextIndex = position + 1;

        // The last row always shows its clock; a received last row shows the name unless the
        // previous row is on the same side and Utils.isDiffMin is false for the pair.
        if (nextIndex == getCount()) { // 리스트의 마지막 일때
            currentChatHolder.clockView.setVisibility(View.VISIBLE);
            if (currentItem.isRecved()) {
                if (position != 0 && isSameUser(currentItem, getItem(position - 1))) {
                    if (Utils.isDiffMin(getItem(position - 1).getTime(), currentItem.getTime())) {
                        currentChatHolder.nameView.setVisibility(View.VISIBLE);
                    } else {
                        currentChatHolder.nameView.setVisibility(View.GONE);
                    }
                } else {
                    currentChatHolder.nameView.setVisibility(View.VISIBLE);
                }
            }
        } else if (position == 0) { // 리스트의 첫번째 일때
            ChatContent nextItem = getItem(nextIndex);
            boolean isNextDiffMin = Utils.isDiffMin(currentItem.getTime(), nextItem.getTime());
            boolean isNextSameUser = isSameUser(currentItem, nextItem);
            if (isNextSameUser) {
                if (!isNextDiffMin) {
                    currentChatHolder.clockView.setVisibility(View.GONE);
                    if (currentItem.isRecved()) {
                        currentChatHolder.nameView.setVisibility(View.VISIBLE);
                    }
                } else {
                    currentChatHolder.clockView.setVisibility(View.VISIBLE);
                    if (currentItem.isRecved()) {
                        currentChatHolder.nameView.setVisibility(View.VISIBLE);
                    }
                    chatContainerParams.setMargins(0, 0, 0, 50);
                    currentChatHolder.chatContainer.setLayoutParams(chatContainerParams);
                }
            } else {
                currentChatHolder.clockView.setVisibility(View.VISIBLE);
                if (currentItem.isRecved()) {
                    currentChatHolder.nameView.setVisibility(View.VISIBLE);
                }
                chatContainerParams.setMargins(0, 0, 0, 50);
                currentChatHolder.chatContainer.setLayoutParams(chatContainerParams);
            }
        } else {
            // Middle rows compare both neighbours; isSameUser gives the same result in either
            // argument order, so the order in these calls does not matter.
            ChatContent prevItem = getItem(position - 1);
            ChatContent nextItem = getItem(nextIndex);

            boolean isPrevSameUser = isSameUser(prevItem, currentItem);
            boolean isNextSameUser = isSameUser(nextItem, currentItem);
            boolean isNextDiffMin = Utils.isDiffMin(currentItem.getTime(), nextItem.getTime());
            boolean isCurrentDiffMin = Utils.isDiffMin(prevItem.getTime(), currentItem.getTime());

            // Case 1, inside a run: the name returns only when Utils.isDiffMin is true against the
            // previous row, and the clock with the gap only when it is true against the next row;
            // otherwise both stay hidden from the reset above.
            if (isNextSameUser && isPrevSameUser) {
                CustomLog.i(TAG, "case 1");
                if (currentItem.isRecved()) {
                    currentChatHolder.nameView.setVisibility(View.GONE);
                }
                if (!isCurrentDiffMin) {
                    if (isNextDiffMin) {
                        currentChatHolder.clockView.setVisibility(View.VISIBLE);
                        chatContainerParams.setMargins(0, 0, 0, 50);
                        currentChatHolder.chatContainer.setLayoutParams(chatContainerParams);
                    } else {
                        currentChatHolder.clockView.setVisibility(View.GONE);
                    }
                } else {
                    if (currentItem.isRecved()) {
                        currentChatHolder.nameView.setVisibility(View.VISIBLE);
                    }
                    if (isNextDiffMin) {
                        currentChatHolder.clockView.setVisibility(View.VISIBLE);
                        chatContainerParams.setMargins(0, 0, 0, 50);
                        currentChatHolder.chatContainer.setLayoutParams(chatContainerParams);
                    }
                }
            } else if (!isNextSameUser && !isPrevSameUser) {
                CustomLog.i(TAG, "case 2");
                currentChatHolder.clockView.setVisibility(View.VISIBLE);
                if (currentItem.isRecved()) {
                    currentChatHolder.nameView.setVisibility(View.VISIBLE);
                }
                chatContainerParams.setMargins(0, 0, 0, 50);
                currentChatHolder.chatContainer.setLayoutParams(chatContainerParams);
            } else if (isPrevSameUser) {
                CustomLog.i(TAG, "case 3");
                if (!isCurrentDiffMin) {
                    currentChatHolder.clockView.setVisibility(View.VISIBLE);
                    if (currentItem.isRecved()) {
                        currentChatHolder.nameView.setVisibility(View.GONE);
                    }
                } else {
                    currentChatHolder.clockView.setVisibility(View.VISIBLE);
                    if (currentItem.isRecved()) {
                        currentChatHolder.nameView.setVisibility(View.VISIBLE);
                    }
                    chatContainerParams.setMargins(0, 0, 0, 50);
                    currentChatHolder.chatContainer.setLayoutParams(chatContainerParams);
                }
            } else {
                CustomLog.i(TAG, "case 4");
                if (currentItem.isRecved()) {
                    currentChatHolder.nameView.setVisibility(View.VISIBLE);
                }
                if (!isNextDiffMin) {
                    currentChatHolder.clockView.setVisibility(View.GONE);
                } else {
                    currentChatHolder.clockView.setVisibility(View.VISIBLE);
                }
            }
        }

    }


    /**
     * Fills the text bubble and picks the received or sent background. A message containing
     * TRANSLATE_SEPERATOR is split at its last occurrence into the part before it and the part
     * starting one character after its start. Received rows show the second part in the main
     * bubble and the first below it in translateView; sent rows show the reverse. A null message
     * leaves the texts untouched and only the background is set.
     */
    private void setMessageView(ChatItemHolder chatHolder, int position) {

        String msg = getItem(position).getMsg();

        if (msg != null) {
            if (msg.contains(ChatContent.TRANSLATE_SEPERATOR)) {
                String translate = msg.substring(msg.lastIndexOf(ChatContent.TRANSLATE_SEPERATOR) + 1, msg.length());
                String chatMsg = msg.substring(0, msg.lastIndexOf(ChatContent.TRANSLATE_SEPERATOR));

                chatHolder.translateView.setVisibility(View.VISIBLE);
                chatHolder.chatView.setVisibility(View.VISIBLE);

                if (getItem(position).isRecved()) {
                    chatHolder.translateView.setText(chatMsg);
                    chatHolder.chatView.setText(translate);
                } else {
                    chatHolder.translateView.setText(translate);
                    chatHolder.chatView.setText(chatMsg);
                }
            } else {
                chatHolder.translateView.setVisibility(View.GONE);
                chatHolder.chatView.setVisibility(View.VISIBLE);
                chatHolder.chatView.setText(msg);
            }
        }

        if (getItem(position).isRecved()) {
            chatHolder.chatMsgContainer.setBackgroundResource(R.drawable.chatfrom_bg);
        } else {
            chatHolder.chatMsgContainer.setBackgroundResource(R.drawable.chatto_bg);
        }

    }

    /**
     * Shows the message after a file label; as in setMessageView, a null message leaves the old
     * text and only the background is set.
     */
    private void setFileContentView(ChatItemHolder chatHolder, int position) {
        String msg = getItem(position).getMsg();
        if (msg != null) {
            chatHolder.fileContentView.setText("파일 : " + msg);
        }
        if (getItem(position).isRecved()) {
            chatHolder.chatMsgContainer.setBackgroundResource(R.drawable.chatfrom_bg);
        } else {
            chatHolder.chatMsgContainer.setBackgroundResource(R.drawable.chatto_bg);
        }
    }

    /**
     * Received images are looked up by file name under DOWNLOAD_IMAGE_STORAGE_PATH. Sent ones use
     * the message as a full path when it contains a separator, and otherwise look under the same
     * directory. A found file sizes the view and loads through Glide, with a click that opens the
     * full image. A missing file, or a NullPointerException such as one from a null sent message,
     * shows the btn_del_gray placeholder, and a click reports expiry.
     */
    private void setImageContentView(ChatItemHolder chatHolder, int position) {

        try {
            File imgFile;
            if (getItem(position).isRecved()) {  // 내가 보낸 사진인지 구분
                imgFile = new File(ArgoConstants.DOWNLOAD_IMAGE_STORAGE_PATH + File.separator + getItem(position).getMsg());

            } else {
                String imagePath = getItem(position).getMsg();
                if (imagePath.contains(File.separator)) {
                    imgFile = new File(imagePath);
                } else {  // 파일명만 있으면 저장 path 를 붙임
                    imgFile = new File(ArgoConstants.DOWNLOAD_IMAGE_STORAGE_PATH + File.separator + imagePath);
                }
            }
            CustomLog.d(TAG, "image Path : " + imgFile.getAbsolutePath());
            if (imgFile.exists()) { // 이미지가 로컬에 있으면

                BitmapFactory.Options options = new BitmapFactory.Options();
                // With inJustDecodeBounds, decodeFile only fills outWidth and outHeight and
                // allocates no bitmap.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);

                int width = options.outWidth;
                int height = options.outHeight;

                // Fits the view into a 960×540 box. Example: 800×1080 gives widthScale 0.83 (no
                // change) and heightScale 2.0, so the view becomes 400×540.
                float widthScale = width / 960.0F;
                float heightScale = height / 540.0F;

                CustomLog.e(TAG, "채팅 파일 사이즈 : " + imgFile.length() + " , 가로 : " + width + ", " + widthScale + " , 세로 : " + height + ", " + heightScale);

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) chatHolder.imageContentView.getLayoutParams();

                if (widthScale > 1) {
                    width = (int) (width / widthScale);
                    height = (int) (height / widthScale);
                    // Recomputed from the reduced height, so the next step shrinks further only if
                    // the width-fitted image is still taller than 540. Example: 1920×1080 becomes
                    // 960×540 here, and the height step then leaves it unchanged.
                    heightScale = height / 540.0F;
                    CustomLog.e(TAG, "스캐일 된 width 사이즈 : " + width + " , " + height);
                }

                if (heightScale > 1) {
                    width = (int) (width / heightScale);
                    height = (int) (height / heightScale);
                    CustomLog.e(TAG, "스캐일 된 height 사이즈 : " + width + " , " + height);
                }

                layoutParams.width = width;
                layoutParams.height = height;

                chatHolder.imageContentView.setLayoutParams(layoutParams);

                Uri uri = Uri.fromFile(imgFile);

                // override(960, 540) with fitCenter keeps the loaded image within the same box the
                // view was sized to.
                Glide.with(getContext())
                        .load(uri)
                        .override(960, 540)
                        .fitCenter()
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .dontAnimate()
                        .into(chatHolder.imageContentView);

                // The container keeps this listener after the row is rebound to another type, so
                // the type is checked again at click time and getItem reads the item that is
                // current then.
                chatHolder.chatContainer.setOnClickListener(view -> {
                    if (getItem(position).getType() == ChatContent.TYPE_IMAGE_CONTENT) {
                        mChatItemListener.showFullImg(getItem(position).getMsg(), getItem(position).isRecved());
                    }
                });
            } else { // 이미지가 로컬에 존재 하지 않을 때

                Glide.with(getContext())
                        .load(R.drawable.btn_del_gray)
                        .override(300, 300)
                        .fitCenter()
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .dontAnimate()
                        .into(chatHolder.imageContentView);

                chatHolder.chatContainer.setOnClickListener(view -> {
                    if (getItem(position).getType() == ChatContent.TYPE_IMAGE_CONTENT) {
                        mChatItemListener.onImageExpired();
                    }
                });
            }
        } catch (NullPointerException e) {
            // Same placeholder and expiry click as the branch for a missing file.
            e.printStackTrace();
            Glide.with(getContext())
                    .load(R.drawable.btn_del_gray)
                    .override(300, 300)
                    .fitCenter()
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .dontAnimate()
                    .into(chatHolder.imageContentView);

            chatHolder.chatContainer.setOnClickListener(view -> {
                if (getItem(position).getType() == ChatContent.TYPE_IMAGE_CONTENT) {
                    mChatItemListener.onImageExpired();
                }
            });
        }

        if (getItem(position).isRecved()) {
            chatHolder.chatMsgContainer.setBackgroundResource(R.drawable.chatfrom_bg);
        } else {
            chatHolder.chatMsgContainer.setBackgroundResource(R.drawable.chatto_bg);
        }

    }

    /**
     * Compares only the received flags, so two received messages count as the same user and so do
     * two sent ones, whoever sent them.
     */
    private boolean isSameUser(ChatContent firstChat, ChatContent secondChat) {
        boolean isRecv = firstChat.isRecved();
        boolean isComing = secondChat.isRecved();

        if (isRecv == isComing) {
            return true;
        }
        return false;
    }

    public void setChatItemListener(ChatItemListener listener) {
        this.mChatItemListener = listener;
    }
}
