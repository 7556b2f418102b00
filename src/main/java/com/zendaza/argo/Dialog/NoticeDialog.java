/*
 * Displays an HTML notice in a WebView inside a fixed-size, non-cancelable dialog. setHtmlData
 * must come before show, because onCreate loads the stored HTML. The close button is the only way
 * out, and dismissing with the option checked stores the next day's date under the ignore-notice
 * preference.
 */
package com.zendaza.argo.Dialog;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.webkit.WebView;
import android.widget.CheckedTextView;

import com.zendaza.argo.Base.BaseDialog;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class NoticeDialog extends BaseDialog {

    private final String TAG = "NoticeDialog";

    private String htmlData;
    private CheckedTextView checkedTextView;

    public NoticeDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_notice);

        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels - getPx(20); // 좌우 마진 10
        // The height is 70 percent of the screen height, truncated to an int: a 2340-pixel screen
        // gives 1638.
        int height = (int) (displayMetrics.heightPixels * 0.7);
        getWindow().setLayout(width, height);

        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initComponent();
    }

    private void initComponent() {
        checkedTextView = findViewById(R.id.notice_visible_option);

        checkedTextView.setOnClickListener(v -> {
            checkedTextView.setChecked(!checkedTextView.isChecked());
        });

        WebView webView = findViewById(R.id.notice_view);
        // Appends " ARGO_ANDROID" to the default user agent, so pages loaded in this view can tell
        // they run inside the app.
        String customUserAgentString = webView.getSettings().getUserAgentString() + " ARGO_ANDROID";
        webView.getSettings().setUserAgentString(customUserAgentString);

        webView.loadDataWithBaseURL("", htmlData, "text/html", "utf-8", "");

        findViewById(R.id.notice_close).setOnClickListener(v -> {
            dismiss();
        });
    }

    public void setHtmlData(String htmlData) {
        this.htmlData = htmlData;
    }

    /**
     * The stored date is one calendar day after the dismissal, in yyyy-MM-dd form; Calendar rolls
     * the month and year over, so the 31st of a month gives the 1st of the next. Leaving the
     * option unchecked writes nothing.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if(checkedTextView.isChecked()) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_MONTH,1);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String ignoreDate = dateFormat.format(calendar.getTime());
            Utils.putSharedPrefString(getContext().getString(R.string.pref_ignore_notice_date), ignoreDate);
        }
    }
}
