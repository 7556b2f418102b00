/*
 * Shows the signed-in user, their favorite friends and all visible friends as three groups of an
 * expandable list built from the local database. makeFriendsListFromDB fills three lists and gives
 * them, in group order, to a new adapter. Later changes come in through onMessage from the host
 * activity or through network callbacks. They are applied on the main thread through mHandler,
 * which adds or removes rows and redraws the list. Status changes go to the server first, and only
 * on success are written to the database and shown in the lists.
 */
package com.zendaza.argo.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.loopj.android.http.RequestParams;
import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.Activity.main.AddUserDialogActivity;
import com.zendaza.argo.Activity.main.MyProfileDialogActivity;
import com.zendaza.argo.Activity.main.RecommendVideoActivity;
import com.zendaza.argo.Activity.main.UserProfileDialogActivity;
import com.zendaza.argo.Adapter.UserExpandableListAdapter;
import com.zendaza.argo.Async.ApiHelper;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseFragment;
import com.zendaza.argo.Dialog.UserStateControlDialog;
import com.zendaza.argo.Interface.FragmentLifeCycle;
import com.zendaza.argo.Model.FriendItem;
import com.zendaza.argo.Model.UserInfo;
import com.zendaza.argo.Model.UserListItem;
import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.Others.DataCashKeys;
import com.zendaza.argo.Others.FragmentMessage;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.DataCash;
import com.zendaza.argo.Utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class UserListFragment extends BaseFragment implements FragmentLifeCycle {
    private static final String TAG = "UserListFragment";

    /**
     * Message codes for mHandler; they only need to differ from each other.
     */
    private static final int ADD_USER_LIST = 11;
    private static final int REMOVE_USER_LIST = 12;
    private static final int CHANGE_MY_PROFILE_IMG = 13;

    /**
     * Kept across onCreateView calls so that the layout is inflated, and initComponent runs, only
     * once per fragment instance.
     */
    private View mView;
    /**
     * Group titles; their order (me, favorites, friends) must match the order of the child lists
     * added to mChildList.
     */
    private ArrayList<String> mParentList;
    /**
     * A favorite friend appears here and also in mUserList, each time as its own UserListItem
     * object.
     */
    private ArrayList<UserListItem> mFavoriteList;
    private ArrayList<UserListItem> mUserList;
    /**
     * Holds at most one row, the signed-in user, and is itself group 0 of mChildList.
     */
    private ArrayList<UserListItem> mMyUserData;
    /**
     * Replaced with a new list each time makeFriendsListFromDB runs, so a reference held elsewhere
     * goes stale after a refresh.
     */
    private ArrayList<ArrayList<UserListItem>> mChildList;
    private UserExpandableListAdapter mUserListAdapter;

    /**
     * Starts hidden; shown or hidden only through the UPDATE_RECOMMEND_VIDEO_MENU message.
     */
    private ViewGroup mRecommendHeader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the fragment's view is rebuilt, the cached view is returned as is, so lists,
        // adapter and listeners set up earlier stay in place.
        if (mView == null) {
            CustomLog.i(TAG, "onCreateView, view is null");

            mView = inflater.inflate(R.layout.fragment_user_list, container, false);

            initComponent();
        }

        return mView;
    }

    /**
     * Builds the signed-in user's row, wires the add button, loads the friend lists and sets up
     * the recommend header; the lists must exist before any message is handled.
     */
    private void initComponent() {
        mParentList = new ArrayList<>();
        mParentList.add(getString(R.string.LN_FRIEND_MY_FRIEND));
        mParentList.add(getString(R.string.LN_FRIEND_FAVORITE));
        mParentList.add(getString(R.string.LN_FRIEND_FRIEND));

        mMyUserData = new ArrayList<>();
        FriendItem myFriendItem = new FriendItem();
        myFriendItem.setFriendUser(ArgoConstants.MY_USER_INFO);
        myFriendItem.setFriendUserCallNumber(ArgoConstants.MY_CALL_NUMBER);

        // The lookup decides how the user's own row gets its picture: from the stored thumbnail,
        // or from a later download.
        int  result = DBHelper.getInstance().isInserted(DBHelper.TABLE_PROFILE_IMG, ArgoConstants.MY_CALL_NUMBER);

        if(result == DBHelper.DATA_INSERTED){
            byte[] myImage = DBHelper.getInstance().getUserThumbImg(ArgoConstants.MY_CALL_NUMBER);
            UserListItem myItem = new UserListItem(myImage, myFriendItem);
            mMyUserData.add(myItem);
        }else if(result == DBHelper.NO_DATA){
            UserListItem myItem = new UserListItem(null, myFriendItem);
            mMyUserData.add(myItem);
            downloadMyProfileImg();
        }
        mView.findViewById(R.id.appbar_option_add).setOnClickListener(view -> {
            Intent intent = new Intent(getContext(), AddUserDialogActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            // Started through the activity, so the result goes to the activity's onActivityResult
            // with request code 2010, not to this fragment.
            getActivity().startActivityForResult(intent, 2010);
        });

        // Must run after mMyUserData is filled, because that list becomes group 0 of the adapter.
        makeFriendsListFromDB();

        initRecommendHeader();
    }

    private void initRecommendHeader() {
        mRecommendHeader = mView.findViewById(R.id.recommend_video_header);
        mRecommendHeader.setVisibility(View.GONE);
        mRecommendHeader.setOnClickListener(view -> {
            Intent intent = new Intent(getContext(), RecommendVideoActivity.class);
            startActivityForResult(intent, 0);
        });
        // In this mode only the header's text view is hidden; the header itself keeps the
        // visibility set by messages.
        if (ArgoConstants.isGuroja) {
            mView.findViewById(R.id.recommend_video_header_tv)
                    .setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending add, remove and image messages so they are not run against the lists after
        // the fragment is gone.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onMessage(FragmentMessage message, HashMap<String, Object> extras) {
        // Messages that arrive while the fragment is detached are ignored, not queued.
        if (!isAdded()) {
            return;
        }

        if (message == FragmentMessage.ADD_USER) {

            CustomLog.e("ARGO", "addUser");
            Message msg = new Message();
            msg.what = ADD_USER_LIST;
            // The call number is passed as the message object; handleMessage reads it back with
            // toString.
            msg.obj = extras.get("userCallNumber");
            mHandler.sendMessage(msg);

        } else if (message == FragmentMessage.REMOVE_USER) {

            Message msg = new Message();
            msg.what = REMOVE_USER_LIST;
            msg.obj = extras.get("userCallNumber");
            mHandler.sendMessage(msg);

        } else if (message == FragmentMessage.CHANGE_MY_PROFILE) {

            // Posted to the main thread because the adapter must be changed there; the picture is
            // read again from the database rather than taken from the message.
            mHandler.post(() -> {
                byte[] image = DBHelper.getInstance().getUserProfileImg(ArgoConstants.MY_CALL_NUMBER);

                // Group 0 of mChildList is the same list object as mMyUserData, so the set calls
                // put back the same objects.
                ArrayList<UserListItem> myGroup = mChildList.get(0);
                UserListItem myUserListItem = myGroup.get(0);
                myUserListItem.setUserImage(image);
                myGroup.set(0, myUserListItem);
                mChildList.set(0, myGroup);

                mUserListAdapter.notifyDataSetChanged();
            });

        } else if (message == FragmentMessage.REFRESH_STATUS) {

            // Moves the friend into or out of the favorites group according to the status now
            // stored in the database.
            refreshStatus((String) extras.get("userCallNumber"));

        } else if (message == FragmentMessage.REFRESH) {

            makeFriendsListFromDB();

        } else if (message == FragmentMessage.REFRESH_PROFILE) {

            // Without extras only a redraw is done; with extras, only the named friend's pictures
            // are replaced.
            if (extras == null) {
                mUserListAdapter.notifyDataSetChanged();
            }
            else {
                friendProfileChange((String) extras.get("userCallNumber"));
            }

        } else if (message == FragmentMessage.CUTOUT) {

            String friendCallNumber = (String) extras.get("userCallNumber");

            // isFavoriteUser is false, so on server success the friend is also removed from both
            // lists.
            friendStatusChange(friendCallNumber, ArgoConstants.FRIEND_STATUS_CUTOUT, false);

        } else if (message == FragmentMessage.UPDATE_RECOMMEND_VIDEO_MENU) {

            // The extra holds a View visibility constant and is unboxed from Object, so it must be
            // an Integer.
            int visible = (int) extras.get("visible");
            mRecommendHeader.setVisibility(visible);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted so that it runs after the resume work already queued on the main thread. Only the
        // name is compared; the adapter is redrawn only when it really changed, for example after
        // the user edited their profile in another screen.
        mHandler.post(() -> {
            if (mMyUserData == null || mMyUserData.size() == 0 || ArgoConstants.MY_USER_INFO == null) {
                return;
            }
            UserListItem myUserListItem = mMyUserData.get(0);
            if (myUserListItem == null) {
                return;
            }
            String currentName = myUserListItem.getUserName();
            String updateName = ArgoConstants.MY_USER_INFO.getUserNameWithAppType();
            if (currentName != null && updateName != null && !currentName.equals(updateName)) {
                myUserListItem.setUserName(updateName);
                mUserListAdapter.notifyDataSetChanged();
            }
        });
    }

    /*
     *  Friends list 중 사용자를 추가, 삭제 기능을 한다.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        // Runs on the main thread, so network callbacks that send messages here never touch the
        // lists from a worker thread.
        @Override
        public void handleMessage(Message msg) {

            if (!isAdded()) {
                return;
            }

            switch (msg.what) {
                case CHANGE_MY_PROFILE_IMG: {
                    // The image comes from downloadMyProfileImg and replaces the picture of the
                    // signed-in user's row in place.
                    byte[] changeImg = (byte[]) msg.obj;
                    UserListItem myUserListItem = mMyUserData.get(0);
                    myUserListItem.setUserImage(changeImg);
                    mUserListAdapter.notifyDataSetChanged();
                    break;
                }
                case ADD_USER_LIST: {

                    String addCallNumber = msg.obj.toString();

                    byte[] image = DBHelper.getInstance().getUserThumbImg(addCallNumber);
                    // The database is asked for the friend again so that the row holds its current
                    // stored data, not the data at the time of the request.
                    FriendItem friendItem = DBHelper.getInstance().getJoinedFriendUser(addCallNumber);

                    if (friendItem == null) {
                        return; // DB에 친구가 존재하지 않으면 로직 처리를 하지 않음.
                    }

                    if (image != null) {
                        // Only the full friends group gets the new row; the favorites group is
                        // re-sorted but not added to.
                        mUserList.add(new UserListItem(image, friendItem));
                    } else {
                        mUserList.add(new UserListItem(null, friendItem));
                    }

                    // mUserList is ordered newest change first and mFavoriteList by name; both
                    // sorts run so the adapter always sees ordered groups.
                    Collections.sort(mUserList, comparator_time);
                    Collections.sort(mFavoriteList, comparator_name);

                    mUserListAdapter.notifyDataSetChangedWithProfile();
                    break;
                }
                case REMOVE_USER_LIST:
                    String removeCallNumber = msg.obj.toString();

                    // Every row with the call number is removed. After a removal i steps back so
                    // the row that slides into slot i is checked too: for [A, B, B] and B, index 1
                    // goes, i returns to 0, then the new index 1 (the second B) goes.
                    for (int i = 0; i < mUserList.size(); i++) {
                        UserListItem item = mUserList.get(i);
                        if (removeCallNumber.equals(item.getFriendItem().getFriendUserCallNumber())) {
                            mUserList.remove(item);
                            i--;
                        }
                    }

                    // Same removal for the favorites group, which holds its own items for the same
                    // friend.
                    for (int i = 0; i < mFavoriteList.size(); i++) {
                        UserListItem item = mFavoriteList.get(i);
                        if (removeCallNumber.equals(item.getFriendItem().getFriendUserCallNumber())) {
                            mFavoriteList.remove(item);
                            i--;
                        }
                    }

                    mUserListAdapter.notifyDataSetChangedWithProfile();
                    break;
            }
        }
    };

    /**
     * Rebuilds all three groups from the database, creates a new adapter and sets it, with its
     * listeners, on the list view; any earlier adapter and list objects are dropped.
     */
    private void makeFriendsListFromDB() {
        mUserList = new ArrayList<>();
        mFavoriteList = new ArrayList<>();
        mChildList = new ArrayList<>();

        HashMap<String, FriendItem> friends = DBHelper.getInstance().getAllJoinedFriendUser();

        if (friends != null) {
            HashMap<String, byte[]> imageMap = DBHelper.getInstance().getAllUserThumbImg();
            Iterator<String> it = friends.keySet().iterator();

            while (it.hasNext()) {
                String key = it.next();
                FriendItem item = friends.get(key);
                // A key with no friend entry has its stored profile image deleted and gets no row.
                if (item == null) {
                    DBHelper.getInstance().deleteUserProfileImg(key);
                    continue;
                }

                // Hidden, cut-out, received and ignored friends get no row at all, so only
                // accepted, visible friends are listed.
                if (item.getFriendStatusCode().equals(ArgoConstants.FRIEND_STATUS_HIDE) ||
                        item.getFriendStatusCode().equals(ArgoConstants.FRIEND_STATUS_CUTOUT) ||
                        item.getRelationStatus() == ArgoConstants.FriendRequestSubType.RECV.ordinal() ||
                        item.getRelationStatus() == ArgoConstants.FriendRequestSubType.IGNORE.ordinal()) {
                    continue;
                }

                byte[] image = imageMap.get(key);

                // The thumbnail may be missing; the row is still added with a null image.
                // Favorites go into both groups, normal friends only into the full list, and any
                // other status code is skipped.
                if (image != null) {
                    if (item.getFriendStatusCode().equals(ArgoConstants.FRIEND_STATUS_FAVORITES)) {
                        mFavoriteList.add(new UserListItem(image, item));
                        mUserList.add(new UserListItem(image, item));
                    } else if (item.getFriendStatusCode().equals(ArgoConstants.FRIEND_STATUS_NORMAL)) {
                        mUserList.add(new UserListItem(image, item));
                    }
                } else {
                    if (item.getFriendStatusCode().equals(ArgoConstants.FRIEND_STATUS_FAVORITES)) {
                        mFavoriteList.add(new UserListItem(null, item));
                        mUserList.add(new UserListItem(null, item));
                    } else if (item.getFriendStatusCode().equals(ArgoConstants.FRIEND_STATUS_NORMAL)) {
                        mUserList.add(new UserListItem(null, item));
                    }
                }
            }
        }

        // The index order here must match mParentList: group 0 is me, 1 is favorites, 2 is all
        // friends.
        mChildList.add(0, mMyUserData);
        mChildList.add(1, mFavoriteList);
        mChildList.add(2, mUserList);

        mUserListAdapter = new UserExpandableListAdapter(getContext(), mParentList, mChildList);
        ExpandableListView userListView = mView.findViewById(R.id.expandable_user_list);
        userListView.setAdapter(mUserListAdapter);

        // Group 0 opens the user's own profile; any other group looks the friend up in the
        // database and opens their profile by call number. Returning false leaves the default
        // click handling in place.
        userListView.setOnChildClickListener((expandableListView, view, groupPosition, childPosition, id) -> {

            if (groupPosition == 0) {
                Intent myProfileIntent = new Intent(getContext(), MyProfileDialogActivity.class);
                myProfileIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                startActivity(myProfileIntent);

            } else {
                UserListItem clickedItem = (UserListItem) mUserListAdapter.getChild(groupPosition, childPosition);

                UserInfo userInfo = DBHelper.getInstance().getUser(clickedItem.getFriendItem().getFriendUserCallNumber());

                Intent userProfileIntent = new Intent(getContext(), UserProfileDialogActivity.class);
                userProfileIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                userProfileIntent.putExtra("userCallNumber", userInfo.getUserCallNumber());
                userProfileIntent.putExtra("isHistory", false);
                startActivity(userProfileIntent);
            }

            return false;
        });

        // the item id is read as a packed position
        userListView.setOnItemLongClickListener((adapterView, view, pos, id) -> {
            // Only child rows open the status dialog; a long press on a group header returns false
            // and keeps the default behavior.
            if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                int groupPos = ExpandableListView.getPackedPositionGroup(id);
                int childPos = ExpandableListView.getPackedPositionChild(id);

                // The user's own row in group 0 gets no dialog.
                if (groupPos == 0 && childPos == 0) {
                    // 처음에 나오는 "내 프로필" 이름을 그대로 표현했을 때
                    return false;
                }

                UserListItem clickedItem = (UserListItem) mUserListAdapter.getChild(groupPos, childPos);
                FriendItem friendItem = clickedItem.getFriendItem();

                // Sets the shared state type to normal before the dialog opens.
                DataCash.getInstance().put(DataCashKeys.CASH_KEY_USER_STATE_TYPE, ArgoConstants.CASH_KEY_USER_STATE_NORMAL);

                UserStateControlDialog dialog = new UserStateControlDialog(getContext(), friendItem.getFriendUser().getUserName(),
                        new UserStateControlDialog.UserStateControlListener() {
                            @Override
                            public void onUserHide() {
                                // Each dialog choice sends the chosen status to the server with
                                // isFavoriteUser false, so on success the lists are changed too:
                                // normal re-adds the row, hide and cut-out remove it.
                                friendStatusChange(friendItem.getFriendUserCallNumber(), ArgoConstants.FRIEND_STATUS_HIDE,false);
                            }

                            @Override
                            public void onUserCutout() {
                                friendStatusChange(friendItem.getFriendUserCallNumber(), ArgoConstants.FRIEND_STATUS_CUTOUT,false);
                            }

                            @Override
                            public void onUserBackToFriendList() {
                                friendStatusChange(friendItem.getFriendUserCallNumber(), ArgoConstants.FRIEND_STATUS_NORMAL,false);
                            }
                        });

                dialog.show();

                return true;
            }

            return false;
        });

        Collections.sort(mUserList, comparator_time);
        Collections.sort(mFavoriteList, comparator_name);

        // The adapter's own refresh with profile data is used here and after add or remove, while
        // other changes use the plain notifyDataSetChanged.
        mUserListAdapter.notifyDataSetChangedWithProfile();
    }

    /**
     * Orders by the change date string, newest first (arguments are swapped), compared with the
     * default locale Collator rather than as a date.
     */
    private static final Comparator<UserListItem> comparator_time = new Comparator<UserListItem>() {
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(UserListItem object1, UserListItem object2) {
            return collator.compare(object2.getFriendItem().getModDateGMT(), object1.getFriendItem().getModDateGMT());
        }
    };

    /**
     * Orders by display name, ascending, with locale-aware collation.
     */
    private static final Comparator<UserListItem> comparator_name = new Comparator<UserListItem>() {
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(UserListItem object1, UserListItem object2) {
            return collator.compare(object1.getUserName(), object2.getUserName());
        }
    };

    /**
     * Brings the favorites group in line with the status stored in the database and sends that
     * status to the server with isFavoriteUser true, so the server callback does not add or remove
     * rows again.
     */
    private void refreshStatus(String friendCallNumber) {
        FriendItem friendItem = DBHelper.getInstance().getFriendUser(friendCallNumber);
        if (friendItem.getFriendStatusCode().equals(ArgoConstants.FRIEND_STATUS_FAVORITES)) {
            // A friend already among the favorites is not added, nor sent to the server, again.
            for (UserListItem favorite : mFavoriteList) {
                if (favorite.getFriendItem().getFriendUserCallNumber().equals(friendCallNumber)) return;
            }
            // The favorite entry is the same UserListItem object that is in mUserList, not a copy
            // as in makeFriendsListFromDB.
            for (int i = 0; i < mUserList.size(); i++) {
                UserListItem item = mUserList.get(i);
                if (item.getFriendItem().getFriendUserCallNumber().equals(friendCallNumber)) {
                    mFavoriteList.add(item);
                    friendStatusChange(friendCallNumber, ArgoConstants.FRIEND_STATUS_FAVORITES,true);
                }
            }
        } else if (friendItem.getFriendStatusCode().equals(ArgoConstants.FRIEND_STATUS_NORMAL)) {
            // Removal here does not step the index back, so after a match the next row is skipped
            // for this pass.
            for (int i = 0; i < mFavoriteList.size(); i++) {
                UserListItem item = mFavoriteList.get(i);
                if (item.getFriendItem().getFriendUserCallNumber().equals(friendCallNumber)) {
                    mFavoriteList.remove(item);
                    friendStatusChange(friendCallNumber, ArgoConstants.FRIEND_STATUS_NORMAL,true);
                }
            }
        }

        // Redrawn at once, before the server has answered.
        mUserListAdapter.notifyDataSetChanged();
    }

    /*
     *  User's friend status change (favorited, normal, hide)
     */
    final void friendStatusChange(String friendCallNumber, String friendStatus, boolean isFavoriteUser) {

        CustomLog.e("ARGO", "friendStatusChange : " + friendCallNumber + " , " + friendStatus);

        RequestParams params = new RequestParams();
        params.add("friendStatusCode", friendStatus);

        ApiHelper.getInstance().friendStatusChange(friendCallNumber, params,
                new CallbackHandler(getContext()) {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                        // Any exception while updating the database is logged and dropped, so no
                        // list message is sent and the lists keep their old state.
                        try {
                            FriendItem item = DBHelper.getInstance().getFriendUser(friendCallNumber);
                            item.setFriendStatusCode(friendStatus);
                            DBHelper.getInstance().updateFriendUser(item);

                            if (friendStatus.equals(ArgoConstants.FRIEND_STATUS_NORMAL)) {
                                if (!isFavoriteUser) {
                                    Message message = new Message();
                                    message.obj = friendCallNumber;
                                    message.what = ADD_USER_LIST;
                                    mHandler.sendMessage(message);
                                }
                            } else {
                                if (!isFavoriteUser) {
                                    Message msg = new Message();
                                    msg.obj = friendCallNumber;
                                    msg.what = REMOVE_USER_LIST;
                                    mHandler.sendMessage(msg);
                                }
                            }
                        } catch (Exception e) {
                            CustomLog.d("ARGO","CATCH : " + e.toString());
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        super.onFailure(statusCode, headers, errorResponse, e);
                        if (statusCode == 403) {
                            Utils.showSimpleToast(UserListFragment.this.getContext(), R.string.LN_LOGIN_NETWORK_BAD);
                        }
                    }
                });
    }

    /*
     * Friend's Profile change(Notify/refresh related data)
     */
    private void friendProfileChange(String userCallNumber) {
        // Updates the first match in the friends list, then the first in the favorites list, which
        // holds its own item for a favorite friend.
        byte[] imgData = DBHelper.getInstance().getUserProfileImg(userCallNumber);

        // all users
        for (int i = 0; i < mUserList.size(); i++) {
            // Only the first match is updated in each group; the loop breaks out, and the later
            // loop returns, after one change.
            UserListItem item = mUserList.get(i);

            if (userCallNumber.equals(item.getFriendItem().getFriendUserCallNumber())) {
                item.setUserImage(imgData);
                mUserListAdapter.notifyDataSetChanged();
                break;
            }
        }

        // favorite user
        for (int i = 0; i < mFavoriteList.size(); i++) {
            UserListItem item = mFavoriteList.get(i);

            if (userCallNumber.equals(item.getFriendItem().getFriendUserCallNumber())) {
                item.setUserImage(imgData);
                mUserListAdapter.notifyDataSetChanged();
                return;
            }
        }
    }

    /**
     * Fetches the user's own picture when none is stored. On success it stores the picture, tells
     * every fragment through the activity that it changed, and also updates this fragment's row
     * through CHANGE_MY_PROFILE_IMG.
     */
    private void downloadMyProfileImg() {

        ApiHelper.getInstance().userProfileImgDownload(ArgoConstants.MY_CALL_NUMBER,
                new CallbackHandler(getContext()) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] imgData) {

                        // A null body changes nothing, so the row keeps its empty picture.
                        if (imgData != null) {
                            DBHelper.getInstance().insertProfileImg(ArgoConstants.MY_CALL_NUMBER, imgData);
                            MainActivity activity = (MainActivity) UserListFragment.this.getActivity();

                            // The activity may already be gone when the response arrives, so the
                            // broadcast is skipped then; the handler message is still sent.
                            if (activity != null) {
                                activity.sendMessageToFragment(MainActivity.TARGET_ALL,
                                        FragmentMessage.CHANGE_MY_PROFILE, null);
                            }

                            Message msg = new Message();
                            msg.what = CHANGE_MY_PROFILE_IMG;
                            msg.obj = imgData;
                            mHandler.sendMessage(msg);
                        }
                    }
                });
    }

    /*
     * User's Profile image download from server
     */
    private void userProfileImgDownload(String friendCallNumber, String friendStateCode) {
        // Stores a friend's downloaded picture in the database and then hands it to
        // updateUserProfile; nothing happens when the body is null.
        ApiHelper.getInstance().userProfileImgDownload(friendCallNumber,
                new CallbackHandler(getContext()) {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseImg) {
                        if (responseImg != null) {

                            DBHelper.getInstance().insertProfileImg(friendCallNumber, responseImg);

                            updateUserProfile(friendCallNumber, friendStateCode, responseImg);
                        }
                    }
                });
    }

    /**
     * Runs on the main thread through mHandler. It replaces the picture in the first matching row
     * of the full list, and in the favorites group only when the given status is favorites. The
     * adapter is not told here, so the change shows on its next redraw.
     */
    private void updateUserProfile(String friendCallNumber, String friendStateCode, byte[] responseImg) {

        mHandler.post(() -> {
            for (int i = 0; i < mUserList.size(); i++) {
                UserListItem item = mUserList.get(i);

                if (item.getFriendItem().getFriendUserCallNumber().equals(friendCallNumber)) {
                    item.setUserImage(responseImg);
                    mUserList.set(i, item);
                    break;
                }
            }

            // Throws if friendStateCode is null, because equals is called on it.
            if (friendStateCode.equals(ArgoConstants.FRIEND_STATUS_FAVORITES)) {
                for (int i = 0; i < mFavoriteList.size(); i++) {
                    UserListItem item = mFavoriteList.get(i);

                    if (item.getFriendItem().getFriendUserCallNumber().equals(friendCallNumber)) {
                        item.setUserImage(responseImg);
                        mFavoriteList.set(i, item);
                        break;
                    }
                }
            }
        });
    }

    @Override
    public void onResumeFragment() {

    }

    @Override
    public void onPauseFragment() {

    }
}
