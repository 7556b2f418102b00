/*
 * Shows the page named by the url intent extra in a WebView. The plain WebViewClient makes links
 * load inside the view rather than in an external browser.
 */
package com.zendaza.argo.Activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.R;

/**
 * 웹뷰를 통해 입력 받은 URL페이지를 보여주는 엑티비티
 */
public class WebViewActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    setStatusBarColor(getResources().getColor(R.color.statusbar_color_2));

    setContentView(R.layout.activity_webview);

    if (getIntent() == null) {
      finish();
    }

    final String url = getIntent().getStringExtra("url");
    final WebView webView = findViewById(R.id.webview);
    webView.setWebViewClient(new WebViewClient());
    webView.loadUrl(url);

    webView.setVisibility(View.VISIBLE);

  }

  /**
   * Back finishes the activity directly instead of stepping back through the WebView's page
   * history.
   */
  @Override
  public void onBackPressed() {
    finish();
  }

}
