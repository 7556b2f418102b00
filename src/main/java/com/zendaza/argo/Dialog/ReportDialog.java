/*
 * Shows a report menu for a call number and passes the chosen reason to the listener. The
 * constructor calls create(), so onCreate builds the views before the dialog is shown, and
 * setReportBitmap and ready can be called right away. Until ready() runs, the menu is hidden
 * behind a progress view; ready then reveals the reasons that fit the report type and, for
 * matching with a bitmap, a blurred background. The reason sent depends on the report type, not on
 * which row was tapped.
 */
package com.zendaza.argo.Dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendaza.argo.Base.BaseDialog;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.Utils;

public class ReportDialog extends BaseDialog {

    /**
     * Chooses which reasons ready shows and which reason report sends.
     */
    public enum ReportType {
        matching,
        history,
        recommendVideo;
    }

    public static final String REPORT_IMPROPER_PHOTO = "IMPROPER_PHOTO";
    public static final String REPORT_IMPROPER_VIDEO = "IMPROPER_VIDEO";
    public static final String REPORT_VERBAL_ABUSE = "VERBAL_ABUSE";

    public interface ReportDialogListener {
        void onReport(String reportedCallNumber, String reason);
    }

    /**
     * False until ready is called; initComponent uses it to choose between the menu and the
     * progress view.
     */
    private boolean isReady;
    private String reportCallNumber;
    private Bitmap reportBitmap;
    private final ReportType reportType;
    private final ReportDialogListener listener;

    public ReportDialog(Context context, String reportCallNumber, final ReportType reportType, final ReportDialogListener listener) {
        super(context);

        this.listener = listener;
        this.reportType = reportType;
        this.reportCallNumber = reportCallNumber;
        this.isReady = false;

        setCancelable(true);
        setCanceledOnTouchOutside(true);

        // Forces onCreate now, so the layout exists for the later findViewById calls in ready.
        create();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_report);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        initComponent();
    }

    private void initComponent() {

        // Every optional reason starts hidden; ready turns on the ones for this type.
        findViewById(R.id.report_background).setVisibility(View.GONE);
        findViewById(R.id.report_reason_profile).setVisibility(View.GONE);
        findViewById(R.id.report_reason_video).setVisibility(View.GONE);
        findViewById(R.id.report_reason_fake_gender).setVisibility(View.GONE);

        findViewById(R.id.report_reason_profile).setOnClickListener(view -> report(REPORT_IMPROPER_PHOTO));

        findViewById(R.id.report_reason_chat).setOnClickListener(view -> report(REPORT_VERBAL_ABUSE));

        findViewById(R.id.report_reason_video).setOnClickListener(view -> report(REPORT_IMPROPER_VIDEO));

        // The fake gender row sends the same reason code as the video row.
        findViewById(R.id.report_reason_fake_gender).setOnClickListener(view -> report(REPORT_IMPROPER_VIDEO));

        // cancel() notifies any cancel listener and then dismisses, without calling onReport.
        findViewById(R.id.dialog_report_cancel).setOnClickListener(view -> cancel());

        if (reportType.equals(ReportType.history)) {
            ((TextView) findViewById(R.id.report_title)).setText(getContext().getString(R.string.LN_MATCH_REPORT));
            findViewById(R.id.report_reason_video).setVisibility(View.GONE);
        }

        if (isReady) {
            findViewById(R.id.report_menu_container).setVisibility(View.VISIBLE);
            findViewById(R.id.report_progress).setVisibility(View.GONE);
        } else {
            findViewById(R.id.report_menu_container).setVisibility(View.GONE);
            findViewById(R.id.report_progress).setVisibility(View.VISIBLE);
        }


    }

    public String getReportCallNumber() {
        return reportCallNumber;
    }

    /**
     * A null bitmap is ignored and keeps any earlier one; the stored image is the blurred result
     * of Utils.getBlurBitmap.
     */
    public void setReportBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }

        reportBitmap = Utils.getBlurBitmap(getContext(), bitmap);
    }

    public void ready() {
        isReady = true;

        // matching shows the video and fake gender rows, plus the blurred background when one is
        // set; recommendVideo shows the video row; history shows the profile row.
        switch (reportType) {
            case matching:
                if (reportBitmap == null) {
                    findViewById(R.id.report_background).setVisibility(View.GONE);
                } else {
                    // A black window background sits behind the blurred image while it is shown.
                    getWindow().setBackgroundDrawableResource(android.R.color.black);
                    findViewById(R.id.report_background).setVisibility(View.VISIBLE);

                    ((ImageView) findViewById(R.id.report_background_image)).setImageBitmap(reportBitmap);
                    // Clips the image to its view's outline, such as a rounded background.
                    findViewById(R.id.report_background_image).setClipToOutline(true);
                }
                findViewById(R.id.report_reason_video).setVisibility(View.VISIBLE);
                findViewById(R.id.report_reason_fake_gender).setVisibility(View.VISIBLE);
                break;
            case recommendVideo:
                findViewById(R.id.report_reason_video).setVisibility(View.VISIBLE);
                break;
            case history:
                findViewById(R.id.report_reason_profile).setVisibility(View.VISIBLE);
                break;
        }
        findViewById(R.id.report_menu_container).setVisibility(View.VISIBLE);
        findViewById(R.id.report_progress).setVisibility(View.GONE);
    }

    /**
     * The reason passed in is replaced by the type: matching and recommendVideo send
     * IMPROPER_VIDEO and history sends IMPROPER_PHOTO, so tapping the chat row in a matching
     * report still sends IMPROPER_VIDEO. The dialog stays open, so closing it is left to the
     * listener or the user.
     */
    private void report(String reason) {
        if (listener != null) {
            switch (reportType) {
                case matching:
                case recommendVideo:
                    reason = REPORT_IMPROPER_VIDEO;
                    break;
                case history:
                    reason = REPORT_IMPROPER_PHOTO;
                    break;
            }

            listener.onReport(reportCallNumber, reason);
        }
    }

}
