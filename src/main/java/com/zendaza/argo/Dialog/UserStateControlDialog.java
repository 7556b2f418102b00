/*
 * Presents a friend's name with hide, cutout and back-to-friend-list actions, and forwards the
 * chosen action to the listener given at construction. onCreate sets a click handler on each
 * action, then calls changeLayout, which reads the friend's current state type from DataCash and
 * shows only the actions that fit that state. Cutout asks for confirmation in an AlertDialog
 * first, while the other two actions fire at once. After notifying the listener, each action
 * closes this dialog.
 */
package com.zendaza.argo.Dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseDialog;
import com.zendaza.argo.Others.DataCashKeys;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.DataCash;

public class UserStateControlDialog extends BaseDialog {

    /**
     * Same view as dialog_text_back_to_friendlist. changeLayout changes its label for each state,
     * but a click on it always calls onUserBackToFriendList.
     */
    private Button mBackToFriendBtn;

    public interface UserStateControlListener {
        void onUserHide();
        void onUserCutout();
        void onUserBackToFriendList();
    }

    private final String mFriendName;
    private final UserStateControlListener mListener;

    public UserStateControlDialog(Context context, String name, UserStateControlListener listener) {
        super(context);

        mFriendName = name;
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_user_state_control);

        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        ((TextView)findViewById(R.id.dialog_text_name)).setText(mFriendName);
        mBackToFriendBtn = findViewById(R.id.dialog_text_back_to_friendlist);

        findViewById(R.id.dialog_text_hide).setOnClickListener(v -> {
            mListener.onUserHide();
            dismiss();
        });

        findViewById(R.id.dialog_text_cutout).setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(getContext().getString(R.string.LN_CHAT_EXIT_CUTOUT_MSG));
            // Only the confirm button reaches the listener. Cancel does nothing beyond the
            // AlertDialog closing itself, so this dialog stays open. The unqualified dismiss()
            // here closes the outer dialog, not the confirmation.
            builder.setPositiveButton(getContext().getString(R.string.LN_CONFIRM), (dialog, which) -> {
                mListener.onUserCutout();
                dismiss();
            });
            builder.setNegativeButton(getContext().getString(R.string.LN_CANCEL), (dialog, which) -> {});

            AlertDialog dialog = builder.create();
            dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.show();
        });

        findViewById(R.id.dialog_text_back_to_friendlist).setOnClickListener(v -> {
            mListener.onUserBackToFriendList();
            dismiss();
        });

        changeLayout();
    }

    /**
     * Example: HIDE hides the hide action, shows cutout and back, and labels back as restore.
     * CUTOUT leaves only back, labelled as undoing the cutout. A value that matches no case leaves
     * the views as the layout inflated them.
     */
    private void changeLayout() {
        // The state type comes from DataCash through getAndRemove, so the caller must put it there
        // before the dialog is first shown.
        String userStateCashKey = DataCash.getInstance().getAndRemove(DataCashKeys.CASH_KEY_USER_STATE_TYPE);

        // CASH_KEY_USER_STATE_NORMAL: normal
        // CASH_KEY_USER_STATE_HIDE: hidden
        // CASH_KEY_USER_STATE_CUTOUT: cutted out

        switch (userStateCashKey) {
            case ArgoConstants.CASH_KEY_USER_STATE_NORMAL:
                findViewById(R.id.dialog_text_hide).setVisibility(View.VISIBLE);
                findViewById(R.id.dialog_text_cutout).setVisibility(View.VISIBLE);
                findViewById(R.id.dialog_text_back_to_friendlist).setVisibility(View.GONE);
                break;
            case ArgoConstants.CASH_KEY_USER_STATE_HIDE:
                findViewById(R.id.dialog_text_hide).setVisibility(View.GONE);
                findViewById(R.id.dialog_text_cutout).setVisibility(View.VISIBLE);
                findViewById(R.id.dialog_text_back_to_friendlist).setVisibility(View.VISIBLE);
                mBackToFriendBtn.setText(R.string.LN_FRIEND_MANAGER_RESTORE);
                break;
            case ArgoConstants.CASH_KEY_USER_STATE_CUTOUT:
                findViewById(R.id.dialog_text_hide).setVisibility(View.GONE);
                findViewById(R.id.dialog_text_cutout).setVisibility(View.GONE);
                findViewById(R.id.dialog_text_back_to_friendlist).setVisibility(View.VISIBLE);
                mBackToFriendBtn.setText(R.string.LN_FRIEND_MANAGER_NO_CUTOUT);
                break;
        }
    }
}
