/*
 * Shows a two-row list offering the camera or the photo album and reports the pick to the listener
 * as SHOT_PHOTO or CHOOSE_PHOTO. The layout is set in the constructor, but the list, its adapter
 * and the tap handling are built in onCreate, so the rows exist only once the dialog is created. A
 * tap closes the dialog before the listener hears the choice.
 */
package com.zendaza.argo.Dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zendaza.argo.Base.BaseDialog;
import com.zendaza.argo.R;

public class PhotoDialog extends BaseDialog {

    private final PhotoDialogInterface mListener;
    private final Context mContext;
    private ArrayAdapter<String> mAdapter;

    /**
     * Type codes passed to onConfirm: CHOOSE_PHOTO for the album row, SHOT_PHOTO for the camera
     * row.
     */
    public static final int CHOOSE_PHOTO = 0;
    public static final int SHOT_PHOTO = 1;

    public interface PhotoDialogInterface {
        void onConfirm(int type);
    }

    public PhotoDialog(Context context, PhotoDialogInterface listener) {
        super(context);

        setContentView(R.layout.dialog_custom_list_base);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        mContext = context;
        mListener = listener;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initComponent();
    }

    private void initComponent() {

        setTitleText(mContext.getString(R.string.LN_FRIEND_MY_FRIEND));

        // A choice is made by tapping a row, so the shared layout's confirm and cancel buttons are
        // hidden.
        findViewById(R.id.dialog_confirm).setVisibility(View.GONE);
        findViewById(R.id.dialog_cancel).setVisibility(View.GONE);

        mAdapter = new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1);
        mAdapter.add(mContext.getString(R.string.LN_FRIEND_CAMERA));
        mAdapter.add(mContext.getString(R.string.LN_FRIEND_PHOTO_ALBUM));

        ListView listView = findViewById(R.id.item_container);

        listView.setOnItemClickListener((parent, view, position, id) -> {

            String cameraString = mContext.getString(R.string.LN_FRIEND_CAMERA);
            String myAlbumString = mContext.getString(R.string.LN_FRIEND_PHOTO_ALBUM);

            // Rows are matched by their label text, not by position; a row whose text equals
            // neither label does nothing and leaves the dialog open.
            if(mAdapter.getItem(position).equals(cameraString)) {
                dismiss(SHOT_PHOTO);
            } else if(mAdapter.getItem(position).equals(myAlbumString)) {
                dismiss(CHOOSE_PHOTO);
            }

        });

        listView.setAdapter(mAdapter);

    }

    /**
     * Dismisses first and then notifies; the listener is called without a null check, so one must
     * be supplied.
     */
    private void dismiss(int type) {
        dismiss();
        mListener.onConfirm(type);
    }

    private void setTitleText(String title) {
        ((TextView)findViewById(R.id.dialog_title)).setText(title);
    }

}
