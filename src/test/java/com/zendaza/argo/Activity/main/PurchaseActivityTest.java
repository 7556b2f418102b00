/*
 * Checks the purchase screen when no store is available. It is started for a result from the main
 * screen's first fragment and shows a help alert above its own purchase dialog. On back it closes
 * cancelled, leaving the gem balance unchanged both in preferences and on the server.
 */
package com.zendaza.argo.Activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.zendaza.argo.AppDriver;
import com.zendaza.argo.AppTest;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseFragment;
import com.zendaza.argo.Dialog.LoadingDialog;
import com.zendaza.argo.Dialog.PurchaseDialog;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.Utils;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest extends AppTest {

  /** Reached through the friends tab's GotoPurchaseActivity, the same start as PromotionDialog's OK. */
  @Test
  public void withoutAStoreTheShopReportsBuyingUnavailableAndCreditsNoGems() throws Exception {
    FragmentActivity main = (FragmentActivity) AppDriver.signInToMain();
    String pref = main.getString(R.string.pref_remain_token);
    // The remaining-gems preference is read before the shop opens, so it can be compared after the
    // shop closes.
    int balance = Utils.getSharedPrefInt(pref);
    ((BaseFragment) main.getSupportFragmentManager().getFragments().get(0)).GotoPurchaseActivity();
    // peek leaves the intent queued, so next() can still start the shop from it; the test requires
    // request code 2030.
    assertEquals(2030, shadowOf(main).peekNextStartedActivityForResult().requestCode);
    Activity shop = AppDriver.next(main);
    assertTrue(shop instanceof PurchaseActivity);
    // The help alert appears after the shop's own dialogs. Its message is the cash-issue text and
    // the help address joined by a newline.
    AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
    AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(main.getString(R.string.LN_CASH_ISSUE) + "\n" + main.getString(R.string.help_email),
        ((TextView) help.findViewById(android.R.id.message)).getText().toString());
    // Every shown dialog except the loading dialog must still be showing, so the loading dialog
    // has been dismissed while the purchase dialog and the alert stay up.
    for (Dialog shown : ShadowDialog.getShownDialogs()) assertEquals(!(shown instanceof LoadingDialog), shown.isShowing());
    // The first dialog shown is taken to be the purchase dialog; the cast fails if it is not.
    PurchaseDialog shopDialog = (PurchaseDialog) ShadowDialog.getShownDialogs().get(0);
    List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(shop.getWindowManager())).getViews();
    // The window manager lists views in the order they were added, so the alert's decor view
    // coming later means it sits above the purchase dialog.
    assertTrue(windows.indexOf(help.getWindow().getDecorView()) > windows.indexOf(shopDialog.getWindow().getDecorView()));
    help.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shopDialog.onBackPressed();
    // Idling the main looper runs the work posted by the back press, so the finish state can be
    // read.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(shop.isFinishing());
    // A cancelled result and unchanged balances in both places show that no gems were credited.
    assertEquals(Activity.RESULT_CANCELED, shadowOf(shop).getResultCode());
    assertEquals(balance, Utils.getSharedPrefInt(pref));
    assertEquals(0, api.user(ArgoConstants.MY_CALL_NUMBER).tokens);
  }
}
