/*
 * Shows a pager of recommended videos, built either from the user's own uploaded videos or from
 * video info fetched for a cached list of recommended hosts. onCreate fills mTimeLineData from one
 * of these two sources, drops entries whose user is in the cached report list, gives each entry
 * local thumbnail and video file paths under CONTENT_VIDEO_PATH, and then adds VideoPagerFragment
 * on the UI thread. The DataCash singleton carries the shared state: the host list and its raw
 * string, the user's own host info, and the reported-user map. The public methods reload the
 * user's own videos, append more hosts' videos, or report a user. The content video directory is
 * deleted when the activity is destroyed.
 */
package com.zendaza.argo.Activity.main;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.zendaza.argo.Async.ApiHelper;
import com.zendaza.argo.Async.VFHelper;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.Dialog.ReportDialog;
import com.zendaza.argo.Fragment.VideoPagerFragment;
import com.zendaza.argo.Model.RecommendVideoHostInfo;
import com.zendaza.argo.Model.RecommendVideoInfo;
import com.zendaza.argo.Model.TimeLineData;
import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.Others.DataCashKeys;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.DataCash;
import com.zendaza.argo.Utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class RecommendVideoActivity extends BaseActivity {

    private final String TAG = "RecommendVideo";
    /**
     * Read from the launching intent and false when absent. It picks the own-videos path over the
     * recommended-hosts path.
     */
    public boolean isShowMyVideo;

    private VideoPagerFragment mVideoPagerFragment;

    public static final String TAG_ARRCVIDEO = "ARRCVIDEO ";

    /**
     * makeTimeLineData clears this list and getVideoInfos appends to it. checkTimeLineData
     * replaces it with a new filtered list rather than editing it in place.
     */
    public ArrayList<TimeLineData> mTimeLineData = new ArrayList<>();
    /**
     * Stops a second getMoreHostList request from starting while one is pending. It is cleared
     * only inside that request's done callback.
     */
    boolean bGettingMoreHostList = false;

    public ReportDialog mReportDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so it is already in place while the base class's onCreate
        // runs.
        isMainSubActivity = true;
        super.onCreate(savedInstanceState);
        setStatusBarColor(getResources().getColor(R.color.BLACK));
        // FLAG_SECURE blocks screenshots and screen recording of the videos.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.dialog_activity_recommended_video);

        isShowMyVideo = this.getIntent().getBooleanExtra("isShowMyVideo", false);

        // The own-videos path builds entries from the cache and finishes synchronously. The other
        // path first makes sure a host list exists and then waits on a network request, so
        // initComponent is posted to the UI thread in both cases.
        if (isShowMyVideo) {
            makeTimeLineData(() -> {
                checkTimeLineData();
                setTimeLineData();
                runOnUiThread(this::initComponent);
            });
        } else {
            checkVideoList(() -> getVideoInfos(() -> {
                checkTimeLineData();
                setTimeLineData();
                runOnUiThread(this::initComponent);
            }));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes the thumbnails and videos stored at the paths that setTimeLineData assigned.
        Utils.deleteRecursive(new File(ArgoConstants.CONTENT_VIDEO_PATH));
    }

    /**
     * Calls done at once when hosts are cached. Otherwise it fetches the list, checks the cache
     * again on the UI thread, and finishes with error 1000 if the list is still empty.
     */
    private void checkVideoList(DoneListener done) {
        List<String> hostList = DataCash.getInstance().get(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_HOST_LIST);

        if (hostList == null || hostList.size() == 0) {
            getRecommendUserList(() -> runOnUiThread(() -> {
                List<String> fetched = DataCash.getInstance().get(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_HOST_LIST);

                if (fetched == null || fetched.size() == 0) {
                    finishOnError(1000);
                } else {
                    done.done();
                }
            }));
        } else {
            done.done();
        }
    }

    /**
     * The raw host-list string is sent as a single userCallNumber parameter. Each element of the
     * returned JSON array becomes one appended TimeLineData.
     */
    private void getVideoInfos(DoneListener done) {
        String fileListRaw = DataCash.getInstance().get(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_HOST_LIST_RAW);
        CustomLog.d(TAG, TAG_ARRCVIDEO + "getVideoInfos : " + fileListRaw);

        RequestParams params = new RequestParams();
        params.put("userCallNumber", fileListRaw);

        VFHelper.getInstance().getRecommendVideoInfos(params, new CallbackHandler(getApplicationContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] data) {
                String jsonstr = new String(data);

                CustomLog.d(TAG, TAG_ARRCVIDEO + "getVideoInfos onSuccess : " + jsonstr);

                // Clears both host-list cache keys and requests a new list with no callback before
                // the response is parsed. Until that list arrives, getMoreHostList returns early
                // because the cache is empty.
                refreshHostListCache();

                try {
                    JSONArray array = new JSONArray(jsonstr);

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject j = array.getJSONObject(i);

                        Gson gson = new Gson();
                        RecommendVideoInfo info = gson.fromJson(j.toString(), RecommendVideoInfo.class);

                        mTimeLineData.add(new TimeLineData(info));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Checks the whole list, not just this response. So a later page that adds nothing
                // still calls done when earlier entries exist.
                if (mTimeLineData.size() == 0) {
                    finishOnError(1000);
                } else {
                    done.done();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                CustomLog.d(TAG, TAG_ARRCVIDEO + "getVideoInfos onFailure : " + statusCode);
                finishOnError(1000);

            }
        });
    }

    /**
     * Rebuilds the list from the cached host info's fileList. Only the video number and
     * registration date are copied, and every entry gets MY_CALL_NUMBER as its user. done runs
     * synchronously on the calling thread.
     */
    private void makeTimeLineData(DoneListener done) {
        RecommendVideoHostInfo myTimeline = DataCash.getInstance().get(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_HOST_INFO);
        mTimeLineData.clear();

        for (int i = 0; i < myTimeline.fileList.size(); i++) {
            RecommendVideoInfo.Video video = myTimeline.fileList.get(i);

            RecommendVideoInfo info = new RecommendVideoInfo();
            info.video.videoNumber = video.videoNumber;
            info.video.regDate = video.regDate;
            info.user.userCallNumber = ArgoConstants.MY_CALL_NUMBER;

            mTimeLineData.add(new TimeLineData(info));
        }
        done.done();
    }

    // Drops entries of users that were already reported.
    private void checkTimeLineData() {
        ArrayList<TimeLineData> filteredArr = new ArrayList<>();

        // Keyed by call number, with the report time as the value, as reportUser writes it; only
        // the keys are checked here.
        HashMap<String, String> reportedList =
                DataCash.getInstance().get(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_REPORT_USER_LIST);

        for (TimeLineData timeLineData: mTimeLineData) {
            String callNumber = timeLineData.info.user.userCallNumber;

            if (!reportedList.containsKey(callNumber)) {
                filteredArr.add(timeLineData);
            }
        }

        mTimeLineData = filteredArr;
    }

    /**
     * Recomputes paths for every entry on each call, so positions that shift after filtering get
     * new thumbnail names. For example, index 2 with user U and video V gets CONTENT_VIDEO_PATH +
     * "2.jpg" and CONTENT_VIDEO_PATH + "U/V.mp4".
     */
    private void setTimeLineData() {
        for (int i = 0; i < mTimeLineData.size(); i++) {
            TimeLineData data = mTimeLineData.get(i);
            data.videoThumbPath = ArgoConstants.CONTENT_VIDEO_PATH + i + ".jpg";
            data.videoDir = ArgoConstants.CONTENT_VIDEO_PATH + data.info.user.userCallNumber + File.separator;
            data.videoName = data.info.video.videoNumber + ".mp4";
            data.videoPath = data.videoDir + data.videoName;
        }
    }

    private void initComponent() {
        mVideoPagerFragment = VideoPagerFragment.newInstance(this);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction;
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.parent_of_fragment, mVideoPagerFragment);
        // Allows state loss because this runs from an asynchronous callback that may come after
        // the activity's state has been saved.
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        // A second press within 2000 ms finishes the activity. For example, presses at t and
        // t+1500 finish it, while a press at t+2500 shows the toast again and restarts the window.
        // The 0 <= gap check rejects a clock that has moved backwards.
        long val = System.currentTimeMillis();
        long gap = val - backPressedTime;
        try {
            if (0 <= gap && 2000 >= gap) {
                finish();
            } else {
                backPressedTime = val;
                Utils.showSimpleToast(this, R.string.LN_ETC_BACK, Toast.LENGTH_SHORT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void refreshHostListCache() {
        DataCash.getInstance().put(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_HOST_LIST, null);
        DataCash.getInstance().put(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_HOST_LIST_RAW, null);
        getRecommendUserList(null);
    }

    /**
     * Sets RESULT_OK for the caller, looks up the user's own host info again and rebuilds the list
     * without report filtering. The pager is then refreshed, and an empty result ends the activity
     * with the not-uploaded message.
     */
    public void refreshMyVideoList() {

        setResult(RESULT_OK);
        
        lookupRecommendVideoHostInfo(() -> makeTimeLineData(() -> {
            setTimeLineData();
            runOnUiThread(() -> {
                mVideoPagerFragment.refreshPagerAll();
                if (mTimeLineData.size() == 0) {
                    finishOnError(1000, getString(R.string.LN_VIDEO_NOT_UPLOADED));
                }
            });
        }));

    }

    /**
     * Returns without doing anything while a fetch is pending or when no host list is cached.
     * Otherwise it appends the next hosts' videos and notifies the adapter only if the fragment is
     * still attached.
     */
    public void getMoreHostList() {

        if (bGettingMoreHostList) return;

        List<String> hostList = DataCash.getInstance().get(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_HOST_LIST);

        if (hostList == null || hostList.size() == 0) {
            return;
        }

        bGettingMoreHostList = true;

        getVideoInfos(() -> {
            checkTimeLineData();
            setTimeLineData();
            runOnUiThread(() -> {
                if (mVideoPagerFragment != null && mVideoPagerFragment.isAdded()) {
                    mVideoPagerFragment.mVideoPagerAdapter.notifyDataSetChanged();
                }
            });
            // Cleared on the callback thread right after the UI update is posted, not after that
            // update runs.
            bGettingMoreHostList = false;
        });
    }

    /**
     * Ignores a null or empty call number. Choosing a reason closes the report dialog and opens a
     * confirmation that cannot be cancelled; only its confirm button sends the report.
     */
    public void showReportDialog(final String userCallNumber) {
        if (StringUtils.isNullOrEmpty(userCallNumber)) return;

        try {
            runOnUiThread(() -> {
                mReportDialog = new ReportDialog(this, userCallNumber, ReportDialog.ReportType.recommendVideo, (reportedCallNumber, reason) -> {
                    mReportDialog.dismiss();

                    AlertDialog.Builder reportDialog = new AlertDialog.Builder(RecommendVideoActivity.this);
                    reportDialog.setCancelable(false);
                    reportDialog.setPositiveButton(getString(R.string.LN_CONFIRM),
                            (dialog, which) -> {
                                reportUser(reportedCallNumber, reason);
                            });
                    reportDialog.setMessage(getString(R.string.LN_VIDEO_REPORT_MESSAGE));
                    reportDialog.create().show();

                });
                mReportDialog.show();
                if (mReportDialog != null) {
                    mReportDialog.ready();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the reason as reportCode for the given call number. On success it stores the call
     * number with a local timestamp in the reported-user map, so checkTimeLineData filters that
     * user out later, and then closes the activity. On failure it shows a retry toast.
     */
    private void reportUser(final String currentCallNumber, String code) {
        CustomLog.d(TAG + hashCode(),"reportUser currentCallNumber:" + currentCallNumber + " , reason: " + code);

        RequestParams params = new RequestParams();
        params.add("reportCode", code);

        ApiHelper.getInstance().reportUser(currentCallNumber, params, new CallbackHandler(this) {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] data) {
                CustomLog.e(TAG + RecommendVideoActivity.this.hashCode(), "reportUser success");

                Date date = new Date();
                // SimpleDateFormat uses the device's default time zone and locale, so the stored
                // time is local.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String formatDate = sdf.format(date);

                HashMap<String, String> reportedUsers =
                        DataCash.getInstance().get(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_REPORT_USER_LIST);
                reportedUsers.put(currentCallNumber, formatDate);

                DataCash.getInstance().put(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_REPORT_USER_LIST, reportedUsers);

                RecommendVideoActivity.this.finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                Utils.showSimpleToast(RecommendVideoActivity.this, R.string.LN_RETRY);
            }
        }, null);
    }
}
