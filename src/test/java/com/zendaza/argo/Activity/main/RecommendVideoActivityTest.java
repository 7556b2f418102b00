/*
 * Exercises the recommended-video screen: opening it from the main list's header, paging between
 * hosts, reporting a host's video, a host adding and deleting their own videos, and closing when
 * there are no hosts. The helpers find the page the ViewPager is scrolled to, read the name on it,
 * and open the screen from the header or from a profile. Loading is asynchronous, so every step
 * waits through AppDriver.waitFor. Users and videos are added to the API server before sign-in.
 */
package com.zendaza.argo.Activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.zendaza.argo.AppDriver;
import com.zendaza.argo.AppTest;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Model.RecommendVideoHostInfo;
import com.zendaza.argo.Others.DataCashKeys;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.DataCash;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecommendVideoActivityTest extends AppTest {

  /** The page the pager shows now. */
  private static View currentPage(ViewPager pager) {
    for (int i = 0; i < pager.getChildCount(); i++) {
      // A page is current when its left edge equals the pager's horizontal scroll. The method
      // returns null until such a child is laid out.
      if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return pager.getChildAt(i);
    }
    return null;
  }

  private static String shownName(Activity screen) throws InterruptedException {
    // The pager is looked up once. If it is null at this point, the wait below can only time out.
    ViewPager pager = screen.findViewById(R.id.video_pager);
    AppDriver.waitFor(() -> pager != null && currentPage(pager) != null);
    return ((TextView) currentPage(pager).findViewById(R.id.video_page_name)).getText().toString();
  }

  private static Activity openFromHeader(Activity main) throws InterruptedException {
    View header = main.findViewById(R.id.recommend_video_header);
    // The header becomes visible only after loading, so the test waits for it before clicking; the
    // pager appears once the new screen's data has loaded.
    AppDriver.waitFor(header::isShown);
    header.performClick();
    Activity videos = AppDriver.next(main);
    AppDriver.waitFor(() -> videos.findViewById(R.id.video_pager) != null);
    return videos;
  }

  @Test
  public void aNewUserOpensTheHostsVideosPagesOnReportsOneAndNoLongerSeesIt() throws Exception {
    // Hana has no language code, and the next assertions expect "en" for her.
    api.addUser("Z8000001", "Hana").info.setLanguageCode(null);
    api.addVideo("Z8000001", new byte[]{1, 2, 3});
    api.addUser("Z8000002", "Yuna");
    api.addVideo("Z8000002", new byte[]{4, 5, 6});
    Activity main = AppDriver.signInToMain();

    Activity videos = openFromHeader(main);
    assertEquals("Hana", shownName(videos));
    // A missing language code is read as "en" in the loaded timeline data.
    assertEquals("en", ((RecommendVideoActivity) videos).mTimeLineData.get(0).info.user.languageCode);
    ViewPager pager = videos.findViewById(R.id.video_pager);
    // Paging to item 1 shows the second host. Her clip is saved under the content path by host
    // number as 1.mp4, and the wait ends when its 3 bytes are on disk.
    pager.setCurrentItem(1, false);
    assertEquals("Yuna", shownName(videos));
    String video = ArgoConstants.CONTENT_VIDEO_PATH + "Z8000002/1.mp4";
    AppDriver.waitFor(() -> new java.io.File(video).length() == 3);

    // The report control opens a reason dialog; choosing the video reason asks for confirmation
    // with the video-report message.
    currentPage(pager).findViewById(R.id.video_page_report).performClick();
    AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    ShadowDialog.getLatestDialog().findViewById(R.id.report_reason_video).performClick();
    AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(videos.getString(R.string.LN_VIDEO_REPORT_MESSAGE), ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
    confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Confirming closes the screen and records a report that names the second host.
    AppDriver.waitFor(videos::isFinishing);
    assertEquals("Z8000002", api.reports.get(0).get("reported"));

    Activity again = openFromHeader(main);
    // When the screen is opened again, only Hana's page remains, because the reported host is left
    // out.
    assertEquals("Hana", shownName(again));
    assertEquals(1, ((ViewPager) again.findViewById(R.id.video_pager)).getAdapter().getCount());
  }

  private static Activity openOwnVideos(Activity profile) throws InterruptedException {
    profile.findViewById(R.id.profile_my_videos).performClick();
    Activity videos = AppDriver.next(profile);
    AppDriver.waitFor(() -> videos.findViewById(R.id.video_pager) != null);
    return videos;
  }

  /**
   * Asserts that the delete control is visible on the current page before tapping it.
   */
  private static void deleteShownVideo(Activity videos) throws InterruptedException {
    ViewPager pager = videos.findViewById(R.id.video_pager);
    AppDriver.waitFor(() -> currentPage(pager) != null);
    View delete = currentPage(pager).findViewById(R.id.video_page_delete);
    assertTrue(delete.isShown());
    delete.performClick();
  }

  @Test
  public void aHostSeesAddsAndDeletesTheirOwnVideos() throws Exception {
    // device-1 matches the ANDROID_ID that launch() sets; the rest of the test treats Mina as the
    // signed-in user.
    api.addUser("Z8000003", "Mina").deviceId = "device-1";
    api.addVideo("Z8000003", new byte[]{1, 2, 3});
    Activity main = AppDriver.signInToMain();
    // The init frame must carry hasRecommendVideo set to 1. Its JSON is nested as an escaped
    // string inside the logged frame, which is why the quote is escaped.
    AppDriver.waitFor(() -> AppDriver.signal.log.stream().anyMatch(f -> f.contains("\"cmd\":\"init\"")));
    assertTrue(AppDriver.signal.log.stream().filter(f -> f.contains("\"cmd\":\"init\"")).findFirst().get().contains("hasRecommendVideo\\\":1"));

    Activity profile = MyProfileDialogActivityTest.open(main, main.findViewById(R.id.expandable_user_list), "Mina");
    // Mina's one stored video shows as a single page.
    assertEquals(1, ((ViewPager) openOwnVideos(profile).findViewById(R.id.video_pager)).getAdapter().getCount());

    profile.findViewById(R.id.profile_add_video).performClick();
    Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
    // The gallery streams the clip through a pipe, whose size reads as 0.
    File picked = new File(profile.getCacheDir(), "clip.mp4");
    new ProcessBuilder("mkfifo", picked.getPath()).start().waitFor();
    // Opening a pipe for writing blocks until a reader opens it, so the 4 bytes are written on a
    // separate thread.
    new Thread(() -> {
      try (FileOutputStream out = new FileOutputStream(picked)) {
        out.write(new byte[]{4, 5, 6, 7});
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }).start();
    Uri clip = Uri.parse("content://media/external/video/media/clip.mp4");
    // Opening the FileInputStream is the reader that lets the writer proceed; the content URI then
    // resolves to that stream.
    shadowOf(profile.getContentResolver()).registerInputStream(clip, new FileInputStream(picked));
    shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(clip));
    // The cached host info lists two files once the upload is done. The server stores the clip as
    // video 2, holding the 4 bytes written.
    AppDriver.waitFor(() -> ((RecommendVideoHostInfo) DataCash.getInstance().get(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_HOST_INFO)).fileList.size() == 2);
    assertEquals(4, api.user("Z8000003").videos.get(2).data.length);
    Activity videos = openOwnVideos(profile);
    ViewPager pager = videos.findViewById(R.id.video_pager);
    assertEquals(2, pager.getAdapter().getCount());

    // Deleting the shown video leaves one page in the pager and one video on the server.
    deleteShownVideo(videos);
    AppDriver.waitFor(() -> pager.getAdapter().getCount() == 1);
    assertEquals(1, api.user("Z8000003").videos.size());
    // Deleting the last video closes the screen with the not-uploaded toast and leaves the server
    // with none.
    deleteShownVideo(videos);
    AppDriver.waitFor(videos::isFinishing);
    assertEquals(videos.getString(R.string.LN_VIDEO_NOT_UPLOADED), ShadowToast.getTextOfLatestToast());
    assertTrue(api.user("Z8000003").videos.isEmpty());
  }

  @Test
  public void withNoHostsTheScreenCloses() throws Exception {
    Activity main = AppDriver.signInToMain();
    // Started directly with no hosts added, the screen finishes without ever setting its pager
    // layout.
    Activity videos = AppDriver.start(RecommendVideoActivity.class, new android.content.Intent(main, RecommendVideoActivity.class));
    AppDriver.waitFor(videos::isFinishing);
    assertTrue(videos.findViewById(R.id.video_pager) == null);
  }
}
