package com.zendaza.argo.Fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.reflect.TypeToken;
import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.Activity.main.ChatDialogActivity;
import com.zendaza.argo.Activity.main.RecommendVideoActivity;
import com.zendaza.argo.Adapter.ChatRoomAdapter;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseFragment;
import com.zendaza.argo.Interface.FragmentLifeCycle;
import com.zendaza.argo.Model.ChatContent;
import com.zendaza.argo.Model.FriendItem;
import com.zendaza.argo.Model.UserInfo;
import com.zendaza.argo.Others.FragmentMessage;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.Utils;

import java.io.ByteArrayOutputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ChatRoomFragment extends BaseFragment implements FragmentLifeCycle
{
    private View mView;

    private ChatRoomAdapter mChatRoomAdapter;
    private HashMap<String, Integer> mBadgeCounter;

    private static final int UPDATE_ROOM_CONTENT = 100;
    private static final Comparator<ChatRoomContent> comparator = new Comparator<ChatRoomContent>()
    {
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(ChatRoomContent object1, ChatRoomContent object2)
        {
            return collator.compare(object2.getTime(), object1.getTime());
        }
    };

    private ViewGroup mRecommendHeader;

    public class ChatRoomContent
    {
        private int badgeCnt;
        private String userCallNumber;
        private String name;
        private String chat;
        private String time;
        private String genderCode;

        private Bitmap profileImg;
        private int chatType;

        ChatRoomContent(String callNumber, String name, String chat, String time, String genderCode, Bitmap profileImg, int chatType)
        {
            this.userCallNumber = callNumber;
            this.name = name;
            this.chat = chat;
            this.time = time;
            this.genderCode = genderCode;
            this.profileImg = profileImg;
            this.chatType = chatType;
            this.badgeCnt = 0;
        }

        public String getUserCallNumber(){
            return this.userCallNumber;
        }

        public void setUserCallNumber(String callNumber){
            this.userCallNumber = callNumber;
        }

        public String getName()
        {
            return this.name;
        }

        public void setName(String name)
        {
            this.name = name;
        }

        public String getChat()
        {
            return this.chat;
        }

        public void setChat(String chat)
        {
            this.chat = chat;
        }

        public Bitmap getProfileImg()
        {
            return this.profileImg;
        }

        public void setProfileImg(Bitmap img)
        {
            this.profileImg = img;
        }

        public String getTime() {
            return this.time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public String getGenderCode() {
            return this.genderCode;
        }

        public void setGenderCode(String genderCode) {
            this.genderCode = genderCode;
        }

        public int getChatType() {
            return chatType;
        }

        public void setChatType(int chatType) {
            this.chatType = chatType;
        }

        public int getBadgeCnt(){
            return this.badgeCnt;
        }

        public void setBadgeCnt(int cnt){
            this.badgeCnt = cnt;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if(mView == null){
            mView = inflater.inflate(R.layout.fragment_chat_room, container, false);

            initComponent();
        }

        return mView;
    }

    private void initComponent(){
        mChatRoomAdapter = new ChatRoomAdapter(getContext(), android.R.layout.simple_list_item_1);

        ListView listView = mView.findViewById(R.id.chatting_room_list);
        listView.setAdapter(mChatRoomAdapter);

        listView.setOnItemClickListener((adapterView, view, position, id) -> {
            startChatActivity(mChatRoomAdapter.getItem(position).getUserCallNumber());
        });

        listView.setOnItemLongClickListener((adapterView, view, position, id) -> {
            if(mChatRoomAdapter.getItem(position) == null)
                return true;

            String callNumber = mChatRoomAdapter.getItem(position).getUserCallNumber();
            if(ArgoConstants.isArgoTeam(callNumber))
                return true;

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.LN_CHAT_EXIT_MSG)).setCancelable(false)
                    .setPositiveButton(getString(R.string.LN_CONFIRM), ((dialog, which) -> {
                        // A message may have re-sorted the rooms since the long press, so the room
                        // is looked up again by its user.
                        int index = mChatRoomAdapter.findPosition(callNumber);
                        if (index != -1)
                            removeRoom(index);
                    }))
                    .setNegativeButton(getString(R.string.LN_CANCEL), ((dialog, which) -> {
                    }));
            builder.create().show();

            return true;
        });

        if(ArgoConstants.isGuroja) mView.findViewById(R.id.appbar_container).setVisibility(View.GONE);

        initBadgeCounter();
        loadAllChatArchive();
        renewMessageListVisibility();

        initRecommendHeader();
    }

    private void initRecommendHeader(){
        mRecommendHeader = mView.findViewById(R.id.recommend_video_header);
        mRecommendHeader.setVisibility(View.GONE);

        mRecommendHeader.setOnClickListener((view)->{
            startActivityForResult(new Intent(getContext(), RecommendVideoActivity.class), 0);
        });

        if(ArgoConstants.isGuroja){
            // 칭찬 영상 메뉴 숨김
            mView.findViewById(R.id.recommend_video_header_tv).setVisibility(View.GONE);
        }
    }

    private void initBadgeCounter(){
        String badgeCnt = Utils.getSharedPrefString(getString(R.string.pref_badge_counter));
        mBadgeCounter = new HashMap<>();
        if(badgeCnt != null)
            mBadgeCounter = Utils.parseJsonData(badgeCnt, new TypeToken<HashMap<String, Integer>>() {}.getType());
    }

    private void removeRoom(int position){
        String callNumber = mChatRoomAdapter.getItem(position).getUserCallNumber();
        mChatRoomAdapter.remove(mChatRoomAdapter.getItem(position));
        DBHelper.getInstance().deleteChatArchive(callNumber);
        DBHelper.getInstance().deleteLastChat(callNumber);

        mBadgeCounter.remove(callNumber);
        changeChatTabBadge();

        renewMessageListVisibility();
    }

    private void loadChatArchive(String callNumber, boolean plusBadgeCount) {
        HashMap<String, ChatContent> listData = DBHelper.getInstance().getLastChatList();
        if(listData != null && !listData.isEmpty())
        {
            ChatRoomContent chatRoomContent = null;
            try {
                chatRoomContent = makeRoomContent(callNumber, listData.get(callNumber));
            } catch(Exception e){  e.printStackTrace(); }

            if(chatRoomContent != null)
            {
                if(plusBadgeCount)
                {
                    if(mBadgeCounter.containsKey(callNumber))
                        mBadgeCounter.put(callNumber, mBadgeCounter.get(callNumber) + 1);
                    else
                        mBadgeCounter.put(callNumber, 1);

                    chatRoomContent.setBadgeCnt(mBadgeCounter.get(callNumber));
                }

                changeChatTabBadge();

                int position = mChatRoomAdapter.findPosition(callNumber);

                if (position == -1) {
                    mChatRoomAdapter.add(chatRoomContent);
                } else {
                    ChatRoomContent item = mChatRoomAdapter.getItem(position);
                    item.setBadgeCnt(chatRoomContent.getBadgeCnt());

                    item.setChat(chatRoomContent.getChat());
                    item.setChatType(chatRoomContent.getChatType());
                    item.setTime(chatRoomContent.getTime());
                }
            }
        }

        mChatRoomAdapter.sort(comparator);
        mChatRoomAdapter.notifyDataSetChanged();
        renewMessageListVisibility();
    }

    private void loadAllChatArchive() {
        HashMap<String, ChatContent> listData = DBHelper.getInstance().getLastChatList();
        checkArgoTeam(listData);
        clearBadgeCounter(listData);

        mChatRoomAdapter.clear();
        if(!listData.isEmpty())
        {
            for (String key : listData.keySet())
            {
                ChatRoomContent chatRoomContent = makeRoomContent(key, listData.get(key));
                if(chatRoomContent == null) continue;

                if(mBadgeCounter.containsKey(key))
                    chatRoomContent.setBadgeCnt(mBadgeCounter.get(key));

                int position = mChatRoomAdapter.findPosition(key);
                if (position == -1) {
                    mChatRoomAdapter.add(chatRoomContent);
                } else {
                    ChatRoomContent item = mChatRoomAdapter.getItem(position);
                    mChatRoomAdapter.remove(item);
                    mChatRoomAdapter.add(chatRoomContent);
                }
            }
            changeChatTabBadge();
        }

        mChatRoomAdapter.sort(comparator);
        mChatRoomAdapter.notifyDataSetChanged();
    }

    private void checkArgoTeam(HashMap<String, ChatContent> listData)
    {
        ArgoConstants.MY_TEAM_CALL_NUMBER = Utils.getSharedPrefString(getString(R.string.team_name), ArgoConstants.DEFAULT_TEAM_CALL_NUMBER);
        CustomLog.d("ARGO", "MY_TEAM_CALL_NUMBER : " + ArgoConstants.MY_TEAM_CALL_NUMBER);

        CustomLog.d("ARGO", "loadAllChatArchive : length = " + listData.keySet().size());

        boolean hasTeamRoom = false;
        for (Map.Entry<String, ChatContent> elem : listData.entrySet()) {
            CustomLog.d("ARGO", "loadAllChatArchive : " + elem.getKey() + " - " + elem.getValue().getMsg());

            if(ArgoConstants.isArgoTeam(elem.getKey())) 
            {
                hasTeamRoom = true;
            }
        }

        if(ArgoConstants.isArgoTeam(ArgoConstants.MY_CALL_NUMBER)) hasTeamRoom = true; // 아르고 팀 계정일때도 체크해야 함
        // 아르고 팀 채팅방이 없을때
        if(!hasTeamRoom)
        {
            CustomLog.d("ARGO", "checkArgoTeam : add");
        }
    }

    private void addArgoTeamChat()
    {
        // 유저등록
        final UserInfo userInfo = new UserInfo();
        userInfo.setUserCallNumber(ArgoConstants.DEFAULT_TEAM_CALL_NUMBER);
        userInfo.setUserName(getString(R.string.team_name));
        userInfo.setBirthYear("2000");
        userInfo.setGenderCode(ArgoConstants.GENDER_MALE);
        userInfo.setCountryCode("KR");
        userInfo.setLikeItCount("0");
        userInfo.setLanguageCode("ko");
        userInfo.setTimezone("Asia/Seoul");
        userInfo.setAppType(ArgoConstants.APP_TYPE);
        userInfo.setUserStatus(ArgoConstants.USER_STATUS_USE);
        userInfo.setUserType("0");
        userInfo.setUserStatusModDateGMT("");
        userInfo.setAccountPauseStopDateGMT("");
        userInfo.setModDateGMT("");


        DBHelper.getInstance().insertUser(userInfo);

        // 친구추가
        final FriendItem friendRequestItem = new FriendItem();
        friendRequestItem.setFriendStatusCode(ArgoConstants.FRIEND_STATUS_NONE);
        friendRequestItem.setFriendUserCallNumber(ArgoConstants.DEFAULT_TEAM_CALL_NUMBER);
        friendRequestItem.setFriendUser(userInfo);
        friendRequestItem.setRelationStatus(ArgoConstants.FriendRequestSubType.RECV.ordinal());
        friendRequestItem.setModDateGMT(userInfo.getModDateGMT());

        DBHelper.getInstance().insertFriend(friendRequestItem);

        // 이미지 등록
        Bitmap icon = ((BitmapDrawable)getResources().getDrawable(R.drawable.app_icon)).getBitmap();
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        icon.compress(Bitmap.CompressFormat.JPEG, 100, blob);
        byte[] profileImg = blob.toByteArray();
        DBHelper.getInstance().insertProfileImg(userInfo.getUserCallNumber(), profileImg);

        // 채팅 메시지 등록
        ChatContent greeting = new ChatContent(true, ChatContent.TYPE_CHAT_MESSAGE, "This is our ARGO TEAM function. We will bestow users with premium chat functions for communication purposes to make our ecosystem better.");
        DBHelper.getInstance().saveChatArchive(ArgoConstants.DEFAULT_TEAM_CALL_NUMBER, greeting);
        DBHelper.getInstance().insertLastChat(ArgoConstants.DEFAULT_TEAM_CALL_NUMBER, greeting);

        ChatRoomContent chatRoomContent = makeRoomContent(ArgoConstants.DEFAULT_TEAM_CALL_NUMBER, greeting);
        mChatRoomAdapter.add(chatRoomContent);

        mChatRoomAdapter.sort(comparator);
        mChatRoomAdapter.notifyDataSetChanged();

        if(MainActivity.getThis() != null)
            MainActivity.getThis().recvArgoTeamChat(ArgoConstants.DEFAULT_TEAM_CALL_NUMBER, "This is our ARGO TEAM function. We will bestow users with premium chat functions for communication purposes to make our ecosystem better.");

        Utils.putSharedPrefString(getString(R.string.team_name), ArgoConstants.DEFAULT_TEAM_CALL_NUMBER);
    }

    private void clearBadgeCounter(HashMap<String, ChatContent> listData)
    {
        if(!mBadgeCounter.isEmpty() && listData.size() != mBadgeCounter.size())
        {
            ArrayList<String> listKey = new ArrayList<>();
            listKey.addAll(listData.keySet());
            ArrayList<String> delKey = new ArrayList<>();
            for(String key : mBadgeCounter.keySet())
                if(!listKey.contains(key)) delKey.add(key);

            for(String key : delKey) mBadgeCounter.remove(key);
        }
    }

    private ChatRoomContent makeRoomContent(String callNumber, ChatContent chat)
    {
        CustomLog.d("ARGO", "makeRoomContent : " + callNumber + " " + chat.getMsg());
        int type = chat.getType();
        String txt = chat.getMsg();
        UserInfo userInfo = DBHelper.getInstance().getUser(callNumber);
        if(userInfo == null && !ArgoConstants.isArgoTeam(callNumber)) return null;

        String userName = (userInfo != null) ? userInfo.getUserNameWithAppType() : getString(R.string.team_name);
        String gender = (userInfo != null) ? userInfo.getGenderCode() : ArgoConstants.GENDER_NONE;

        if(type == ChatContent.TYPE_CHAT_MESSAGE) {
            if(txt.contains(ChatContent.TRANSLATE_SEPERATOR)){
                if(chat.isRecved())
                    txt = txt.substring(txt.lastIndexOf(ChatContent.TRANSLATE_SEPERATOR) + 1, txt.length());
                else
                    txt = txt.substring(0, txt.lastIndexOf(ChatContent.TRANSLATE_SEPERATOR));
            }
        }
        else if(type == ChatContent.TYPE_FILE_CONTENT){
            txt = "파일";
        }
        else if(type == ChatContent.TYPE_IMAGE_CONTENT){
            if(chat.isRecved())
                txt = String.format(getString(R.string.LN_CHAT_RECV_IMAGE2), userName);
            else
                txt = getString(R.string.LN_CHAT_SEND_IMAGE);
        }
        else if(type == ChatContent.TYPE_DIRECT_CALL_CANCEL)
            txt = getString(R.string.LN_FRIEND_DIRECTCALL_CANCEL);
        else if(type == ChatContent.TYPE_DIRECT_CALL_REJECT)
            txt = getString(R.string.LN_FRIEND_DIRECTCALL_REJECT);

        Bitmap profile = Utils.createThumbnail(DBHelper.getInstance().getUserThumbImg(callNumber));

        return new ChatRoomContent(callNumber, userName, txt, chat.getTime(), gender, profile, chat.getType());
    }

    @Override
    public void onPauseFragment() {
        onPause();
    }

    @Override
    public void onResumeFragment() {
        onResume();
    }

    @Override
    public void onMessage(FragmentMessage message, HashMap<String, Object> extras) {
        if(!isAdded()) return; // 프래그먼트가 Activity 에 추가되지 않은채 메시지를 받게 되면, 중지한다.

        if(message == FragmentMessage.START_CHAT) {
            startChatActivity((String)extras.get("userCallNumber"));
        }
        else if(message == FragmentMessage.REFRESH) {
            if (extras == null) {
                loadAllChatArchive();
            } else {
                loadChatArchive((String) extras.get("userCallNumber"), true);
            }
        }
        else if(message == FragmentMessage.CLOSE_CHAT){
            loadChatArchive((String) extras.get("userCallNumber"), false);
        }
        else if(message == FragmentMessage.REMOVE_CHAT){
            String userCallNumber = (String) extras.get("userCallNumber");

            int index = mChatRoomAdapter.findPosition(userCallNumber);
            if(index != -1)
                removeRoom(index);
        }
        else if(message == FragmentMessage.OPEN_CHAT){
            String userCallNumber = (String) extras.get("userCallNumber");
            int index = mChatRoomAdapter.findPosition(userCallNumber);
            if(index != -1)
                mChatRoomAdapter.initBadge(index);

            mBadgeCounter.put(userCallNumber, 0);
            mHandler.sendEmptyMessage(UPDATE_ROOM_CONTENT);

            changeChatTabBadge();
        }
        else if(message == FragmentMessage.REFRESH_PROFILE){
            if (extras == null) {
                mChatRoomAdapter.notifyDataSetChanged();
            } else {
                friendProfileChange((String) extras.get("userCallNumber"));
            }
        }
        else if(message == FragmentMessage.UPDATE_RECOMMEND_VIDEO_MENU)
        {
            int visible = (Integer) extras.get("visible");
            mRecommendHeader.setVisibility(visible);
        }

        renewMessageListVisibility();
    }

    private void friendProfileChange(String userCallNumber) {
        int position = mChatRoomAdapter.findPosition(userCallNumber);
        if (position != -1) {
            byte[] byteImg = DBHelper.getInstance().getUserThumbImg(userCallNumber);
            if(byteImg != null && byteImg.length > 0) {
                Bitmap profileImg = BitmapFactory.decodeByteArray(byteImg, 0, byteImg.length);
                mChatRoomAdapter.getItem(position).setProfileImg(profileImg);
                mChatRoomAdapter.notifyDataSetChanged();
            }
        }
    }

    private void startChatActivity(String callNumber){
        Intent intent = new Intent(getContext(), ChatDialogActivity.class);
        intent.putExtra("userCallNumber", callNumber);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        getActivity().startActivityForResult(intent , 2020);
    }

    @Override
    public void onDestroy() {
        // 프래그먼트가 종료될때 배지 수를 저장한다.
        saveBadgeData();

        super.onDestroy();
        CustomLog.e("ARGO", "ON DESTROY FRAGMENT");
        mHandler.removeCallbacksAndMessages(null);
    }

    private void saveBadgeData(){
        CustomLog.e("ARGO", "saveBadge");
        if(mBadgeCounter != null){
            try {
                JSONObject obj = new JSONObject(mBadgeCounter);
                Utils.putSharedPrefString(getString(R.string.pref_badge_counter), obj.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if(!isAdded()) return; // 프래그먼트가 Activity 에 추가되지 않은채 메시지를 받게 되면, 중지한다.

            switch (msg.what){
                case UPDATE_ROOM_CONTENT:
                    mChatRoomAdapter.sort(comparator);
                    mChatRoomAdapter.notifyDataSetChanged();

                    break;
            }
        }
    };

    private void changeChatTabBadge(){
        int chatBadgeCnt = 0;
        for(String key : mBadgeCounter.keySet()) {
            chatBadgeCnt += mBadgeCounter.get(key);
        }

        ((MainActivity)getActivity()).changeChatTabBadge(chatBadgeCnt);
    }

    private void renewMessageListVisibility(){
        if(mChatRoomAdapter.getCount() == 0){
            mView.findViewById(R.id.no_message).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.chatting_room_list).setVisibility(View.GONE);
        }
        else{
            mView.findViewById(R.id.no_message).setVisibility(View.GONE);
            mView.findViewById(R.id.chatting_room_list).setVisibility(View.VISIBLE);
        }
    }
}
