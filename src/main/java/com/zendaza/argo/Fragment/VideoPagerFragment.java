/*
 * Shows the activity's recommended videos one per page in a ViewPager, reading the list, the
 * own-video flag and the callbacks from the RecommendVideoActivity given to newInstance. Each page
 * the adapter creates goes through bindPage, which fills in the host's details, shows either the
 * report or the delete control, and plays the video from videoPath, downloading and saving it
 * first when no file is there. play makes the first-frame thumbnail once and shows it until the
 * VideoView is prepared. refreshPagerAll rebuilds all pages, and destroyItem stops their playback.
 */
package com.zendaza.argo.Fragment;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zendaza.argo.Activity.main.RecommendVideoActivity;
import com.zendaza.argo.Async.VFHelper;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Model.TimeLineData;
import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Pager of recommended videos: each page shows the host's name, country and thumbnail, downloads
 * the video into its TimeLineData paths and plays it. The own videos' pages have a delete control
 * in place of the report control.
 */
public class VideoPagerFragment extends Fragment {

    /**
     * Tag of the error logs for failed video and thumbnail writes.
     */
    private static final String TAG = "VideoPagerFragment";

    /**
     * Set only by newInstance; getCount treats null as an empty list.
     */
    private RecommendVideoActivity mActivity;

    /** Counts the activity's current list; the activity replaces that list, so it is re-read each time. */
    public PagerAdapter mVideoPagerAdapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return mActivity == null ? 0 : mActivity.mTimeLineData.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Not attached here, because the page is added to the container below and returned as
            // its key, which isViewFromObject compares by identity.
            View page = LayoutInflater.from(container.getContext()).inflate(R.layout.item_video_page, container, false);
            // The position indexes the activity's list as it is at this moment.
            bindPage(page, mActivity.mTimeLineData.get(position));
            container.addView(page);
            return page;
        }

        // Playback is stopped before the page leaves the container, so a discarded page's player
        // is not left running.
        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            ((VideoView) ((View) object).findViewById(R.id.video_page_video)).stopPlayback();
            container.removeView((View) object);
        }

        // Pages are rebuilt on every change, since list positions and paths change with it.
        @Override
        public int getItemPosition(@NonNull Object object) {
            return POSITION_NONE;
        }
    };

    /**
     * The activity is kept in a plain field, not in arguments.
     */
    public static VideoPagerFragment newInstance(RecommendVideoActivity activity) {
        VideoPagerFragment fragment = new VideoPagerFragment();
        fragment.mActivity = activity;
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root is the ViewPager itself, returned as the fragment's view.
        ViewPager pager = (ViewPager) inflater.inflate(R.layout.fragment_video_pager, container, false);
        pager.setAdapter(mVideoPagerAdapter);
        // Near the end of the list the next hosts are asked for.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Fires on the last page. For example, with 10 items, selecting index 9 calls
                // getMoreHostList, and selecting it again calls it again.
                if (position >= mVideoPagerAdapter.getCount() - 1) mActivity.getMoreHostList();
            }
        });
        return pager;
    }

    private void bindPage(View page, TimeLineData data) {
        // Captured once for the report action and the download request.
        String userCallNumber = data.info.user.userCallNumber;
        ((TextView) page.findViewById(R.id.video_page_name)).setText(data.info.user.userName);
        ((TextView) page.findViewById(R.id.video_page_country)).setText(data.info.user.countryCode);
        View report = page.findViewById(R.id.video_page_report);
        // Report and delete are never visible together: isShowMyVideo picks exactly one.
        report.setVisibility(mActivity.isShowMyVideo ? View.GONE : View.VISIBLE);
        report.setOnClickListener(v -> mActivity.showReportDialog(userCallNumber));
        View delete = page.findViewById(R.id.video_page_delete);
        delete.setVisibility(mActivity.isShowMyVideo ? View.VISIBLE : View.GONE);
        // Deletes by the own call number and the page's video number; on success the activity
        // reloads its own list, which ends in a pager rebuild.
        delete.setOnClickListener(v -> VFHelper.getInstance().deleteRecommendVideo(ArgoConstants.MY_CALL_NUMBER,
                data.info.video.videoNumber, new CallbackHandler(getContext()) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                        mActivity.refreshMyVideoList();
                    }
                }));
        // Any existing file at videoPath counts as downloaded, and its size and content are not
        // checked.
        if (new File(data.videoPath).exists()) {
            play(page, data);
            return;
        }
        // The body is the whole video file, written as one byte array.
        VFHelper.getInstance().getRecommendVideoDownload(userCallNumber, data.info.video.videoNumber, new CallbackHandler(getContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] video) {
                try {
                    // The result of mkdirs is ignored; if the folder can't be made, the stream
                    // below throws and the error is logged.
                    new File(data.videoDir).mkdirs();
                    try (FileOutputStream out = new FileOutputStream(data.videoPath)) {
                        out.write(video);
                    }
                } catch (IOException e) {
                    // On a write error the page stays without video or thumbnail.
                    CustomLog.e(TAG, "video save error: " + e.getMessage());
                    return;
                }
                play(page, data);
            }
        });
    }

    // The thumbnail is the video's first frame, kept at videoThumbPath.
    private void play(View page, TimeLineData data) {
        ImageView thumb = page.findViewById(R.id.video_page_thumb);
        // Only made when missing, so later binds of the same video reuse the saved file.
        if (!new File(data.videoThumbPath).exists()) {
            try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
                retriever.setDataSource(data.videoPath);
                // May return null for a file it can't decode, and then no thumbnail file is
                // written.
                Bitmap frame = retriever.getFrameAtTime();
                if (frame != null) {
                    try (FileOutputStream out = new FileOutputStream(data.videoThumbPath)) {
                        out.write(Utils.bitmapToByteArray(frame));
                    }
                }
            } catch (IOException | RuntimeException e) {
                CustomLog.e(TAG, "thumbnail error: " + e.getMessage());
            }
        }
        // Checked again because making the thumbnail above may have failed.
        if (new File(data.videoThumbPath).exists()) thumb.setImageURI(Uri.fromFile(new File(data.videoThumbPath)));
        VideoView video = page.findViewById(R.id.video_page_video);
        video.setVideoPath(data.videoPath);
        // The thumbnail covers the VideoView until the player is ready to show frames.
        video.setOnPreparedListener(player -> thumb.setVisibility(View.GONE));
        // Called right after setVideoPath, before preparation finishes.
        video.start();
    }

    public void refreshPagerAll() {
        // With POSITION_NONE every page is destroyed and instantiated again.
        mVideoPagerAdapter.notifyDataSetChanged();
    }
}
