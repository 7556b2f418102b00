/*
 * Checks MyBillingImpl's buy action against a fake Play billing service registered in Robolectric.
 * The store's billing bind intent is routed to a local Binder whose interface is a dynamic proxy
 * of zzd. An anonymous subclass of MyBillingImpl records each callback as a label in events. The
 * test can then wait for the UI update, read the cached prices and confirm that no other callback
 * fired.
 */
package com.zendaza.argo.Utils.Billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.internal.play_billing.zzd;
import com.zendaza.argo.AppDriver;
import com.zendaza.argo.BuildConfig;
import com.zendaza.argo.Others.DataCashKeys;
import com.zendaza.argo.Utils.DataCash;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyBillingImplTest {
  /**
   * Callback labels in the order they fired; the test waits on it and compares it whole at the
   * end.
   */
  private final List<String> events = new ArrayList<>();
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

  /**
   * A store that only this test installs (none runs here): it supports billing and lists the
   * products asked for. Buying waits for its connection and takes only a listed product.
   */
  @Test
  public void buyingNeedsAReadyStoreAndAKnownProduct() throws Exception {
    // The proxy answers each int-returning method with 0 and every other method with the Bundle
    // from skuDetails, so one handler covers every call the billing side makes.
    IInterface store = (IInterface) Proxy.newProxyInstance(zzd.class.getClassLoader(), new Class<?>[]{zzd.class},
        (proxy, method, args) -> method.getReturnType() == int.class ? 0 : skuDetails(args));
    // Overriding queryLocalInterface to return the proxy lets the caller's asInterface use it
    // directly, in process, instead of building a remote stub around the Binder.
    Binder binder = new Binder() {
      @Override
      public IInterface queryLocalInterface(String descriptor) {
        return store;
      }
    };
    ResolveInfo info = new ResolveInfo();
    info.serviceInfo = new ServiceInfo();
    info.serviceInfo.packageName = "com.android.vending";
    info.serviceInfo.name = "Billing";
    // Both registrations are needed: the package manager must resolve a service for the billing
    // intent, and bindService must then hand back this Binder for that component.
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
        new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), info);
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
        new ComponentName("com.android.vending", "Billing"), binder);

    MyBillingImpl billing = billing();
    // The first buy is expected to return false because the store connection is not up yet; the
    // wait below covers the connection and the price query.
    assertFalse(billing.IAB00_action_buy(BuildConfig.SKU_TOKEN_1));
    AppDriver.waitFor(() -> events.contains("ui"));
    HashMap<String, SkuDetails> prices = DataCash.getInstance().getAndRemove(DataCashKeys.CASH_KEY_TOKEN_PRICE);
    // Each fake price is "1.00 " followed by the product id, so this value proves the entry came
    // from the details built for SKU_TOKEN_6.
    assertEquals("1.00 " + BuildConfig.SKU_TOKEN_6, prices.get(BuildConfig.SKU_TOKEN_6).getPrice());
    // "gem300" is an id the store never listed. The buy must fail, start no activity and fire no
    // further callback, so events still holds only the one "ui".
    assertFalse(billing.IAB00_action_buy("gem300"));
    assertNull(shadowOf(activity).peekNextStartedActivity());
    assertEquals(List.of("ui"), events);
  }

  /**
   * The reply always carries RESPONSE_CODE 0. For an argument Bundle holding ITEM_ID_LIST, it also
   * gets one JSON entry per id in DETAILS_LIST; without such an argument, the code is all it
   * holds.
   */
  private static Bundle skuDetails(Object[] args) {
    Bundle answer = new Bundle();
    answer.putInt("RESPONSE_CODE", 0);
    for (Object arg : args) {
      if (!(arg instanceof Bundle) || !((Bundle) arg).containsKey("ITEM_ID_LIST")) continue;
      ArrayList<String> details = new ArrayList<>();
      for (String id : ((Bundle) arg).getStringArrayList("ITEM_ID_LIST")) {
        details.add("{\"productId\":\"" + id + "\",\"type\":\"inapp\",\"price\":\"1.00 " + id + "\"}");
      }
      answer.putStringArrayList("DETAILS_LIST", details);
    }
    return answer;
  }

  /**
   * Each override only appends a label, so the order and count of callbacks can be asserted. Only
   * onError adds the response code to its label.
   */
  private MyBillingImpl billing() {
    return new MyBillingImpl(activity) {
      @Override
      public void onPurchaseSuccess() {
        events.add("purchase");
      }

      @Override
      public void onUpdateUI() {
        events.add("ui");
      }

      @Override
      public void onNoItem() {
        events.add("no item");
      }

      @Override
      public void onError(BillingResult result) {
        events.add("error " + result.getResponseCode());
      }

      @Override
      public void onConsumeError(BillingResult result) {
        events.add("consume error");
      }

      @Override
      public void onConsumeDone() {
        events.add("consumed");
      }
    };
  }
}
