/*
 * Drives in-app token purchases with one BillingClient, and this object is both its connection and
 * its purchase listener. The constructor starts the connection; onBillingSetupFinished loads the
 * six products into mSkuDetails, which IAB00_action_buy needs before it can launch a purchase. A
 * completed purchase goes to onPurchasesUpdated, then creditPurchase on the API server, then
 * consume. Subclasses get the results through the abstract callbacks. onUpdateUI and a setup error
 * are delivered on the main thread.
 */
package com.zendaza.argo.Utils.Billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.loopj.android.http.RequestParams;
import com.zendaza.argo.Async.ApiHelper;
import com.zendaza.argo.BuildConfig;
import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.Others.DataCashKeys;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.DataCash;
import com.zendaza.argo.Utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Gem purchases through the Play Store. Flow: connect, load the six products (prices go to
 * DataCash, then onUpdateUI), buy, have the API server check and credit the purchase (the new
 * balance goes to pref_remain_token), consume, onConsumeDone. Without a store the setup fails and
 * onError runs; nothing can be bought.
 */
public abstract class MyBillingImpl implements PurchasesUpdatedListener, BillingClientStateListener {

    private static final String TAG = "MyBillingImpl";
    /**
     * All six must come back from the store, or onNoItem runs and no prices are stored.
     */
    private static final List<String> SKUS = Arrays.asList(BuildConfig.SKU_TOKEN_1, BuildConfig.SKU_TOKEN_2,
            BuildConfig.SKU_TOKEN_3, BuildConfig.SKU_TOKEN_4, BuildConfig.SKU_TOKEN_5, BuildConfig.SKU_TOKEN_6);

    private final Activity mActivity;
    private final BillingClient mBillingClient;
    /**
     * Keyed by sku and filled only by the product query, so until it answers every buy returns
     * false.
     */
    private final HashMap<String, SkuDetails> mSkuDetails = new HashMap<>();

    public MyBillingImpl(Activity activity) {
        mActivity = activity;
        // With pending purchases enabled, PENDING purchases reach onPurchasesUpdated and are
        // skipped there.
        mBillingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        // Asynchronous; the result arrives in onBillingSetupFinished.
        mBillingClient.startConnection(this);
    }

    public abstract void onPurchaseSuccess();

    public abstract void onUpdateUI();

    public abstract void onNoItem();

    public abstract void onError(BillingResult billingResult);

    public abstract void onConsumeError(BillingResult billingResult);

    public abstract void onConsumeDone();

    public void endConnection() {
        // After this the client is not ready, so IAB00_action_buy returns false.
        mBillingClient.endConnection();
    }

    /** False when billing isn't ready or the product is unknown. */
    public boolean IAB00_action_buy(String productId) {
        SkuDetails details = mSkuDetails.get(productId);
        if (!mBillingClient.isReady() || details == null) return false;
        BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(details).build();
        // OK means only that the store's purchase screen opened; the outcome arrives later in
        // onPurchasesUpdated.
        return mBillingClient.launchBillingFlow(mActivity, params).getResponseCode() == BillingResponseCode.OK;
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        CustomLog.d(TAG, "setup : " + billingResult.getResponseCode());
        if (billingResult.getResponseCode() != BillingResponseCode.OK) {
            // Without a store this comes within startConnection, while PurchaseDialog is still being
            // created; posted, the error's help dialog opens above the shop instead of under it.
            new Handler(Looper.getMainLooper()).post(() -> onError(billingResult));
            return;
        }
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(SKUS).setType(BillingClient.SkuType.INAPP).build();
        mBillingClient.querySkuDetailsAsync(params, (result, list) -> {
            // A failed query or null list adds nothing, so the check below sends it to onNoItem.
            if (result.getResponseCode() == BillingResponseCode.OK && list != null) {
                for (SkuDetails details : list) mSkuDetails.put(details.getSku(), details);
            }
            // For example, if the store returns five of the six products, onNoItem runs and
            // onUpdateUI does not.
            if (!mSkuDetails.keySet().containsAll(SKUS)) {
                onNoItem();
                return;
            }
            // A copy is stored, so the cached prices don't change with this map.
            DataCash.getInstance().put(DataCashKeys.CASH_KEY_TOKEN_PRICE, new HashMap<>(mSkuDetails));
            mActivity.runOnUiThread(this::onUpdateUI);
        });
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Nothing reconnects here; the client then stops reporting ready and buying is refused.
        CustomLog.d(TAG, "disconnected");
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A user cancel also ends here, reported through onError with the store's code.
        if (billingResult.getResponseCode() != BillingResponseCode.OK || purchases == null) {
            onError(billingResult);
            return;
        }
        for (Purchase purchase : purchases) {
            // Pending purchases are skipped and are neither credited nor consumed.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
            // Reported before the server confirms; a credit or consume failure comes afterwards
            // through onConsumeError.
            onPurchaseSuccess();
            creditPurchase(purchase);
        }
    }

    /** The server checks the store's signed purchase data and answers the new gem balance. */
    private void creditPurchase(Purchase purchase) {
        RequestParams params = new RequestParams();
        // Only the first product of the purchase is sent.
        params.put("productId", purchase.getSkus().get(0));
        params.put("purchaseToken", purchase.getPurchaseToken());
        params.put("purchaseData", purchase.getOriginalJson());
        params.put("signature", purchase.getSignature());
        ApiHelper.getInstance().postPurchase(params, new CallbackHandler(mActivity) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // A body that is not JSON or lacks tokenBalances throws; the purchase is then
                    // reported as an error and left unconsumed.
                    int balance = new JSONObject(new String(responseBody)).getInt("tokenBalances");
                    Utils.putSharedPrefInt(mActivity.getString(R.string.pref_remain_token), balance);
                } catch (Exception e) {
                    onConsumeError(errorResult(e.toString()));
                    return;
                }
                consume(purchase);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                // The purchase is not consumed when the server refuses it.
                onConsumeError(errorResult("purchase not credited: " + statusCode));
            }
        });
    }

    private void consume(Purchase purchase) {
        // Consuming is what lets the same product be bought again.
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        mBillingClient.consumeAsync(params, (result, token) -> {
            if (result.getResponseCode() == BillingResponseCode.OK) onConsumeDone();
            else onConsumeError(result);
        });
    }

    private static BillingResult errorResult(String message) {
        // Builds an ERROR result so that server failures reach onConsumeError in the same form as
        // store failures.
        return BillingResult.newBuilder().setResponseCode(BillingResponseCode.ERROR).setDebugMessage(message).build();
    }
}
