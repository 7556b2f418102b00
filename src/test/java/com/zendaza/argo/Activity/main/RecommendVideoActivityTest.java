package com.zendaza.argo.Activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.zendaza.argo.AppDriver;
import com.zendaza.argo.AppTest;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RecommendVideoActivityTest extends AppTest {

  /** The page the pager shows now. */
  private static View currentPage(ViewPager pager) {
    for (int i = 0; i < pager.getChildCount(); i++) {
      if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return pager.getChildAt(i);
    }
    return null;
  }

  private static String shownName(Activity screen) throws InterruptedException {
    ViewPager pager = screen.findViewById(R.id.video_pager);
    AppDriver.waitFor(() -> pager != null && currentPage(pager) != null);
    return ((TextView) currentPage(pager).findViewById(R.id.video_page_name)).getText().toString();
  }

  private static Activity openFromHeader(Activity main) throws InterruptedException {
    View header = main.findViewById(R.id.recommend_video_header);
    AppDriver.waitFor(header::isShown);
    header.performClick();
    Activity videos = AppDriver.next(main);
    AppDriver.waitFor(() -> videos.findViewById(R.id.video_pager) != null);
    return videos;
  }

  @Test
  public void aNewUserOpensTheHostsVideosPagesOnReportsOneAndNoLongerSeesIt() throws Exception {
    api.addUser("Z8000001", "Hana");
    api.addVideo("Z8000001", new byte[]{1, 2, 3});
    api.addUser("Z8000002", "Yuna");
    api.addVideo("Z8000002", new byte[]{4, 5, 6});
    Activity main = AppDriver.signInToMain();

    Activity videos = openFromHeader(main);
    assertEquals("Hana", shownName(videos));
    ViewPager pager = videos.findViewById(R.id.video_pager);
    pager.setCurrentItem(1, false);
    assertEquals("Yuna", shownName(videos));
    String video = ArgoConstants.CONTENT_VIDEO_PATH + "Z8000002/1.mp4";
    AppDriver.waitFor(() -> new java.io.File(video).length() == 3);

    currentPage(pager).findViewById(R.id.video_page_report).performClick();
    AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    ShadowDialog.getLatestDialog().findViewById(R.id.report_reason_video).performClick();
    AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(videos.getString(R.string.LN_VIDEO_REPORT_MESSAGE), ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
    confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppDriver.waitFor(videos::isFinishing);
    assertEquals("Z8000002", api.reports.get(0).get("reported"));

    Activity again = openFromHeader(main);
    assertEquals("Hana", shownName(again));
    assertEquals(1, ((ViewPager) again.findViewById(R.id.video_pager)).getAdapter().getCount());
  }

  @Test
  public void withNoHostsTheScreenCloses() throws Exception {
    Activity main = AppDriver.signInToMain();
    Activity videos = AppDriver.start(RecommendVideoActivity.class, new android.content.Intent(main, RecommendVideoActivity.class));
    AppDriver.waitFor(videos::isFinishing);
    assertTrue(videos.findViewById(R.id.video_pager) == null);
  }
}
