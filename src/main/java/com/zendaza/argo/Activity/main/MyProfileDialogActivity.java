/*
 * Shows and edits the signed-in user's own profile, which is held in the shared
 * ArgoConstants.MY_USER_INFO. onCreate draws the profile through showUser and wires each button to
 * start another screen or picker under its own request code. onActivityResult then branches on
 * that code and ignores any result other than RESULT_OK. A photo from the camera or the album
 * becomes bytes that are uploaded, and only after the server accepts them are they saved to
 * DBHelper and drawn again. A picked video is copied to a file and posted, and then the cached own
 * host info is fetched again.
 */
package com.zendaza.argo.Activity.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.loopj.android.http.RequestParams;
import com.zendaza.argo.Activity.CertifyPhoneActivity;
import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.Async.ApiHelper;
import com.zendaza.argo.Async.VFHelper;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.Dialog.PhotoDialog;
import com.zendaza.argo.Model.UserInfo;
import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.Others.FlagData;
import com.zendaza.argo.Others.FragmentMessage;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.Kakao.GlobalApplication;
import com.zendaza.argo.Utils.MediaStoreCopyUtil;
import com.zendaza.argo.Utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The own profile: name, photo and flag, with controls to change the name (ChangeNameDialogActivity)
 * and the photo (PhotoDialog: camera or album), and to check the phone number while it isn't. A host
 * also sees their recommended videos (RecommendVideoActivity) and adds one picked from the gallery.
 */
public class MyProfileDialogActivity extends BaseActivity {

    private static final String TAG = "MyProfileDialogActivity";

    private static final int REQUEST_NAME = 1;
    private static final int REQUEST_ALBUM = 2;
    private static final int REQUEST_CAMERA = 3;
    private static final int REQUEST_PHONE = 4;
    private static final int REQUEST_MY_VIDEOS = 5;
    private static final int REQUEST_VIDEO = 6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, because that call runs the login-state check and may call
        // finish.
        isMainSubActivity = true;
        super.onCreate(savedInstanceState);
        // finish() only marks the activity as finishing, so without this return the layout and
        // listeners below would still be built for a closing screen.
        if (isFinishing()) return;
        setContentView(R.layout.dialog_activity_my_profile);
        // Draws from the shared own-user object, so changes made elsewhere to MY_USER_INFO appear
        // whenever showUser runs again.
        showUser(this, ArgoConstants.MY_USER_INFO);

        findViewById(R.id.profile_close).setOnClickListener(v -> finish());
        findViewById(R.id.profile_change_name).setOnClickListener(v ->
                startActivityForResult(new Intent(this, ChangeNameDialogActivity.class), REQUEST_NAME));
        // PhotoDialog reports the chosen source: SHOT_PHOTO opens the camera and any other type
        // opens the image gallery. Both answers come back through onActivityResult.
        findViewById(R.id.profile_change_photo).setOnClickListener(v -> new PhotoDialog(this, type -> {
            if (type == PhotoDialog.SHOT_PHOTO) {
                // No EXTRA_OUTPUT is given, so the camera app returns only a small Bitmap in the
                // result's "data" extra, which the REQUEST_CAMERA branch reads.
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
            } else {
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                        REQUEST_ALBUM);
            }
        }).show());
        View certify = findViewById(R.id.profile_certify_phone);
        // Shown only while the phone is uncertified; onActivityResult hides it once certification
        // succeeds.
        certify.setVisibility(ArgoConstants.MY_USER_INFO.isPhoneCertified() ? View.GONE : View.VISIBLE);
        certify.setOnClickListener(v -> startActivityForResult(new Intent(this, CertifyPhoneActivity.class)
                .putExtra(CertifyPhoneActivity.IS_MAIN_STATUS_KEY, true), REQUEST_PHONE));
        // Only the container's visibility depends on being a host; the two video buttons inside it
        // get listeners in every case.
        findViewById(R.id.profile_videos).setVisibility(ArgoConstants.amIHost() ? View.VISIBLE : View.GONE);
        findViewById(R.id.profile_my_videos).setOnClickListener(v -> startActivityForResult(
                new Intent(this, RecommendVideoActivity.class).putExtra("isShowMyVideo", true), REQUEST_MY_VIDEOS));
        findViewById(R.id.profile_add_video).setOnClickListener(v -> startActivityForResult(
                new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI), REQUEST_VIDEO));
    }

    /** Shows the user's name, flag, and stored photo or the default for their gender. */
    static void showUser(Activity screen, UserInfo user) {
        ((TextView) screen.findViewById(R.id.profile_name)).setText(user.getUserNameWithAppType());
        ((ImageView) screen.findViewById(R.id.profile_flag))
                .setImageResource(FlagData.valueOf(user.getCountryCode()).getDrawableId());
        ImageView photo = screen.findViewById(R.id.profile_image);
        // With no stored bytes for this call number, the gender default is set directly. With
        // bytes, Glide decodes them and falls back to the same default on an error.
        byte[] image = DBHelper.getInstance().getUserProfileImg(user.getUserCallNumber());
        int defaultId = GlobalApplication.getDefaultProfileResId(user.getGenderCode());
        if (image == null) photo.setImageResource(defaultId);
        else Glide.with(screen).load(image).diskCacheStrategy(DiskCacheStrategy.SOURCE).error(defaultId).into(photo);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results end here for every request code. REQUEST_MY_VIDEOS has no
        // branch below, so returning from the video list changes nothing.
        if (resultCode != RESULT_OK) return;
        if (requestCode == REQUEST_NAME) {
            // Redraws from MY_USER_INFO, so the new name shows only if the name screen stored it
            // there.
            showUser(this, ArgoConstants.MY_USER_INFO);
        } else if (requestCode == REQUEST_PHONE && data.getBooleanExtra(CertifyPhoneActivity.PHONE_NUM_KEY, false)) {
            ArgoConstants.MY_USER_INFO.setPhoneCertified(true);
            DBHelper.getInstance().updateUser(ArgoConstants.MY_CALL_NUMBER, ArgoConstants.MY_USER_INFO);
            findViewById(R.id.profile_certify_phone).setVisibility(View.GONE);
        } else if (requestCode == REQUEST_CAMERA) {
            uploadPhoto((Bitmap) data.getExtras().get("data"));
        } else if (requestCode == REQUEST_ALBUM) {
            try {
                // The picked content Uri is first copied to a file so BitmapFactory can decode it
                // from a path. Any exception during the copy or decode is logged, and nothing is
                // uploaded.
                Uri copy = MediaStoreCopyUtil.copyMediaImage(this, data.getData());
                uploadPhoto(BitmapFactory.decodeFile(copy.getPath()));
            } catch (Exception e) {
                CustomLog.e(TAG, "album image : " + e);
            }
        } else if (requestCode == REQUEST_VIDEO) {
            try {
                // Uses the same copy-then-use path for video. A failed copy, or a
                // FileNotFoundException from uploadVideo, is logged and the upload is skipped.
                uploadVideo(new File(MediaStoreCopyUtil.copyMediaVideo(this, data.getData()).getPath()));
            } catch (Exception e) {
                CustomLog.e(TAG, "album video : " + e);
            }
        }
    }

    /** Posts the video as it is (no transcoder here), then looks the own host info up again. */
    private void uploadVideo(File video) throws FileNotFoundException {
        RequestParams params = new RequestParams();
        // The file is sent as the multipart part "file" labelled video/mp4. RequestParams.put
        // throws FileNotFoundException when the file is absent, and that exception reaches the
        // caller.
        params.put("file", video, "video/mp4");
        VFHelper.getInstance().postRecommendVideo(params, new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // The empty listener means only the cache under CASH_KEY_RECOMMEND_VIDEO_HOST_INFO
                // is refreshed; nothing on this screen is redrawn.
                lookupRecommendVideoHostInfo(() -> { });
            }
        });
    }

    /** Sends the photo to the server, then stores it and tells the friends tab. */
    private void uploadPhoto(Bitmap photo) {
        // Converted once, so the bytes sent to the server are the same bytes saved locally on
        // success.
        byte[] image = Utils.bitmapToByteArray(photo);
        ApiHelper.getInstance().userProfileImgUpload(image, new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // Written before showUser runs, because showUser loads the photo from DBHelper; in
                // the reverse order the old image would be drawn.
                DBHelper.getInstance().updateUserProfileImg(ArgoConstants.MY_CALL_NUMBER, image);
                // The main screen may not be running; in that case only this screen shows the new
                // photo.
                if (MainActivity.getThis() != null) {
                    MainActivity.getThis().sendMessageToFragment(MainActivity.TARGET_ALL, FragmentMessage.CHANGE_MY_PROFILE, null);
                }
                showUser(MyProfileDialogActivity.this, ArgoConstants.MY_USER_INFO);
            }
        });
    }
}
