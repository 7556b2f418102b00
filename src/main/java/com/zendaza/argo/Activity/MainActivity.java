package com.zendaza.argo.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zendaza.argo.Adapter.UserManageAdapter;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.Chat.ChatXMPP;
import com.zendaza.argo.Dialog.NoticeDialog;
import com.zendaza.argo.Dialog.UserStateControlDialog;
import com.zendaza.argo.Dialog.WarningDialog;
import com.zendaza.argo.Fragment.CallFragment;
import com.zendaza.argo.Fragment.ChatRoomFragment;
import com.zendaza.argo.Fragment.UserListFragment;
import com.zendaza.argo.Interface.FragmentLifeCycle;
import com.zendaza.argo.Model.ChatContent;
import com.zendaza.argo.Model.FriendItem;
import com.zendaza.argo.Model.UserListItem;
import com.zendaza.argo.Others.CustomDrawerLayout;
import com.zendaza.argo.Others.DataCashKeys;
import com.zendaza.argo.Others.FragmentMessage;
import com.zendaza.argo.Others.RightHoldViewPager;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.DataCash;
import com.zendaza.argo.Utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Main screen: a pager of the friends, chats and call tabs over a row of tab labels, and the friend
 * manager as the right-hand drawer.
 */
public class MainActivity extends BaseActivity {

    public static String CHAT_TAG = "ARGO_CHAT";

    private static final String TAG = "ARGO_MAIN";

    /** sendMessageToFragment targets: 12 the chats tab, 14 every tab. */
    public static final int TARGET_CHAT = 12;
    public static final int TARGET_ALL = 14;

    /** The tabs' fragments, by page. */
    private static final Class<?>[] PAGES = {UserListFragment.class, ChatRoomFragment.class, CallFragment.class};

    private static MainActivity mThis;

    private RightHoldViewPager mViewPager;
    private TextView[] mTabs;
    private TextView mChatBadge;
    private int mCurrentPage = 0;

    /** The running main screen, or null. */
    public static MainActivity getThis() {
        return mThis;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) return;
        mThis = this;

        setContentView(R.layout.activity_main);
        mChatBadge = findViewById(R.id.main_tab_chat_badge);
        mTabs = new TextView[]{findViewById(R.id.main_tab_friend), findViewById(R.id.main_tab_chat), findViewById(R.id.main_tab_call)};

        mViewPager = findViewById(R.id.main_pager);
        mViewPager.setAllowedSwipeDirection(RightHoldViewPager.SwipeDirection.all);
        // All three pages stay alive, so every tab can take messages.
        mViewPager.setOffscreenPageLimit(PAGES.length - 1);
        mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                if (position == 0) return new UserListFragment();
                if (position == 1) return new ChatRoomFragment();
                return new CallFragment();
            }

            @Override
            public int getCount() {
                return PAGES.length;
            }
        });
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Fragment previous = findPage(mCurrentPage);
                if (previous instanceof FragmentLifeCycle) ((FragmentLifeCycle) previous).onPauseFragment();
                mCurrentPage = position;
                Fragment current = findPage(position);
                if (current instanceof FragmentLifeCycle) ((FragmentLifeCycle) current).onResumeFragment();
                selectTab(position);
            }
        });
        for (int i = 0; i < mTabs.length; i++) {
            final int page = i;
            mTabs[i].setOnClickListener(v -> mViewPager.setCurrentItem(page));
        }
        selectTab(0);
        DoneListener recommend = () -> {
            if (ArgoConstants.USE_RECOMMENDED_VIDEO) getRecommendUserList(this::updateRecommendVideoMenu);
        };
        // A host's own video info is cached before the first signalling socket, whose init reports it.
        if (ArgoConstants.amIHost()) lookupRecommendVideoHostInfo(recommend);
        else recommend.done();

        CustomDrawerLayout drawer = findViewById(R.id.main_drawer);
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                // Opened by a swipe; the control fills the lists itself.
                showFriendManager();
            }
        });
        findViewById(R.id.main_friend_manager).setOnClickListener(v -> {
            showFriendManager();
            drawer.openDrawer(GravityCompat.END, false);
        });

        ChatXMPP.getInstance().connect();
        // A suspension still running shows the rest of its countdown.
        String warningTime = Utils.getSharedPrefString("WARNING_TIME");
        long rest = warningTime == null ? 0 : Long.parseLong(warningTime) - System.currentTimeMillis();
        if (rest > 0) showWarning((int) ((rest + 999) / 1000), false);
    }

    /** The server's system message; subType is a SystemMessageType ordinal. */
    public void recvSystemMessage(int subType, String msg) {
        if (subType == ArgoConstants.SystemMessageType.SYSTEM_TYPE_NOTICE.ordinal()) {
            // Skipped while the date the notice's option stored is still ahead.
            String ignoreDate = Utils.getSharedPrefString(getString(R.string.pref_ignore_notice_date));
            if (ignoreDate != null && ignoreDate.compareTo(new SimpleDateFormat("yyyy-MM-dd").format(new Date())) > 0) return;
            NoticeDialog notice = new NoticeDialog(this);
            notice.setHtmlData(msg);
            notice.show();
        } else if (subType == ArgoConstants.SystemMessageType.SYSTEM_TYPE_SUSPEND.ordinal()) {
            showWarning(Integer.parseInt(msg), true);
        }
    }

    private void showWarning(int sec, boolean storeEndTime) {
        WarningDialog warning = new WarningDialog(this);
        warning.setWarningTime(sec, storeEndTime);
        warning.show();
    }

    /** The friend manager's two lists, hidden and cut-out friends, from the DB. */
    private void showFriendManager() {
        ArrayList<UserListItem> hidden = new ArrayList<>(), cutout = new ArrayList<>();
        for (FriendItem item : DBHelper.getInstance().getAllJoinedFriendUser().values()) {
            UserListItem row = new UserListItem(DBHelper.getInstance().getUserThumbImg(item.getFriendUserCallNumber()), item);
            if (item.getFriendStatusCode().equals(ArgoConstants.FRIEND_STATUS_HIDE)) hidden.add(row);
            else if (item.getFriendStatusCode().equals(ArgoConstants.FRIEND_STATUS_CUTOUT)) cutout.add(row);
        }
        UserManageAdapter.UserListAdapterListener listener = new UserManageAdapter.UserListAdapterListener() {
            @Override
            public void showManageDialog(String name, String callNumber) {
                showFriendStateDialog(ArgoConstants.CASH_KEY_USER_STATE_HIDE, name, callNumber);
            }

            @Override
            public void onCancleCutout(String name, String callNumber) {
                showFriendStateDialog(ArgoConstants.CASH_KEY_USER_STATE_CUTOUT, name, callNumber);
            }
        };
        ((ListView) findViewById(R.id.friend_manager_hide_list)).setAdapter(new UserManageAdapter(this, R.layout.item_user_manage, hidden, true, listener));
        ((ListView) findViewById(R.id.friend_manager_cutout_list)).setAdapter(new UserManageAdapter(this, R.layout.item_user_manage, cutout, false, listener));
    }

    /** A hidden friend can be restored or cut out, a cut-out one restored. */
    private void showFriendStateDialog(String state, String name, String callNumber) {
        DataCash.getInstance().put(DataCashKeys.CASH_KEY_USER_STATE_TYPE, state);
        new UserStateControlDialog(this, name, new UserStateControlDialog.UserStateControlListener() {
            @Override
            public void onUserHide() {
            }

            @Override
            public void onUserCutout() {
                changeFriendStatus(callNumber, ArgoConstants.FRIEND_STATUS_CUTOUT, MainActivity.this::showFriendManager);
            }

            @Override
            public void onUserBackToFriendList() {
                changeFriendStatus(callNumber, ArgoConstants.FRIEND_STATUS_NORMAL, () -> {
                    showFriendManager();
                    sendUserMessage(TARGET_ALL, FragmentMessage.ADD_USER, callNumber);
                });
            }
        }).show();
    }

    /** The recommended-video header shows in the tabs when there are hosts to recommend. */
    private void updateRecommendVideoMenu() {
        List<String> hosts = DataCash.getInstance().get(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_HOST_LIST);
        if (hosts == null || hosts.isEmpty()) return;
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("visible", View.VISIBLE);
        sendMessageToFragment(TARGET_ALL, FragmentMessage.UPDATE_RECOMMEND_VIDEO_MENU, extras);
    }

    @Override
    protected void onDestroy() {
        if (mThis == this) mThis = null;
        super.onDestroy();
    }

    private void selectTab(int position) {
        for (int i = 0; i < mTabs.length; i++) mTabs[i].setSelected(i == position);
    }

    /** The added fragment of that page, or null. */
    private Fragment findPage(int position) {
        if (position < 0 || position >= PAGES.length) return null;
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (PAGES[position].isInstance(fragment)) return fragment;
        }
        return null;
    }

    /**
     * Hands the message to the target's FragmentLifeCycle fragments on the UI thread: 12 the chats
     * tab, 14 every tab. extras may be null.
     */
    public void sendMessageToFragment(int target, FragmentMessage message, HashMap<String, Object> extras) {
        runOnUiThread(() -> {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (!(fragment instanceof FragmentLifeCycle)) continue;
                if (target == TARGET_ALL || (target == TARGET_CHAT && fragment instanceof ChatRoomFragment)) {
                    ((FragmentLifeCycle) fragment).onMessage(message, extras);
                }
            }
        });
    }

    /** Shows the unread count on the chats tab; 0 hides it. May come before the views exist. */
    public void changeChatTabBadge(int totalBadgeCount) {
        if (mChatBadge == null) return;
        mChatBadge.setText(String.valueOf(totalBadgeCount));
        mChatBadge.setVisibility(totalBadgeCount > 0 ? View.VISIBLE : View.GONE);
    }

    /** Stores a received team chat as the room's newest line, then refreshes that room. */
    public void recvArgoTeamChat(String userCallNumber, String message) {
        ChatXMPP.getInstance().saveLastChat(userCallNumber, new ChatContent(true, ChatContent.TYPE_CHAT_MESSAGE, message), true);
        sendUserMessage(TARGET_CHAT, FragmentMessage.REFRESH, userCallNumber);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        CustomLog.d(TAG, "onActivityResult " + requestCode + " " + resultCode);
        // super hands results of the fragments' own requests back to them.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
