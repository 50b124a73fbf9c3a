// Stand-in for Capacitor's BridgeWebViewClient (com.getcapacitor): a URL that the app does not
// keep is handed to another app through the bridge's activity.
package com.getcapacitor;

import android.content.Intent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {

  private final Bridge bridge;

  public BridgeWebViewClient(Bridge bridge) {
    this.bridge = bridge;
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    bridge.activity.startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
    return true;
  }
}
