// Stand-in for Capacitor's BridgeActivity (com.getcapacitor), whose Android runtime is not served
// here: an Activity that creates the Bridge, and with it the WebView, when it is created.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

public class BridgeActivity extends Activity {

  private Bridge bridge;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    bridge = new Bridge(this);
  }

  public Bridge getBridge() {
    return bridge;
  }
}
