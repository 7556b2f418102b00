/*
 * Runs a two-step phone check. The user types a number and confirms a dialog, and the number is
 * posted to the server; a successful send unlocks the code field. The code is then posted together
 * with the stored number and ArgoConstants.MY_CALL_NUMBER to be verified. The send counter and
 * mPhone are shared by both steps, so verification always uses the number captured at the last
 * send click. A verified code returns RESULT_OK to the caller, while back presses are ignored.
 */
package com.zendaza.argo.Activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.widget.Button;
import android.widget.EditText;

import com.loopj.android.http.RequestParams;
import com.zendaza.argo.Async.ApiHelper;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.Utils;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network results come back through CallbackHandler subclasses, and each success path runs a
 * SuccessListener that updates this screen.
 */
public class CertifyPhoneActivity extends BaseActivity {

    private static final String TAG = "CertifyPhoneActivity";
    private static final int PHONE_NUM_SEND_MAX_COUNT = 3;

    public static final String PHONE_NUM_KEY = "phoneNum";
    public static final String IS_MAIN_STATUS_KEY = "isMainSubActivity";

    private EditText phone_num_et;
    private EditText auth_num_et;

    private Button auth_num_btn;
    private Button phone_num_btn;

    private String mPhone;

    private int phoneNumSendCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate so the field already holds the intent's value when the base
        // class's onCreate runs; it is false when the extra is absent.
        isMainSubActivity = getIntent().getBooleanExtra(IS_MAIN_STATUS_KEY, false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certify_phone);
        setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        initComponent();
        setComponentEvent();
    }

    /**
     * UI 컴포넌트 초기화 메서드
     */
    private void initComponent() {
        phone_num_et = findViewById(R.id.phone_num_et);
        phone_num_btn = findViewById(R.id.phone_num_btn);
        auth_num_et = findViewById(R.id.cert_num_et);
        auth_num_btn = findViewById(R.id.cert_num_btn);

        // All three start disabled. The send button is enabled only by the text watcher, and the
        // code field and button only after a send succeeds.
        phone_num_btn.setEnabled(false);
        auth_num_et.setEnabled(false);
        auth_num_btn.setEnabled(false);
    }

    /**
     * UI 컴포넌트 리스너 설정 메서드
     */
    private void setComponentEvent() {
        // Formats input as Korean phone numbers with dashes while the user types.
        phone_num_et.addTextChangedListener(new PhoneNumberFormattingTextWatcher("KR") {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);

                // Dashes are stripped before counting, so "010-1234-5678" counts as 11 digits and
                // enables sending, while 9 digits keeps it disabled. Editing the text after a send
                // can enable the button again, which allows another send.
                String num = s.toString().replace("-", "");
                phone_num_btn.setEnabled(num.length() >= 10);
            }
        });

        phone_num_btn.setOnClickListener(view -> {
            // Overwritten on every click; the verify step later reads this same value.
            mPhone = phone_num_et.getText().toString().replaceAll("-", "");
            CustomLog.d(TAG, "phoneNumber : " + mPhone);

            AlertDialog.Builder builder = new AlertDialog.Builder(CertifyPhoneActivity.this);
            // Not cancellable and given only a confirm button, so the dialog closes only when the
            // user confirms.
            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.LN_CONFIRM), (dialog, which) -> {
                // Once three sends have succeeded, the number field and its button are locked, and
                // nothing more is sent.
                if(phoneNumSendCount >= PHONE_NUM_SEND_MAX_COUNT){
                    phone_num_et.setEnabled(false);
                    phone_num_btn.setEnabled(false);
                    return;
                }

                sendPhoneNum(mPhone, () -> {
                    // Counts only sends that reached status 200, so failed requests do not count
                    // toward the limit of three.
                    phoneNumSendCount++;

                    phone_num_btn.setEnabled(false);
                    auth_num_et.setEnabled(true);
                    auth_num_btn.setEnabled(true);
                    auth_num_et.requestFocus();
                });
            });

            builder.setMessage(getString(R.string.LN_CERTIFY_NUM_SEND));
            builder.create().show();

        });

        auth_num_btn.setOnClickListener(view -> {
            final String authNum = auth_num_et.getText().toString();

            // Nothing is sent when the code is empty or MY_CALL_NUMBER is still null.
            if(authNum.isEmpty() || ArgoConstants.MY_CALL_NUMBER == null)
                return;

            confirmAuthNum(mPhone, authNum, ArgoConstants.MY_CALL_NUMBER, () -> finish(true));
        });
    }

    /**
     * The listener runs only when onSuccess reports exactly 200; other success codes are just
     * logged.
     */
    private void sendPhoneNum(String phone, SuccessListener listener) {
        CustomLog.d(TAG, "ARGOCERTIFY sendPhoneNum");

        RequestParams requestParams = new RequestParams();
        requestParams.put("phone", phone);

        ApiHelper apiHelper = ApiHelper.getInstance();

        // Failures are left entirely to CallbackHandler's own handling.
        apiHelper.postCertifyPhoneAuthNumSend(requestParams, new CallbackHandler(this) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                CustomLog.d(TAG, "ARGOCERTIFY sendPhoneNum success code : " + statusCode);

                if(statusCode == 200){
                    listener.done();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
            }
        });
    }

    /**
     * Unlike sendPhoneNum, any status that reaches onSuccess runs the listener.
     */
    private void confirmAuthNum(final String phone, final String authNum, String userCallNumber, SuccessListener listener) {
        CustomLog.d(TAG, "ARGOCERTIFY confirmAuthNum");

        RequestParams requestParams = new RequestParams();
        requestParams.put("phone", phone);
        requestParams.put("authNum", authNum);
        requestParams.put("userCallNumber", userCallNumber);

        ApiHelper apiHelper = ApiHelper.getInstance();

        apiHelper.postCertifyPhoneAuthNumVerify(requestParams, new CallbackHandler(this) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                CustomLog.d(TAG, "ARGOCERTIFY authNum success code : " + statusCode);

                listener.done();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);

                // No body to parse, e.g. when the connection itself failed
                if(responseBody == null)
                    return;

                try {
                    // The error body is parsed as JSON; a body that is not JSON ends in the
                    // JSONException catch, and no message is shown.
                    JSONObject errorResponse = new JSONObject(new String(responseBody));
                    CustomLog.e(TAG, "ARGOCERTIFY authNum error : " + errorResponse);

                    // A body without an "error" key shows nothing. An unrecognised error value
                    // leaves message null, so no toast appears below the limit.
                    if(errorResponse.has("error")){
                        String message = null;
                        switch (errorResponse.getString("error")) {
                            case "not_match_authNum":
                                message = getString(R.string.LN_CERTIFY_NUM_NOT_MATCH);
                                break;
                            case "expired_authNum":
                                message = getString(R.string.LN_CERTIFY_NUM_EXPIRED);
                                break;
                        }

                        // After three successful sends, a failed code check shows a blocking
                        // dialog whose confirm button closes the whole task with finishAffinity
                        // instead of showing a toast.
                        if(phoneNumSendCount >= PHONE_NUM_SEND_MAX_COUNT){
                            AlertDialog.Builder builder = new AlertDialog.Builder(CertifyPhoneActivity.this);
                            builder.setCancelable(false);
                            builder.setPositiveButton(getString(R.string.LN_CONFIRM), (dialog, which) -> finishAffinity());

                            builder.setMessage(message);
                            builder.create().show();
                        } else {
                            if(message != null){
                                Utils.showSimpleToast(getApplicationContext(), message);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Packs the flag under PHONE_NUM_KEY with RESULT_OK for the caller; this screen only ever
     * passes true.
     */
    private void finish(boolean state){
        Intent intent = new Intent();
        intent.putExtra(PHONE_NUM_KEY, state);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Left empty so the back button cannot leave the screen before verification.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Run by the request helpers once the server accepts a request, so the caller can update the
     * screen.
     */
    interface SuccessListener {
        void done();
    }
}
