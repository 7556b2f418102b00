/*
 * Shows another user's profile, found by the "userCallNumber" extra. Name, flag and photo are
 * drawn by MyProfileDialogActivity.showUser, and the like count comes from DBHelper. The
 * "isHistory" extra chooses between two control sets: the friend controls (favourite, chat, call)
 * or a report button. A favourite change goes through BaseActivity.changeFriendStatus and shows on
 * screen only after the server accepts it. Chat closes the screen at once, while a report closes
 * it only after the server answers.
 */
package com.zendaza.argo.Activity.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.Async.ApiHelper;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.Dialog.ReportDialog;
import com.zendaza.argo.Model.LikeItModel;
import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.Others.FragmentMessage;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.DBHelper;

import cz.msebera.android.httpclient.Header;

/**
 * A friend's profile ("userCallNumber"): name, photo, flag and like count, with favourite, chat and
 * call controls; a matched user from the call history ("isHistory") can be reported instead.
 */
public class UserProfileDialogActivity extends BaseActivity {

    private String mUserCallNumber;
    private ReportDialog mReportDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isMainSubActivity = true;
        super.onCreate(savedInstanceState);
        if (isFinishing()) return;
        setContentView(R.layout.dialog_activity_user_profile);
        mUserCallNumber = getIntent().getStringExtra("userCallNumber");
        boolean isHistory = getIntent().getBooleanExtra("isHistory", false);
        MyProfileDialogActivity.showUser(this, DBHelper.getInstance().getUser(mUserCallNumber));
        // A missing like row shows 0.
        LikeItModel like = DBHelper.getInstance().getUserLikeCount(mUserCallNumber, ArgoConstants.MY_CALL_NUMBER);
        ((TextView) findViewById(R.id.profile_like_count)).setText(String.valueOf(like == null ? 0 : like.getLikeItCount()));

        findViewById(R.id.profile_close).setOnClickListener(v -> finish());
        // The two control groups exclude each other, so a history profile gets only the report
        // button.
        findViewById(R.id.profile_friend_controls).setVisibility(isHistory ? View.GONE : View.VISIBLE);
        findViewById(R.id.profile_report).setVisibility(isHistory ? View.VISIBLE : View.GONE);
        View favorite = findViewById(R.id.profile_favorite);
        // The stored friend row is read only for friend profiles, the only ones whose favourite
        // control is visible.
        if (!isHistory) favorite.setSelected(isFavorite());
        favorite.setOnClickListener(v -> {
            // The new status is fixed at click time: a favourite becomes normal, and any other
            // status becomes a favourite.
            String status = isFavorite() ? ArgoConstants.FRIEND_STATUS_NORMAL : ArgoConstants.FRIEND_STATUS_FAVORITES;
            changeFriendStatus(mUserCallNumber, status, () -> {
                // Runs after the server accepted and the row was updated, so the button state and
                // the next isFavorite read agree.
                favorite.setSelected(status.equals(ArgoConstants.FRIEND_STATUS_FAVORITES));
                sendUserMessage(MainActivity.TARGET_ALL, FragmentMessage.REFRESH_STATUS, mUserCallNumber);
            });
        });
        findViewById(R.id.profile_chat).setOnClickListener(v -> {
            // The main screen's tabs act on this message to open the chat; the profile then
            // closes.
            sendUserMessage(MainActivity.TARGET_ALL, FragmentMessage.START_CHAT, mUserCallNumber);
            finish();
        });
        findViewById(R.id.profile_call).setOnClickListener(v -> startActivity(new Intent(this, DirectCallActivity.class)
                .putExtra("type", "Caller").putExtra("userCallNumber", mUserCallNumber)));
        findViewById(R.id.profile_report).setOnClickListener(v -> showReportDialog());
    }

    private boolean isFavorite() {
        return DBHelper.getInstance().getFriendUser(mUserCallNumber).getFriendStatusCode().equals(ArgoConstants.FRIEND_STATUS_FAVORITES);
    }

    /** The history report: the reason goes to the server, and the profile closes once it is taken. */
    private void showReportDialog() {
        // The callback receives the reported call number and the chosen reason code.
        mReportDialog = new ReportDialog(this, mUserCallNumber, ReportDialog.ReportType.history, (reported, reason) -> {
            mReportDialog.dismiss();
            RequestParams params = new RequestParams();
            params.add("reportCode", reason);
            // No image is passed, so the request has no "reportImg" part. If the request fails,
            // the profile stays open.
            ApiHelper.getInstance().reportUser(reported, params, new CallbackHandler(this) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    finish();
                }
            }, null);
        });
        mReportDialog.show();
        mReportDialog.ready();
    }
}
