/*
 * Friend-search dialog: a typed ID is checked locally, looked up through ApiHelper, and the result
 * is shown with the person's name, profile picture and an add button. Network callbacks set fields
 * such as mUserInfo and mImageByte and post a message code to mHandler, which makes the view
 * changes on the main thread. A successful lookup triggers the profile image download. Pressing
 * add starts the friend request, sets 2011 as the result and closes the dialog.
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zendaza.argo.Async.ApiHelper;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.Model.UserInfo;
import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.Others.RadiusImageView;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.Kakao.GlobalApplication;
import com.zendaza.argo.Utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.util.StringUtils;

/**
 * 친구추가 다이얼로그 엑티비티
 */
public class AddUserDialogActivity extends BaseActivity {

	private ImageView mClearTextBtn;

	private ImageView mSearchUserBtn;

	private TextView mSearchResultView;

	private TextView mFriendNameView;

	private RadiusImageView mImageView;

	private InputMethodManager imm;

	/**
	 * Bytes of the last downloaded profile image, read by the CHANGE_PROFILE case.
	 */
	private byte[] mImageByte;

	/**
	 * Last parsed lookup result; the add button acts only when it is non-null.
	 */
	private UserInfo mUserInfo;

	/**
	 * Message codes for mHandler. Each error code ends in showErrorView with its own string, and
	 * LOOKUP_FINISH_SUCCESS shows the found user.
	 */
	private static final int CHANGE_PROFILE = 200;

	private static final int LOOKUP_FINISH_SUCCESS = 100;

	private static final int LOOKUP_FINISH_FAIL = 101;

	private static final int INVALID_CALLNUMBER = 102;

	private static final int ALREADY_FRIEND = 300;

	private static final int SUSPEND_USER = 400;        // 계정 정지

	private static final int LEAVE_USER = 500;        // 계정 중지

	/**
	 * Bound to the main looper so callbacks can post here from any thread. Messages that arrive
	 * while the activity is finishing are dropped, and onDestroy clears any that are still queued.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler mHandler
		  = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (isFinishing()) {
				return;
			}
			switch (msg.what) {
				case CHANGE_PROFILE:
					if (!isFinishing()) {
						Glide.with(AddUserDialogActivity.this).load(mImageByte).diskCacheStrategy(DiskCacheStrategy.SOURCE)
								.into(mImageView);
					}
					break;

				case ALREADY_FRIEND:
					showErrorView(getString(R.string.LN_FRIEND_EXIT_FRIEND));
					break;

				case SUSPEND_USER:
					showErrorView(getString(R.string.LN_FRIEND_STOP_USER));
					break;

				case LEAVE_USER:
					showErrorView(getString(R.string.LN_FRIEND_LEAVE_USER));
					break;

				case LOOKUP_FINISH_SUCCESS:
					mSearchResultView.setVisibility(View.GONE);
					mFriendNameView.setVisibility(View.VISIBLE);
					mFriendNameView.setText(mUserInfo.getUserName());

					userProfileImgDownload(mUserInfo.getUserCallNumber());

					// A search for one's own number still shows the result but disables the add
					// button.
					if (mUserInfo.getUserCallNumber().equals(ArgoConstants.MY_CALL_NUMBER)) {
						findViewById(R.id.btn_add_user).setEnabled(false);
					} else {
						findViewById(R.id.btn_add_user).setEnabled(true);
					}
					findViewById(R.id.btn_add_user).setVisibility(View.VISIBLE);
					break;

				case LOOKUP_FINISH_FAIL:
					showErrorView(getString(R.string.LN_FRIEND_NO_RESULT));
					break;

				case INVALID_CALLNUMBER:
					showErrorView(getString(R.string.LN_FRIEND_VALID_CALLNUMBER));
					break;
				default:

					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		isMainSubActivity = true;

		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setStatusBarColor(getResources().getColor(R.color.statusbar_color_1));
		setContentView(R.layout.dialog_activity_add_user);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		initComponent();
	}

	private void initComponent() {

		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		findViewById(R.id.layout_dialog_activity_add_user).setOnClickListener(v -> hideKeyboard());

		final EditText search_id = findViewById(R.id.search_id);
		// The keyboard's search action runs the same validation and lookup as the search button.
		search_id.setOnEditorActionListener((v, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				String userID = search_id.getText().toString();

				if (validCheck(userID)) {
					lookupUserInfo(userID);
				} else {
					mHandler.sendEmptyMessage(INVALID_CALLNUMBER);
				}
				hideKeyboard();
			}
			return false;
		});

		search_id.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable edit) {
				if (search_id.getText().toString().length() == 0) {
					mClearTextBtn.setVisibility(View.GONE);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// s.length() - count + after is the field's length after the edit. Typing one
				// letter into an empty field gives 0 - 0 + 1 = 1, so the clear button appears.
				// Deleting the last letter gives 1 - 1 + 0 = 0, and afterTextChanged hides the
				// button.
				if (s.length() - count + after != 0) {
					mClearTextBtn.setVisibility(View.VISIBLE);
				}
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String str = search_id.getText().toString();

				// Forces lowercase. setText re-enters this watcher, but the second pass finds the
				// text already lowercase and stops. The cursor goes just after the inserted text,
				// e.g. typing "A" at position 2 leaves it at 3, pasting "AB" there at 4.
				if (StringUtils.isNotEmpty(str) && !str.equals(str.toLowerCase())) {
					search_id.setText(str.toLowerCase());
					search_id.setSelection(start + count);
				}
			}
		});

		mSearchUserBtn = findViewById(R.id.search_user_btn);
		mSearchUserBtn.setOnClickListener(v -> {
			String userID = search_id.getText().toString();

			if (validCheck(userID)) {
				lookupUserInfo(userID);
			} else {
				mHandler.sendEmptyMessage(INVALID_CALLNUMBER);
			}
			hideKeyboard();
		});

		mClearTextBtn = findViewById(R.id.clear_text);
		mClearTextBtn.setOnClickListener(v -> {
			search_id.setText("");
		});

		mSearchResultView = findViewById(R.id.search_result_view);
		mFriendNameView = findViewById(R.id.friend_name_view);
		mImageView = findViewById(R.id.friend_img_view);

		findViewById(R.id.btn_add_user).setOnClickListener(v -> {
			if (mUserInfo != null) {
				checkRelationAndAddFriend(mUserInfo.getUserCallNumber(), false, null);
				// The result code 2011 is set right after checkRelationAndAddFriend is called and
				// just before the dialog closes.
				setResult(2011);
				finish();
			}
		});

		findViewById(R.id.chat_title_back).setOnClickListener(v -> finish());

		final TextView myIDView = findViewById(R.id.my_id_view);
		myIDView.setText(ArgoConstants.MY_CALL_NUMBER);
	}

	/**
	 * Accepts only ASCII letters and digits, at least one: "" and "ab_1" fail.
	 */
	private boolean validCheck(String userID) {
		Pattern p = Pattern.compile("^[a-zA-Z0-9]+$");
		Matcher m = p.matcher(userID);

		return m.matches();
	}

	private void lookupUserInfo(String userID) {
		ApiHelper.getInstance().lookupUserInfo(userID, new CallbackHandler(this) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

				try {
					// new String(responseBody) decodes with the platform default charset.
					String response = new String(responseBody);
					CustomLog.d("ARGO", "CALL : " + response);
					// Any exception from here on, such as a parse failure or a missing user
					// status, ends in LOOKUP_FINISH_FAIL through the catch below.
					mUserInfo = Utils.parseJsonData(response, UserInfo.class);
					if (mUserInfo.getUserStatus().equals(ArgoConstants.USER_STATUS_SUSPEND)) {
						mHandler.sendEmptyMessage(SUSPEND_USER);
						return;
					} else if (mUserInfo.getUserStatus().equals(ArgoConstants.USER_STATUS_LEAVE)) {
						mHandler.sendEmptyMessage(LEAVE_USER);
						return;
					} else if (mUserInfo.getUserStatus().equals("CUTOUT")) {
						mHandler.sendEmptyMessage(ALREADY_FRIEND);
						return;
					}

					// The user is written to the local database before its relation is read from
					// it.
					DBHelper.getInstance().checkInsertUser(mUserInfo);
					int relation = DBHelper.getInstance().getFriendRelation(mUserInfo.getUserCallNumber());

					// Only a user with no stored relation, or with IGNORE or RECV, can be added;
					// any other stored relation shows the already-friend message.
					if (relation == DBHelper.NO_DATA ||
						  relation == ArgoConstants.FriendRequestSubType.IGNORE.ordinal() ||
						  relation == ArgoConstants.FriendRequestSubType.RECV.ordinal()) {
						mHandler.sendEmptyMessage(LOOKUP_FINISH_SUCCESS);
					} else {
						mHandler.sendEmptyMessage(ALREADY_FRIEND);
					}
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(LOOKUP_FINISH_FAIL);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				// An HTTP failure shows the no-result message, the same as a parse error.
				Message message = new Message();
				message.what = LOOKUP_FINISH_FAIL;
				mHandler.sendMessage(message);
			}
		});
	}

	private void userProfileImgDownload(final String userCallNumber) {

		ApiHelper.getInstance().userProfileImgDownload(userCallNumber, new CallbackHandler(this) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// A null body leaves the current picture unchanged.
				if (responseBody != null) {
					mImageByte = responseBody;
					if (mImageByte != null) {
						// The image is saved in the local database under the call number before
						// the view is updated.
						DBHelper.getInstance().insertProfileImg(userCallNumber, mImageByte);
					}
					Message message = new Message();
					message.what = CHANGE_PROFILE;
					mHandler.sendMessage(message);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);

				// Falls back to the default picture for the looked-up user's gender code.
				mImageView.setImageResource(GlobalApplication.getDefaultProfileResId(mUserInfo.getGenderCode()));
			}
		});
	}

	private void showErrorView(String message) {
		try {
			if (!isFinishing()) {
				// The error state puts img_photo in place of the picture and swaps the name for
				// the message. It hides the add button with INVISIBLE, so the layout keeps its
				// space.
				Glide.with(this).load(R.drawable.img_photo).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(mImageView);
				mSearchResultView.setVisibility(View.VISIBLE);
				mFriendNameView.setVisibility(View.GONE);
				mSearchResultView.setText(message);
				findViewById(R.id.btn_add_user).setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void hideKeyboard() {
		// Any view attached to this window gives a usable token; the search button is used here.
		imm.hideSoftInputFromWindow(mSearchUserBtn.getWindowToken(), 0);
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops queued messages so no UI update runs after the activity is gone.
		mHandler.removeCallbacksAndMessages(null);
	}

}
