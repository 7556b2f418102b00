/*
 * Dialog for renaming the current user. The field starts with the name from
 * ArgoConstants.MY_USER_INFO, a counter shows its length against MAX_NAME_LENGTH, and confirm
 * sends the new name through ApiHelper. On success the name is written to MY_USER_INFO and the
 * local database, and mHandler then sets RESULT_OK and closes the dialog. On failure the dialog
 * stays open.
 */
package com.zendaza.argo.Activity.main;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.zendaza.argo.Async.ApiHelper;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.Utils;

import cz.msebera.android.httpclient.Header;

/**
 * 내 이름 변경 다이얼로그 엑티비티
 */

public class ChangeNameDialogActivity extends BaseActivity {

	private final String TAG = ChangeNameDialogActivity.class.getSimpleName();

	/**
	 * Used here only to build the counter text, for example "7/20".
	 */
	private static final int MAX_NAME_LENGTH = 20;

	private EditText mNameInputView;

	private ImageView mClearTextBtn;

	private TextView mTextCountView;

	private InputMethodManager imm;

	private final String DEFAULT_COUNT = "0/" + MAX_NAME_LENGTH;

	private static final int UPDATE_DONE = 200;

	/**
	 * Main-looper handler that finishes the dialog when the network callback posts UPDATE_DONE. It
	 * ignores the message once the activity is already finishing.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (isFinishing()) {
				return;
			}
			if (msg.what == UPDATE_DONE) {
				setResult(RESULT_OK);
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		isMainSubActivity = true;

		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setStatusBarColor(getResources().getColor(R.color.statusbar_color_1));
		setContentView(R.layout.dialog_activity_change_name);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		initComponent();
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	private void initComponent() {
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		findViewById(R.id.layout_dialog_activity_change_name).setOnClickListener(v -> hideKeyboard());

		mNameInputView = findViewById(R.id.edit_name);
		mNameInputView.setOnEditorActionListener((v, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				hideKeyboard();
			}
			return false;
		});


		mNameInputView.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable edit) {
				if (mNameInputView.getText().toString().length() == 0) {
					mClearTextBtn.setVisibility(View.GONE);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
			                              int after) {
				if (s.length() - count + after != 0) {
					mClearTextBtn.setVisibility(View.VISIBLE);
				}
			}

			public void onTextChanged(CharSequence s, int start, int before,
			                          int count) {
				// Posted rather than run at once, so the count is read after the edit and after
				// initComponent has assigned mTextCountView. For an initial name "argo", the
				// posted update runs after DEFAULT_COUNT is set and leaves the counter at "4/20".
				mHandler.post(() -> mTextCountView.setText(mNameInputView.getText().length() + "/" + MAX_NAME_LENGTH));
			}
		});

		// mClearTextBtn must be assigned before the setText below, because that call fires
		// beforeTextChanged, which uses it.
		mClearTextBtn = findViewById(R.id.clear_text);
		String myName = ArgoConstants.MY_USER_INFO.getUserName();
		mNameInputView.setText(myName);

		mTextCountView = findViewById(R.id.text_count_view);
		mTextCountView.setText(DEFAULT_COUNT);

		mClearTextBtn.setOnClickListener(v -> {
			mNameInputView.setText("");
			mTextCountView.setText(DEFAULT_COUNT);
		});

		findViewById(R.id.change_name_title_back).setOnClickListener(v -> finish());
		findViewById(R.id.change_name_title_confirm).setOnClickListener(v -> {
			final String userName = mNameInputView.getText().toString();
			// Blank or whitespace-only names do nothing; the untrimmed text is what gets sent.
			if (userName.trim().length() > 0) {
				// A name that parseProhibitedWords alters in any way is rejected with a toast and
				// not sent.
				if(!userName.equals(Utils.parseProhibitedWords(userName))) {
					Utils.showSimpleToast(this, getString(R.string.LN_FRIEND_PROFILE_NICKNAME_IMPROPER));
					return;
				}
				updateUserName(userName);
			}
		});
	}

	/**
	 * 사용자 이름 변경 API 호출
	 */
	private void updateUserName(String userName) {
		CustomLog.d(TAG, "updateUserName");
		RequestParams params = new RequestParams();
		params.put("userName", userName);
		ApiHelper.getInstance().updateUserInfo(params, new CallbackHandler(this) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				CustomLog.d(TAG, "updateUserName success.");
				// Local copies change only after the server accepts the name.
				ArgoConstants.MY_USER_INFO.setUserName(userName);
				DBHelper.getInstance().updateUser(ArgoConstants.MY_CALL_NUMBER, ArgoConstants.MY_USER_INFO);
				mHandler.sendEmptyMessage(UPDATE_DONE);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// Nothing is done here beyond CallbackHandler's own handling, so the dialog stays
				// open for another try.
				super.onFailure(statusCode, headers, responseBody, error);
			}
		});

	}

	private void hideKeyboard() {
		// Uses the clear button's window token; any view in this window would serve.
		imm.hideSoftInputFromWindow(mClearTextBtn.getWindowToken(), 0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops a pending counter update or UPDATE_DONE so nothing runs on views after the
		// activity is destroyed.
		mHandler.removeCallbacksAndMessages(null);
	}

}
