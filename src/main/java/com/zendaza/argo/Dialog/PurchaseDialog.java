/*
 * Runs a full-screen in-app purchase screen for six gem packs on top of an Activity, driven by a
 * MyBillingImpl whose callbacks move the dialog through its states. onCreate shows a loading
 * dialog at once and creates the billing helper; when that helper calls onUpdateUI, the buttons,
 * prices and token count are built and the loading dialog is hidden. A pack button starts a
 * purchase; success shows the loading dialog again, and the consume step refreshes the token
 * count, sets the Activity result and hides it. Billing failures end in a help alert, and closing
 * the dialog ends the billing connection.
 */
package com.zendaza.argo.Dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseDialog;
import com.zendaza.argo.Others.DataCashKeys;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.Billing.MyBillingImpl;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.DataCash;
import com.zendaza.argo.Utils.Utils;

import java.text.DecimalFormat;
import java.util.HashMap;

public class PurchaseDialog extends BaseDialog {

    private final String TAG = "PurchaseDialog";
    /**
     * Message codes for mHandler; they only show or hide mLoadingDialog.
     */
    private final int START_LOADING_DIALOG = 101;
    private final int STOP_LOADING_DIALOG = 102;

    private Context mContext;
    private TextView mTokenView;
    private MyBillingImpl mMyBillingImpl;
    private LoadingDialog mLoadingDialog;

    /**
     * Bound to the main looper, so callbacks that post here show or hide the loading dialog on the
     * UI thread; each case checks the current state first, so a repeated show or hide does
     * nothing.
     */
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case START_LOADING_DIALOG:
                    if(mLoadingDialog != null && !mLoadingDialog.isShowing()) {
                        mLoadingDialog.show();
                    }
                    break;
                case STOP_LOADING_DIALOG:
                    if(mLoadingDialog != null && mLoadingDialog.isShowing()) {
                        mLoadingDialog.dismiss();
                    }
                    break;
            }

        }
    };

    /**
     * The context must be an Activity, since it is cast to one for billing, runOnUiThread and
     * setResult.
     */
    public PurchaseDialog(Context context) {
        super(context);
        mContext = context;
        setContentView(R.layout.dialog_purchase);
        setCancelable(false);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLoadingDialog = new LoadingDialog(mContext);
        mLoadingDialog.show();

        // Built in onCreate rather than in the constructor, so billing starts only when the dialog
        // is first created.
        mMyBillingImpl = new MyBillingImpl((Activity) mContext) {
            @Override
            public void onPurchaseSuccess() {
                mHandler.sendEmptyMessage(START_LOADING_DIALOG);
            }

            @Override
            public void onUpdateUI() {
                CustomLog.d( PurchaseDialog.this.TAG, "update Ui , isShowing : " + PurchaseDialog.this.isShowing());
                // The UI is rebuilt only while this dialog is on screen; if it was closed first,
                // the loading dialog is left as it is.
                if (PurchaseDialog.this.isShowing()) {
                    PurchaseDialog.this.initComponent();
                    if(mLoadingDialog.isShowing()) {
                        mLoadingDialog.dismiss();
                    }
                }
            }

            @Override
            public void onNoItem() {
            }

            @Override
            public void onError(BillingResult billingResult) {
                // a purchase cancelled by the user needs no help dialog
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
                    ((Activity)mContext).runOnUiThread(() -> showHelpDialog());
                }
            }

            // Consume failures always show the help alert, with no exception for a user cancel.
            @Override
            public void onConsumeError(BillingResult billingResult) {
                ((Activity)mContext).runOnUiThread(() -> showHelpDialog());
            }

            // Sets result code 2031 on the hosting Activity once a consume completes, for whatever
            // started that Activity to read.
            @Override
            public void onConsumeDone() {
                updateTokenView();
                ((Activity) mContext).setResult(2031);
                mHandler.sendEmptyMessage(STOP_LOADING_DIALOG);
            }
        };
    }

    /**
     * Ends the billing connection before closing; mMyBillingImpl is still null if the dialog was
     * never created.
     */
    @Override
    public void dismiss() {
        if (mMyBillingImpl != null) {
            mMyBillingImpl.endConnection();
        }
        super.dismiss();
    }

    /**
     * Binds each pack button to its product id and fills in the labels; it runs on every
     * onUpdateUI while showing, so the listeners are set again each time.
     */
    private void initComponent() {

        if (ArgoConstants.isGuroja) {
            ((TextView)findViewById(R.id.purchase_title_text)).setText(mContext.getString(R.string.LN_CASH_PURCHASE_OTHER, mContext.getString(R.string.LN_GEM)));
        }

        ((TextView)findViewById(R.id.purchase_my_cash_text)).setText(mContext.getString(R.string.LN_CASH_MY_CASH_OTHER, mContext.getString(R.string.LN_GEM)));

        findViewById(R.id.purchase_bottom_line).setVisibility(View.GONE);

        findViewById(R.id.token_purchase_btn1).setOnClickListener(view -> buyItem("gem200"));

        findViewById(R.id.token_purchase_btn2).setOnClickListener(view -> buyItem("gem500"));

        findViewById(R.id.token_purchase_btn3).setOnClickListener(view -> buyItem("gem1200"));

        findViewById(R.id.token_purchase_btn4).setOnClickListener(view -> buyItem("gem2500"));

        findViewById(R.id.token_purchase_btn5).setOnClickListener(view -> buyItem("gem6000"));

        findViewById(R.id.token_purchase_btn6).setOnClickListener(view -> buyItem("gem10000"));

        findViewById(R.id.purchase_title_back).setOnClickListener(view -> {
            // onCreate always sets mLoadingDialog before this can run, so it is dismissed without
            // a null check.
            mLoadingDialog.dismiss();
            dismiss();
        });

        mTokenView = findViewById(R.id.menu_token_count);

        ImageView token_image1 = findViewById(R.id.token_image1);
        ImageView token_image2 = findViewById(R.id.token_image2);
        ImageView token_image3 = findViewById(R.id.token_image3);
        ImageView token_image4 = findViewById(R.id.token_image4);
        ImageView token_image5 = findViewById(R.id.token_image5);
        ImageView token_image6 = findViewById(R.id.token_image6);

        // Animated coin images are loaded only when isGuroja is false; otherwise the image views
        // keep whatever the layout gives them.
        if (!ArgoConstants.isGuroja) {
            Glide.with(mContext).load(R.drawable.coin_01_006).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(token_image1);
            Glide.with(mContext).load(R.drawable.coin_02_006).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(token_image2);
            Glide.with(mContext).load(R.drawable.coin_03_006).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(token_image3);
            Glide.with(mContext).load(R.drawable.coin_04_006).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(token_image4);
            Glide.with(mContext).load(R.drawable.coin_05_006).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(token_image5);
            Glide.with(mContext).load(R.drawable.coin_06_006).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(token_image6);
        }

        // Prices come from a cached map of SkuDetails keyed by product id. getAndRemove takes the
        // entry out, so only the first build after it is cached sets the price and amount labels,
        // and later builds leave them as they are. The map must hold all six ids.
        if (DataCash.getInstance().isDataInserted(DataCashKeys.CASH_KEY_TOKEN_PRICE)) {
            HashMap<String, SkuDetails> tokenSkuDetailsMap = (HashMap<String, SkuDetails>) DataCash.getInstance().getAndRemove(DataCashKeys.CASH_KEY_TOKEN_PRICE);
            ((TextView)findViewById(R.id.token_count1)).setText(tokenSkuDetailsMap.get("gem200").getPrice());
            ((TextView)findViewById(R.id.token_count2)).setText(tokenSkuDetailsMap.get("gem500").getPrice());
            ((TextView)findViewById(R.id.token_count3)).setText(tokenSkuDetailsMap.get("gem1200").getPrice());
            ((TextView)findViewById(R.id.token_count4)).setText(tokenSkuDetailsMap.get("gem2500").getPrice());
            ((TextView)findViewById(R.id.token_count5)).setText(tokenSkuDetailsMap.get("gem6000").getPrice());
            ((TextView)findViewById(R.id.token_count6)).setText(tokenSkuDetailsMap.get("gem10000").getPrice());


            // Each amount is the digits of its product id, grouped in threes: gem10000 keeps 10000
            // and formats as 10,000, while gem200 formats as 200.
            try {
                DecimalFormat df = new DecimalFormat("###,###");
                int value1 = Integer.parseInt("gem200".replaceAll("[^0-9]", ""));
                int value2 = Integer.parseInt("gem500".replaceAll("[^0-9]", ""));
                int value3 = Integer.parseInt("gem1200".replaceAll("[^0-9]", ""));
                int value4 = Integer.parseInt("gem2500".replaceAll("[^0-9]", ""));
                int value5 = Integer.parseInt("gem6000".replaceAll("[^0-9]", ""));
                int value6 = Integer.parseInt("gem10000".replaceAll("[^0-9]", ""));

                ((TextView) findViewById(R.id.token_desc1)).setText(df.format(value1));
                ((TextView) findViewById(R.id.token_desc2)).setText(df.format(value2));
                ((TextView) findViewById(R.id.token_desc3)).setText(df.format(value3));
                ((TextView) findViewById(R.id.token_desc4)).setText(df.format(value4));
                ((TextView) findViewById(R.id.token_desc5)).setText(df.format(value5));
                ((TextView) findViewById(R.id.token_desc6)).setText(df.format(value6));

            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        // Runs on every build, so the count is current once the views exist.
        updateTokenView();

    }

    /**
     * IAB00_action_buy returns false when the purchase could not be started, which shows the help
     * alert at once; later outcomes arrive through the billing callbacks.
     */
    private void buyItem(String type) {
        final boolean result = mMyBillingImpl.IAB00_action_buy(type);
        if (!result) {
            showHelpDialog();
        }
    }

    /**
     * Reads the stored token count and shows it through Utils.numberToDecimalFormat, posted to the
     * UI thread so callers on any thread can use it.
     */
    private void updateTokenView() {
        ((Activity)mContext).runOnUiThread(() -> {
            int token_count = Utils.getSharedPrefInt(mContext.getString(R.string.pref_remain_token));

            // A stored -1 is shown as 0.
            if (token_count == -1) {
                token_count = 0;
            }

            // mTokenView is set only by initComponent, so a call before the first build changes
            // nothing.
            if (mTokenView != null) {
                String countString = Utils.numberToDecimalFormat(token_count);

                mTokenView.setText(countString);

            }

        });
    }

    private void showHelpDialog() {
        // Does nothing while the Activity is finishing. Otherwise it hides the loading dialog
        // first, then shows a non-cancelable alert with the issue text and help address, whose
        // confirm button only closes it.
        if( !((Activity) mContext).isFinishing() ) {
            mHandler.sendEmptyMessage(STOP_LOADING_DIALOG);
            String msg = mContext.getString(R.string.LN_CASH_ISSUE) + "\n" + mContext.getString(R.string.help_email);
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setCancelable(false);
            builder.setPositiveButton(mContext.getString(R.string.LN_CONFIRM), (dialog, which) -> {});
            builder.setMessage(msg);
            builder.create().show();
        }
    }

    /**
     * Back closes both the loading dialog and this one, ending the billing connection through
     * dismiss.
     */
    @Override
    public void onBackPressed() {
        mLoadingDialog.dismiss();
        dismiss();
    }

}
