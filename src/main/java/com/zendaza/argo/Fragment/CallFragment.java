/*
 * Runs the random-match call tab. A search opens a WebSocketRTCClient with the chosen gender and
 * region filters. A found partner registers the room, and onConnectedToRoom builds a
 * PeerConnectionClient that trades descriptions and ICE candidates back through that client.
 * Signalling callbacks are posted to the main-looper handler and dropped unless their client is
 * still rtcClient, so endCall, which nulls both clients and frees NatHelper mappings, cuts off
 * late events. The same handler drives face detection for the blur cover, and each matched partner
 * is looked up, saved to the history table and shown in the horizontal history list.
 */
package com.zendaza.argo.Fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.RequestParams;
import com.zendaza.argo.Activity.main.UserProfileDialogActivity;
import com.zendaza.argo.Adapter.HistoryRecyclerViewAdapter;
import com.zendaza.argo.Adapter.MatchingChatListAdapter;
import com.zendaza.argo.Async.ApiHelper;
import com.zendaza.argo.Async.NatHelper;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseFragment;
import com.zendaza.argo.Dialog.CallEndDialog;
import com.zendaza.argo.Dialog.CustomRadioDialog;
import com.zendaza.argo.Dialog.PromotionDialog;
import com.zendaza.argo.Dialog.RegionFilterDialog;
import com.zendaza.argo.Dialog.ReportDialog;
import com.zendaza.argo.Interface.AppRTCClient;
import com.zendaza.argo.Interface.FragmentLifeCycle;
import com.zendaza.argo.Model.CustomRadioItem;
import com.zendaza.argo.Model.FilterItemElement;
import com.zendaza.argo.Model.HistoryIconItem;
import com.zendaza.argo.Model.HistoryItem;
import com.zendaza.argo.Model.UserInfo;
import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.Others.DataCashKeys;
import com.zendaza.argo.Others.FragmentMessage;
import com.zendaza.argo.Others.GiftContentData;
import com.zendaza.argo.Others.GiftTokenManager;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.BroadcastReceiverMgr;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.DataCash;
import com.zendaza.argo.Utils.FaceDetector;
import com.zendaza.argo.Utils.RxAsyncTask;
import com.zendaza.argo.Utils.Utils;
import com.zendaza.argo.WebRTC.PeerConnectionClient;
import com.zendaza.argo.WebRTC.WebSocketRTCClient;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The call tab: random matching through the signalling server with gender and region filters,
 * then a call with quick messages, gifts, camera switch, face blur and report. Each match goes to
 * the history row.
 */
public class CallFragment extends BaseFragment implements FragmentLifeCycle, PeerConnectionClient.PeerConnectionEvents {

    private static final String TAG = "CallFragment";

    /**
     * Local camera preview, handed to the peer connection as its local sink when a room connects.
     */
    SurfaceViewRenderer localRender;

    /**
     * While true, setLastFilter hides the blur cover even with blur on; toggling blur or a 1023
     * message resets it to false.
     */
    boolean isFaceAutoDetected = false;

    /**
     * Flipped by the blur button; it gates both the cover and whether a queued 1021 starts a new
     * detection.
     */
    boolean isBlurEnabled = false;

    /** Face detection messages: 1021 detect again, 1022 face detected, 1023 face lost. */
    @SuppressLint("HandlerLeak")
    final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1021:
                    // A 1021 left in the queue after blur is switched off does nothing, because
                    // the flag is checked when the message is handled, not when it is sent.
                    if (isBlurEnabled) FaceDetector.detectFace(new DetectFaceCallback(CallFragment.this));
                    break;
                case 1022:
                    // Recomputes the cover from the current flags rather than setting it directly,
                    // so blur off always wins.
                    setLastFilter();
                    break;
                case 1023:
                    // Clearing the flag before reapplying brings the cover back while blur is
                    // still on.
                    isFaceAutoDetected = false;
                    setLastFilter();
                    break;
            }
        }
    };

    private View mView;
    private TextView mGenderView, mRegionView, mStateView, mPartnerView, mChatView;
    private View mBlurCover, mControls, mStartView, mEndView;
    private SurfaceViewRenderer mRemoteRender;
    private HistoryRecyclerViewAdapter mHistoryAdapter;
    /**
     * The adapter is given this same list, so refreshHistory changes it in place and only needs a
     * notify, never a new adapter.
     */
    private final ArrayList<HistoryIconItem> mHistoryList = new ArrayList<>();
    private BroadcastReceiverMgr mNetworkReceiverMgr;

    /**
     * Both filters start at "all" and are read again at each search and each matching-timeout
     * retry, so a change made mid-search applies on the next retry.
     */
    private String mFilterGender = ArgoConstants.GENDER_ALL;
    private String mFilterRegion = ArgoConstants.REGION_ALL;

    /**
     * Volatile because onLocalDescription and onIceCandidate read these from peer-connection
     * callbacks, not only from the UI thread.
     */
    private volatile WebSocketRTCClient rtcClient;
    private volatile PeerConnectionClient pcc;
    /**
     * Non-null only from a match until endCall; it decides whether ending shows the end dialog and
     * whether report does anything.
     */
    private String mPartnerCallNumber;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Network changes reach NatHelper: a Wi-Fi link looks for a UPnP gateway, anything else
        // forgets it. Discovery blocks, so it runs off the UI thread.
        mNetworkReceiverMgr = new BroadcastReceiverMgr(getActivity(), new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // getActiveNetworkInfo returns null with no network, which the next line treats as
                // not Wi-Fi.
                NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                // Only a connected Wi-Fi link counts; mobile data, an unconnected link or no
                // network all go to wifiDisconnected.
                final boolean wifi = info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
                new RxAsyncTask<Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        if (wifi) NatHelper.getInstance().wifiConnected();
                        else NatHelper.getInstance().wifiDisconnected();
                        return true;
                    }
                }.executeOnExecutor();
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Paired with the unregister in onDestroy, so the receiver lives as long as the fragment,
        // not its view.
        mNetworkReceiverMgr.register();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view recreation, so initComponent and its listeners run
        // once and the call screen keeps its state.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_call, container, false);
            initComponent();
        }
        return mView;
    }

    private void initComponent() {
        localRender = mView.findViewById(R.id.call_local_render);
        mRemoteRender = mView.findViewById(R.id.call_remote_render);
        mBlurCover = mView.findViewById(R.id.call_blur_cover);
        mGenderView = mView.findViewById(R.id.call_filter_gender);
        mRegionView = mView.findViewById(R.id.call_filter_region);
        mStateView = mView.findViewById(R.id.call_state);
        mPartnerView = mView.findViewById(R.id.call_partner_name);
        mChatView = mView.findViewById(R.id.call_chat_text);
        mControls = mView.findViewById(R.id.call_controls);
        mStartView = mView.findViewById(R.id.call_start);
        mEndView = mView.findViewById(R.id.call_end);

        mGenderView.setOnClickListener(v -> showFilterDialog(true));
        mRegionView.setOnClickListener(v -> showFilterDialog(false));
        mStartView.setOnClickListener(v -> startSearch());
        // During a plain search mPartnerCallNumber is still null, so ending just cancels without
        // the end dialog.
        mEndView.setOnClickListener(v -> endCall(mPartnerCallNumber != null));
        mView.findViewById(R.id.call_message).setOnClickListener(v -> showQuickMessages());
        mView.findViewById(R.id.call_gift).setOnClickListener(v -> showGifts());
        mView.findViewById(R.id.call_camera).setOnClickListener(v -> {
            // Before a room connects, pcc is null and the tap is ignored.
            if (pcc != null) pcc.switchCamera(new CameraSwitchCallback(this));
        });
        mView.findViewById(R.id.call_blur).setOnClickListener(v -> {
            isBlurEnabled = !isBlurEnabled;
            isFaceAutoDetected = false;
            // Dropping any queued detection first keeps at most one 1021 pending, however fast the
            // button is tapped.
            mHandler.removeMessages(1021);
            // Turning blur on starts detection at once. With the face flag cleared just above, the
            // cover shows until detection reports a face.
            if (isBlurEnabled) mHandler.sendEmptyMessage(1021);
            setLastFilter();
        });
        mView.findViewById(R.id.call_report).setOnClickListener(v -> showReportDialog());

        RecyclerView history = mView.findViewById(R.id.call_history);
        history.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        mHistoryAdapter = new HistoryRecyclerViewAdapter(getContext(), mHistoryList);
        mHistoryAdapter.setOnItemClickListener((view, position) -> {
            HistoryIconItem item = mHistoryAdapter.getItem(position);
            // A position the adapter cannot resolve yields null and the tap does nothing.
            if (item == null) return;
            mHistoryAdapter.setSelected(position);
            mHistoryAdapter.notifyDataSetChanged();
            Intent intent = new Intent(getContext(), UserProfileDialogActivity.class);
            intent.putExtra("userCallNumber", item.getUserCallNumber());
            // Tells the profile screen it was opened from the match history.
            intent.putExtra("isHistory", true);
            startActivity(intent);
        });
        history.setAdapter(mHistoryAdapter);
        refreshHistory();
    }

    private void refreshHistory() {
        // Rebuilt from the database each time, so a partner saved twice appears as often as the
        // history table lists them.
        mHistoryList.clear();
        for (HistoryItem item : DBHelper.getInstance().getAllHistoryUserList()) {
            UserInfo info = item.getUserInfo();
            mHistoryList.add(new HistoryIconItem(info.getUserCallNumber(), item.getMatchingTime(), info.getGenderCode()));
        }
        mHistoryAdapter.notifyDataSetChanged();
    }

    /** Reapplies the blur to the local preview: shown while blur is on and no face is seen. */
    void setLastFilter() {
        // Posted to the main looper so detection callbacks on other threads can call it. The null
        // check covers calls before the view exists.
        mHandler.post(() -> {
            if (mBlurCover != null) mBlurCover.setVisibility(isBlurEnabled && !isFaceAutoDetected ? View.VISIBLE : View.GONE);
        });
    }

    /**
     * The filter rows other than "all" stay locked while the user has no gems; tapping one offers
     * the purchase screen instead.
     */
    private void showFilterDialog(boolean gender) {
        // A missing preference defaults to 0, so a user who never bought gems sees the male,
        // female, Korea and global rows locked; only the "all" rows stay open.
        boolean lock = Utils.getSharedPrefInt(getString(R.string.pref_remain_token), 0) <= 0;
        ArrayList<CustomRadioItem> items = new ArrayList<>();
        if (gender) {
            items.add(new CustomRadioItem(getString(R.string.LN_FILTER_GENDER_ALL), ArgoConstants.GENDER_ALL, false));
            items.add(new CustomRadioItem(getString(R.string.LN_FILTER_GENDER_MALE), ArgoConstants.GENDER_MALE, lock));
            items.add(new CustomRadioItem(getString(R.string.LN_FILTER_GENDER_FEMALE), ArgoConstants.GENDER_FEMALE, lock));
        } else {
            items.add(new CustomRadioItem(getString(R.string.LN_FILTER_REGION_ALL), ArgoConstants.REGION_ALL, false));
            items.add(new CustomRadioItem(getString(R.string.LN_FILTER_REGION_KOREA), ArgoConstants.REGION_KOREA, lock));
            items.add(new CustomRadioItem(getString(R.string.LN_FILTER_REGION_GLOBAL), ArgoConstants.REGION_GLOBAL, lock));
        }
        String current = gender ? mFilterGender : mFilterRegion;
        // Held in an array so the listener, created before the dialog is assigned, can still
        // dismiss it.
        final RegionFilterDialog[] dialog = new RegionFilterDialog[1];
        dialog[0] = new RegionFilterDialog(getActivity(), items, new RegionFilterDialog.RegionFilterDialogListener() {
            @Override
            public void onClickLockedItem(boolean isLock) {
                // Only a locked row swaps this dialog for the promotion dialog; an unlocked tap
                // keeps the picker open.
                if (!isLock) return;
                dialog[0].dismiss();
                new PromotionDialog(getActivity(), null).show();
            }

            @Override
            public void onConfirm(CustomRadioDialog.ValuePair valuePair, boolean isLocked) {
                // Confirming while a locked row is chosen leaves the filter and its label
                // unchanged.
                if (isLocked) return;
                if (gender) {
                    mFilterGender = valuePair.getValue();
                    mGenderView.setText(valuePair.getDesc());
                } else {
                    mFilterRegion = valuePair.getValue();
                    mRegionView.setText(valuePair.getDesc());
                }
            }
        });
        // Preselects the row whose value equals the current filter; with no match, no row is
        // checked.
        for (int i = 0; i < items.size(); i++) if (items.get(i).getValue().equals(current)) dialog[0].setCheckedIndex(i);
        dialog[0].show();
    }

    private void startSearch() {
        mStartView.setVisibility(View.GONE);
        mEndView.setVisibility(View.VISIBLE);
        mStateView.setText(R.string.LN_MATCH_SEARCHING);
        // Each search gets a fresh events-and-client pair. rtcClient is assigned before search
        // starts, so the post guard accepts this client's events, while those of any earlier
        // client are dropped.
        SignalingEvents events = new SignalingEvents();
        rtcClient = events.client = new WebSocketRTCClient(events);
        rtcClient.search(ArgoConstants.AGE_ALL, mFilterGender, mFilterRegion);
    }

    /** Leaves the call or the search; NatHelper's mappings go too. */
    private void endCall(boolean showEndDialog) {
        // The signalling client goes first, then the peer connection. Nulling both fields makes
        // isCalling false and makes SignalingEvents.post drop anything still queued for them.
        if (rtcClient != null) rtcClient.disconnectFromRoom();
        rtcClient = null;
        if (pcc != null) pcc.close();
        pcc = null;
        mPartnerCallNumber = null;
        NatHelper.getInstance().closeInternal();
        // Without a view only the connections are torn down; the widgets below were never found.
        if (mView == null) return;
        mStartView.setVisibility(View.VISIBLE);
        mEndView.setVisibility(View.GONE);
        mControls.setVisibility(View.GONE);
        mRemoteRender.setVisibility(View.GONE);
        mStateView.setText("");
        mPartnerView.setText("");
        mChatView.setText("");
        // The dialog is skipped once the activity is finishing or gone, where showing a dialog
        // would fail.
        if (showEndDialog && getActivity() != null && !getActivity().isFinishing()) new CallEndDialog(getActivity()).show();
    }

    private void onPartnerFound(JSONObject data) throws JSONException {
        // Set before the lookup starts, so a second match arriving before the reply changes it and
        // the old reply leaves the name view alone.
        mPartnerCallNumber = data.getString("userCallNumber");
        String partner = mPartnerCallNumber;
        // Locale.US keeps the timestamp in ASCII digits and the fixed pattern, whatever the device
        // language; the same string goes to history and the host report.
        String matchingTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        mStateView.setText("");
        // Registering the room ID from the match is what later brings onConnectedToRoom.
        rtcClient.register(data.getString("roomId"));
        ApiHelper.getInstance().lookupUserInfo(partner, new CallbackHandler(getContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                UserInfo info = Utils.parseJsonData(new String(body), UserInfo.class);
                // The partner is saved to history even when the match has already moved on; only
                // the name view is guarded.
                if (partner.equals(mPartnerCallNumber)) mPartnerView.setText(info.getUserName());
                DBHelper.getInstance().checkInsertUser(info);
                DBHelper.getInstance().insertHistoryUser(info, matchingTime);
                refreshHistory();
            }
        });
        if (ArgoConstants.isHost(partner)) {
            RequestParams params = new RequestParams();
            Object searchTime = DataCash.getInstance().get(DataCashKeys.CASH_KEY_SEARCH_TIME);
            // Whatever is cached under the search-time key is sent as its string form.
            params.put("searchTime", String.valueOf(searchTime));
            params.put("matchingTime", matchingTime);
            ApiHelper.getInstance().sendHostMatchingResult(partner, params, new HostMatchingCallbackHandler(this, getContext()));
        }
    }

    private void showQuickMessages() {
        String[] phrases = new String[17];
        MatchingChatListAdapter adapter = new MatchingChatListAdapter(getContext(), R.layout.item_matching_chat_container, phrases);
        // Chat IDs are 1-based: row i shows message i + 1, so the first row maps to ID 1.
        for (int i = 0; i < phrases.length; i++) phrases[i] = getString(adapter.getChatMsgResId(i + 1));
        new AlertDialog.Builder(getActivity()).setAdapter(adapter, (dialog, which) -> {
            if (rtcClient == null) return;
            // The tapped row index which is sent as which + 1, matching the mapping above; with no
            // client the tap only closes the list.
            rtcClient.sendChat(which + 1);
            // The sender sees its own phrase locally, since the server only delivers onRemoteChat
            // to the partner.
            mChatView.setText(phrases[which]);
        }).show();
    }

    private void showGifts() {
        List<FilterItemElement> gifts = GiftContentData.getGiftList();
        String[] titles = new String[gifts.size()];
        // The titles array parallels the gift list, so the tapped index picks the gift's item ID
        // directly.
        for (int i = 0; i < titles.length; i++) titles[i] = gifts.get(i).getTitle();
        new AlertDialog.Builder(getActivity()).setItems(titles, (dialog, which) ->
                GiftTokenManager.sendGift(getActivity(), pcc, mPartnerCallNumber, gifts.get(which).getItemId())).show();
    }

    private void showReportDialog() {
        // Reporting needs a matched partner; during a search the button does nothing.
        if (mPartnerCallNumber == null) return;
        final ReportDialog[] dialog = new ReportDialog[1];
        dialog[0] = new ReportDialog(getActivity(), mPartnerCallNumber, ReportDialog.ReportType.matching, (reportedCallNumber, reason) -> {
            dialog[0].dismiss();
            RequestParams params = new RequestParams();
            params.add("reportCode", reason);
            ApiHelper.getInstance().reportUser(reportedCallNumber, params, new CallbackHandler(getContext()) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                    CustomLog.d(TAG, "reportUser success " + reportedCallNumber);
                }
            }, null);
            // The call ends with the end dialog right away, without waiting for the report request
            // to answer.
            endCall(true);
        });
        dialog[0].show();
        dialog[0].ready();
    }

    /** Signalling events of one client, run on the UI thread while that client is the current one. */
    private class SignalingEvents implements AppRTCClient.SignalingEvents {
        private WebSocketRTCClient client;

        private void post(Runnable action) {
            mHandler.post(() -> {
                // Checked on the UI thread at run time. For example, after endCall nulls
                // rtcClient, a close event already queued from the old client is dropped instead
                // of ending the next search.
                if (client != null && client == rtcClient) action.run();
            });
        }

        @Override
        public void onUserFind(boolean isCaller, String data, String callType) {
            post(() -> {
                try {
                    onPartnerFound(new JSONObject(data));
                } catch (JSONException e) {
                    CustomLog.e(TAG, "onUserFind JSON error: " + e.getMessage());
                }
            });
        }

        @Override
        public void onMatchingTimeout() {
            // The same client searches again with the filters current at that moment.
            post(() -> rtcClient.search(ArgoConstants.AGE_ALL, mFilterGender, mFilterRegion));
        }

        // The partner left before the call; this client's room is gone, so a new one searches.
        @Override
        public void onPassUser() {
            post(() -> {
                endCall(false);
                startSearch();
            });
        }

        @Override
        public void onInvalidRoom() {
            // An invalid room is handled exactly like a partner passing: tear down and search
            // again.
            onPassUser();
        }

        @Override
        public void onConnectedToRoom(AppRTCClient.SignalingParameters params) {
            post(() -> {
                mControls.setVisibility(View.VISIBLE);
                // Created on the UI thread only after the room connects; params.initiator tells
                // the new connection which side starts the exchange.
                pcc = new PeerConnectionClient(CallFragment.this);
                pcc.createPeerConnection(localRender, mRemoteRender, params.iceServers, params.initiator);
            });
        }

        @Override
        public void onRemoteDescription(SessionDescription sdp) {
            post(() -> {
                // Remote descriptions and candidates that arrive before the peer connection exists
                // are ignored.
                if (pcc != null) pcc.setRemoteDescription(sdp);
            });
        }

        @Override
        public void onRemoteIceCandidate(IceCandidate candidate) {
            post(() -> {
                if (pcc != null) pcc.addRemoteIceCandidate(candidate);
            });
        }

        @Override
        public void onRemoteIceCandidatesRemoved(IceCandidate[] candidates) {
            post(() -> {
                if (pcc != null) pcc.removeRemoteIceCandidates(candidates);
            });
        }

        @Override
        public void onRemoteChat(int chatId) {
            post(() -> {
                // A throwaway adapter is built only to map the ID to a string resource; -1 means
                // the ID is unknown and the line is left as it was.
                int resId = new MatchingChatListAdapter(getContext(), R.layout.item_matching_chat_container, new String[0]).getChatMsgResId(chatId);
                if (resId != -1) mChatView.setText(resId);
            });
        }

        @Override
        public void onChannelClose() {
            // A close before any match only resets the screen, while a close during a call also
            // shows the end dialog.
            post(() -> endCall(mPartnerCallNumber != null));
        }

        @Override
        public void onChannelError(String description) {
            // Logged at once on the signalling thread. The reset and the toast wait for the UI
            // thread and the client check.
            CustomLog.e(TAG, "onChannelError: " + description);
            post(() -> {
                endCall(false);
                Utils.showSimpleToast(getContext(), R.string.LN_LOGIN_NETWORK_BAD);
            });
        }

        /**
         * Video recommendations and direct-room callbacks have no role in the random call tab and
         * are ignored.
         */
        @Override
        public void onRecommendVideoList(String json) {
        }

        @Override
        public void onDirectRoomCallback(String to, String from, String host) {
        }
    }

    @Override
    public void onLocalDescription(SessionDescription sdp) {
        // rtcClient is read once into a local, so an endCall on the UI thread between the check
        // and the send cannot null it out from under this call.
        WebSocketRTCClient client = rtcClient;
        if (client != null) client.sendLocalDescription(sdp);
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        WebSocketRTCClient client = rtcClient;
        if (client != null) client.sendLocalIceCandidate(candidate);
    }

    @Override
    public void onIceConnected() {
        mHandler.post(() -> {
            // The remote view appears only if the call was not ended before ICE finished
            // connecting.
            if (pcc != null) mRemoteRender.setVisibility(View.VISIBLE);
        });
    }

    /** CHANGE_CALL: a direct call is taking over, so the random call ends. */
    @Override
    public void onMessage(FragmentMessage message, HashMap<String, Object> extras) {
        // The direct call takes over silently; every other message is ignored.
        if (message == FragmentMessage.CHANGE_CALL) endCall(false);
    }

    /** From the start of a search to the end of the call; a direct-call request then asks first. */
    public boolean isCalling() {
        // ChatXMPP checks this on every CallFragment when a direct-call request arrives, to decide
        // between the change-call dialog and opening the call screen.
        return rtcClient != null;
    }

    @Override
    public void onResumeFragment() {
    }

    @Override
    public void onPauseFragment() {
    }

    @Override
    public void onDestroy() {
        // Ending first closes both clients and the NAT mappings. Removing the handler's queue next
        // means no posted signalling event or 1021 detection runs after destruction, and the
        // receiver registered in onCreate is then unregistered.
        endCall(false);
        mHandler.removeCallbacksAndMessages(null);
        mNetworkReceiverMgr.unregister();
        super.onDestroy();
    }
}
