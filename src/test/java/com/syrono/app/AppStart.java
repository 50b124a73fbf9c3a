package com.syrono.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part of a start: Robolectric creates MainActivity from the intent that
 * -Dstart names, delivers the one that -Dthen names through onNewIntent, and prints what the app
 * did. An intent is "launcher", "push:VALUE" (the url extra) or "link:URI" (ACTION_VIEW).
 * Run it with: mvn -q test -Dtest=AppStart -Dstart=push:/messages/42
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

  @Test
  public void start() {
    ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class, intent(System.getProperty("start", "launcher")));
    controller.setup();
    idle();
    String then = System.getProperty("then");
    if (then != null) {
      controller.newIntent(intent(then));
      idle();
    }
    MainActivity activity = controller.get();
    WebView webView = activity.getBridge().getWebView();
    System.out.println("url: " + webView.getUrl());
    System.out.println("user agent: " + webView.getSettings().getUserAgentString());
    for (NotificationChannel c :
        activity.getSystemService(NotificationManager.class).getNotificationChannels()) {
      System.out.println("channel: " + c.getId() + " (" + c.getName() + ", importance "
          + c.getImportance() + "): " + c.getDescription());
    }
  }

  private static Intent intent(String spec) {
    if (spec.startsWith("push:")) {
      return new Intent().putExtra("url", spec.substring("push:".length()));
    }
    if (spec.startsWith("link:")) {
      return new Intent(Intent.ACTION_VIEW, Uri.parse(spec.substring("link:".length())));
    }
    if (spec.equals("launcher")) {
      return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }
    throw new IllegalArgumentException("not launcher, push:VALUE or link:URI: " + spec);
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
  }
}
