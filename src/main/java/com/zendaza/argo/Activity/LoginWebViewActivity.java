/*
 * Screen that does what WebViewActivity does but sets isMainSubActivity to false before the base
 * setup runs.
 */
package com.zendaza.argo.Activity;

import android.os.Bundle;

public class LoginWebViewActivity extends WebViewActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    isMainSubActivity = false;

    super.onCreate(savedInstanceState);
  }
}
