package com.zendaza.argo.Fragment;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;

import com.zendaza.argo.Activity.main.RecommendVideoActivity;

/**
 * Pager of recommended videos. Minimal for now: no pages are shown yet.
 */
public class VideoPagerFragment extends Fragment {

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
    };

    public static VideoPagerFragment newInstance(RecommendVideoActivity activity) {
        VideoPagerFragment fragment = new VideoPagerFragment();
        fragment.mActivity = activity;
        return fragment;
    }

    public void refreshPagerAll() {
        mVideoPagerAdapter.notifyDataSetChanged();
    }
}
