/*
 * Fills each chat-room list row from a ChatRoomFragment.ChatRoomContent item: profile picture,
 * name, last message, a message-type icon, the unread badge and the time. Row views are reused
 * through a holder kept in the view's tag. When the local DB user for a row still needs a
 * thumbnail, the row requests one through ApiHelper. On success the bytes are stored in the DB,
 * decoded onto the item, painted if the row still shows that user, and reported back to the
 * server. A 404 clears the user's image flags so the request stops recurring.
 */
package com.zendaza.argo.Adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendaza.argo.Async.ApiHelper;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Fragment.ChatRoomFragment;
import com.zendaza.argo.Model.ChatContent;
import com.zendaza.argo.Model.UserInfo;
import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.Others.RadiusImageView;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.Kakao.GlobalApplication;
import com.zendaza.argo.Utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

/**
 *[채팅방] 리스트 Adapter
 *
 */
public class ChatRoomAdapter extends ArrayAdapter<ChatRoomFragment.ChatRoomContent> {

    /**
     * Used to inflate rows, read string resources and build the CallbackHandler for each request.
     */
    private Context mContext;
    /**
     * Returned by findPosition and findArgoTeam when no row matches.
     */
    public static final int NOT_ADDED = -1;

    public ChatRoomAdapter(Context context, int resId) {
        super(context, resId);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ChatRoomItemHolder holder;

        if (convertView == null) {
            // 맨 처음 생성할때만 호출됨, 이후에는 이미 생성된 레이아웃을 재사용한다.
            // 자주 쓰는 행의 레이아웃을 미리 저장해서 변수에 담아두고 이를 리턴함으로써 findViewById 호출을 제거한다.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_chat_room, parent, false);

            holder = new ChatRoomItemHolder();

            // 각각의 화면들을 홀더에 저장한다.
            holder.profileView = convertView.findViewById(R.id.chat_room_item_user_img);
            holder.nameView = convertView.findViewById(R.id.chat_room_item_name);
            holder.chatTextView = convertView.findViewById(R.id.chat_room_item_msg_text);
            holder.chatImageView = convertView.findViewById(R.id.chat_room_item_msg_img);
            holder.clockView = convertView.findViewById(R.id.chat_room_item_clock);
            holder.badgeView = convertView.findViewById(R.id.chat_room_badge);
            // holder 객체 저장
            convertView.setTag(holder);

        } else {
            // reuse existing view
            holder = (ChatRoomItemHolder)convertView.getTag();
        }

        ChatRoomFragment.ChatRoomContent item = getItem(position);
        // Records which user this possibly reused row now shows; the download callback compares
        // against it, because the row may be rebound to another item before the response arrives.
        holder.userCallNumber = item.getUserCallNumber();

        // 이미지 셋팅
        setUserImage(holder, item, item.getProfileImg(), true);

        // 이름 셋팅
        if (ArgoConstants.isArgoTeam(item.getUserCallNumber())) {
            // The team row always shows the fixed team name and ignores the item's own name.
            holder.nameView.setText(mContext.getString(R.string.team_name));
        } else {
            String buddyName = item.getName();
            if (buddyName != null) {
                holder.nameView.setText(buddyName);
            } else {
                holder.nameView.setText("");
            }
        }

        // 채팅 내용 셋팅
        String chat = item.getChat();
        // Null and empty both set empty text, so a reused row never keeps the previous item's
        // message.
        if (chat != null && !chat.equals("")) {
            holder.chatTextView.setText(chat);
        } else {
            holder.chatTextView.setText("");
        }

        // badge 표시
        int badgeCount = item.getBadgeCnt();
        // Only zero hides the badge; any other value, negative included, is shown as text.
        if(badgeCount == 0){
            holder.badgeView.setVisibility(View.GONE);
        }else{
            holder.badgeView.setVisibility(View.VISIBLE);
            holder.badgeView.setText(""+badgeCount);
        }

        // 채팅 타입 셋팅
        int chatType = item.getChatType();
        // Each branch sets visibility itself because a reused row may still show the previous
        // item's icon. Only this branch also clears the drawable. Cancelled and successful calls
        // share the same icon.
        if( chatType == ChatContent.TYPE_CHAT_MESSAGE){ // 채팅
            holder.chatImageView.setVisibility(View.GONE);
            holder.chatImageView.setImageDrawable(null);

        }else if( chatType == ChatContent.TYPE_FILE_CONTENT){
            holder.chatImageView.setVisibility(View.VISIBLE);
            holder.chatImageView.setImageResource(R.drawable.icon_mov);

        }else if( chatType == ChatContent.TYPE_IMAGE_CONTENT){ // 이미지
            holder.chatImageView.setVisibility(View.VISIBLE);
            holder.chatImageView.setImageResource(R.drawable.icon_img);

        }else if( chatType == ChatContent.TYPE_DIRECT_CALL_CANCEL){
            holder.chatImageView.setImageResource(R.drawable.icon_call_o);
            holder.chatImageView.setVisibility(View.VISIBLE);

        }else if( chatType == ChatContent.TYPE_DIRECT_CALL_REJECT){
            holder.chatImageView.setImageResource(R.drawable.icon_call_x);
            holder.chatImageView.setVisibility(View.VISIBLE);

        }else if( chatType == ChatContent.TYPE_DIRECT_CALL_SUCCESS){
            holder.chatImageView.setImageResource(R.drawable.icon_call_o);
            holder.chatImageView.setVisibility(View.VISIBLE);

        }else{
            holder.chatImageView.setVisibility(View.GONE);
        }

        // 시간
        try {
            String chatTime = item.getTime();
            // Assumes calcDiffDay returns 0 for a time on the current day. A message at 14:05
            // today then shows "14:05", while one from an earlier day shows year/month/day
            // instead.
            long diff = Utils.calcDiffDay("yyyy-MM-dd HH:mm:ss", getItem(position).getTime());

            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(chatTime);
            String time = null;

            // 오늘이면 시각만, 아니면 날짜를 표시
            if (diff == 0)
                time = new SimpleDateFormat("HH:mm").format(date);
            else
                time = new SimpleDateFormat("yyyy/MM/dd").format(date);

            holder.clockView.setText(time);
        } catch (IllegalArgumentException | ParseException e) {
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * 사용자 리스트에서 콜넘버가 일치하는 사용자를 찾아 위치를 반환, 없으면 -1 반환
     * @param buddyCallNumber
     * @return
     */
    public int findPosition(String buddyCallNumber) {
        // 기존에 추가되어 있던 겨우
        for (int i=0; i<getCount(); i++) {
            // Null rows are skipped and the first matching row wins; a null argument matches
            // nothing, because equals(null) is false.
            ChatRoomFragment.ChatRoomContent content = getItem(i);
            if (content != null) {
                if (content.getUserCallNumber().equals(buddyCallNumber)) {
                    return i;
                }
            }
        }

        return NOT_ADDED;
    }

    /**
     * Same linear scan as findPosition, but it returns the first row whose call number
     * ArgoConstants treats as the team.
     */
    public int findArgoTeam() {
        for (int i=0; i<getCount(); i++) {
            ChatRoomFragment.ChatRoomContent content = getItem(i);
            if (content != null) {
                if (ArgoConstants.isArgoTeam(content.getUserCallNumber())) {
                    return i;
                }
            }
        }

        return NOT_ADDED;
    }

    @Override
    public void remove(ChatRoomFragment.ChatRoomContent object)
    {
        // The bitmap is recycled before removal and can no longer be drawn, so a removed item must
        // not be shown again with this bitmap.
        if (object.getProfileImg() != null) {
            object.getProfileImg().recycle();
        }
        super.remove(object);
    }

    /**
     * Changes only the item's count and does not notify the adapter, so the badge disappears on
     * the next refresh. currentPosition must be a valid index.
     */
    public void initBadge(int currentPosition) {
        // 현재 해당 채팅방이 떠 있으므로 badge 카운트는 초기화해야함
        getItem(currentPosition).setBadgeCnt(0);
    }

    @Override
    public void sort(Comparator<? super ChatRoomFragment.ChatRoomContent> comparator) {
        super.sort(comparator);
    }

    /**
     * listView에 나타나는 id를 담고있는 공통 저장소 class이며 각 화면들을 변수와 묶는다.
     */
    private class ChatRoomItemHolder {
        RadiusImageView profileView;
        TextView nameView;
        TextView chatTextView;
        ImageView chatImageView;
        TextView clockView;
        TextView badgeView;
        /**
         * Identity of the user a row shows; the async thumbnail callback reads it to detect that
         * the row was reused.
         */
        String userCallNumber;
    }

    /**
     * 채팅방 리스트에 들어오면서 가져간 유저 목록의 프로필 이미지를 holder의 상태에 따라 적용
     * @param holder
     * @param item
     * @param profileImage
     * @param allowThumbDownload
     */
    private void setUserImage(ChatRoomItemHolder holder, ChatRoomFragment.ChatRoomContent item, Bitmap profileImage, boolean allowThumbDownload) {

        // Team rows get the app icon and never look up the DB or start a download.
        if (ArgoConstants.isArgoTeam(item.getUserCallNumber())) {
            // 아고 팀
            holder.profileView.setImageResource(R.drawable.app_icon);
        } else {
            if (profileImage != null) {
                holder.profileView.setImageBitmap(profileImage);
            } else {
                // With no bitmap yet, the default picture is chosen from the item's gender code.
                holder.profileView.setImageResource(GlobalApplication.getDefaultProfileResId(item.getGenderCode()));
            }

            // A call number with no stored user never triggers a download.
            UserInfo buddy = DBHelper.getInstance().getUser(item.getUserCallNumber());

            if (buddy != null) {
                // Repaints from the success callback pass false, so drawing the new image does not
                // start another download.
                if (buddy.getNeedThumbImg() && allowThumbDownload) {
                    thumbImgDownload(item.getUserCallNumber(), holder, item);
                }
            }
        }
    }

    /**
     * 채팅방 화면에서 보여질때 lazy loading 으로 프로필 이미지 요청
     * @param downloadCallNumber
     * @param holder
     */
    private void thumbImgDownload(final String downloadCallNumber, final ChatRoomItemHolder holder, final ChatRoomFragment.ChatRoomContent item) {

        CustomLog.d("ARGO", "userThumbImgDownload CALL : " + downloadCallNumber + " " + item.getName());

        ApiHelper.getInstance().userThumbImgDownload(downloadCallNumber, new CallbackHandler(mContext) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // 성공임 / 이미지 파일 내려옴
                // 1. byte 로 내려오는 데이터를 byteArrayToBitmap 로 bitmap 으로 변환
                // 2. 생성한 bitmap 을 기존의 프로필 bitmap 에 교체
                // 3. 업데이트가 된 bitmap 값을 listView 의 holder 에 적용한다.

                if (response != null) {
                    try {
                        // The bytes are saved before decoding. If decoding or painting throws,
                        // they stay stored, the exception is caught, and the server is not
                        // notified.
                        DBHelper.getInstance().updateUserProfileImg(downloadCallNumber, response, null);

                        UserInfo user = DBHelper.getInstance().getUser(item.getUserCallNumber());

                        CustomLog.d("ARGO", "userThumbImgDownload onSuccess : " + downloadCallNumber + " === holder : " + holder.userCallNumber + " === user : " + (user != null ? user.getUserCallNumber() : null));
                        // Decoded with a requested size of 200 by 200.
                        Bitmap fileBitmap = Utils.byteArrayToBitmap(response, 200, 200);

                        // Storing the bitmap on the item lets later binds show it even if this
                        // holder now shows someone else.
                        item.setProfileImg(fileBitmap);

                        // Skips repainting when the row was reused for another user while the
                        // request was running.
                        if (holder.userCallNumber.equals(downloadCallNumber)) {
                            setUserImage(holder, item, fileBitmap, false);     // false: 다시 다운로드하지 않음
                        }

                        // Reached only after the bytes were stored and decoded without an
                        // exception.
                        notifyProfileCheckDone(downloadCallNumber);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // The base handler's failure handling runs first, for every failure status.
                super.onFailure(statusCode, headers, errorResponse, e);

                UserInfo buddy = DBHelper.getInstance().getUser(item.getUserCallNumber());

                if (buddy != null) {
                    CustomLog.d("ARGO", "userThumbImgDownload onFailure : " + downloadCallNumber + " === holder : " + holder.userCallNumber + " === user : " + buddy.getUserCallNumber());

                    // Acts only when the stored user matches the requested call number.
                    if (buddy.getUserCallNumber().equals(downloadCallNumber)) {
                        // 완료처리
                        if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                            // Only a 404 clears both flags and saves the user, which stops future
                            // requests. Other failures leave the flags set, so the next bind
                            // retries.
                            buddy.setNeedThumbImg(false);
                            buddy.setNeedProfileImg(false);

                            DBHelper.getInstance().updateUser(buddy.getUserCallNumber(), buddy);
                        }
                    }
                }
            }
        });
    }

    /**
     * 프로필 이미지가 초기화 되었다고 서버에 통지한다.
     * @param callNumber
     */
    private void notifyProfileCheckDone(String callNumber) {
        // The outcome is only logged on success, and on failure the base handler's behaviour
        // applies; nothing in the adapter depends on the result.
        ApiHelper.getInstance().notifyProfileCheckDone(callNumber, new CallbackHandler(mContext) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                CustomLog.d("ARGO", "notifyProfileCheckDone onSuccess : " + callNumber);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                super.onFailure(statusCode, headers, errorResponse, e);
            }
        });
    }
}
