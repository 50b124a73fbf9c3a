// Stand-in for Capacitor's Bridge (com.getcapacitor): holds the activity's WebView, made its
// content, and loads the start page that server.url in assets/capacitor.config.json names.
package com.getcapacitor;

import android.app.Activity;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class Bridge {

  final Activity activity;
  private final WebView webView;

  Bridge(Activity activity) {
    this.activity = activity;
    webView = new WebView(activity);
    activity.setContentView(webView);
    webView.loadUrl(startUrl());
  }

  public WebView getWebView() {
    return webView;
  }

  private String startUrl() {
    try (InputStream in = activity.getAssets().open("capacitor.config.json")) {
      String config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      return new JSONObject(config).getJSONObject("server").getString("url");
    } catch (IOException | JSONException e) {
      throw new IllegalStateException("capacitor.config.json names no server.url", e);
    }
  }
}
