/*
 * Hosts the Capacitor web app and steers which page its WebView shows. On creation it posts
 * WebView hardening and pull-to-refresh setup at several delays, because the bridge's WebView may
 * not exist yet; each step returns early until it does, and guards keep repeat calls from redoing
 * one-time work. Each start or new intent is routed one of three ways: a push tap carrying a `url`
 * path extra, a launcher start that may push the login page, or a deep link rewritten onto SITE.
 * Every navigation goes through forceUrl, which posts loadUrl to the WebView. Pull-to-refresh
 * wraps the WebView in a SwipeRefreshLayout and stays off until the page calls
 * SfPtr.setBlocked(false).
 */
package com.syrono.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

public class MainActivity extends BridgeActivity {

  /** Primary host. */
  private static final String SITE = "https://brightpath.example";
  /** Login entry page. */
  private static final String LOGIN = "https://brightpath.example/login";
  /**
   * Alternate host; deep links to it are rewritten onto SITE and its pages stay in the app.
   */
  private static final String WWW = "https://www.brightpath.example";
  /** Legacy host; deep links to it are rewritten onto SITE. */
  private static final String LEGACY = "https://legacy-portal.example";

  private SwipeRefreshLayout swipeRefresh;
  /**
   * Set once the launcher check has run or a push route starts; forceLoginIfStillLanding returns
   * at once while it is true.
   */
  private boolean loginForced = false;
  /**
   * Set by maybeOpenDeepLink as soon as the WebView exists, even when the intent carries no usable
   * link, so the 1600 ms retry is skipped.
   */
  private boolean deepLinkOpened = false;
  /**
   * Written from the JavaScript bridge thread and read on the UI thread, hence volatile.
   */
  private volatile boolean ptrBlocked = true; // safe default: no PTR until page opts in
  /**
   * Guards the one-time WebViewClient install; the settings and user agent above that check are
   * reapplied on all three hardenWebView calls.
   */
  private boolean webViewHardened = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Let Capacitor finish creating the WebView before hardening UA/JS.
    getWindow().getDecorView().post(this::hardenWebView);
    // Later retries cover slow WebView creation; reapplying the user agent is harmless because the
    // replacements find nothing the second time and Chrome is only appended when absent.
    getWindow().getDecorView().postDelayed(this::hardenWebView, 200);
    getWindow().getDecorView().postDelayed(this::hardenWebView, 900);
    getWindow().getDecorView().post(this::enablePullToRefresh);
    // After a successful first call the WebView's parent is already a SwipeRefreshLayout, so this
    // second call does nothing.
    getWindow().getDecorView().postDelayed(this::enablePullToRefresh, 350);
    createNotificationChannels();

    // Push taps, launcher starts and deep links.
    if (pushPath(getIntent()) != null) {
      // Setting this also stops any later launcher intent in this activity from pushing the login
      // page.
      loginForced = true; // suppress launcher safeguard during push routing
      getWindow().getDecorView().postDelayed(() -> openPush(getIntent()), 600);
    } else if (isLauncherIntent(getIntent())) {
      getWindow().getDecorView().postDelayed(this::forceLoginIfStillLanding, 400);
    } else {
      scheduleDeepLink(getIntent(), 400);
      // Captured now so the retry acts on this intent even if onNewIntent later replaces the
      // activity's intent.
      Intent link = getIntent();
      // Retry only if the WebView wasn't ready at 400 ms, so a loaded link isn't loaded again.
      getWindow().getDecorView().postDelayed(() -> { if (!deepLinkOpened) maybeOpenDeepLink(link); }, 1600);
    }
  }

  // ── Intent / routing ──
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // A pending push route from onCreate calls getIntent when it runs, so it reads this newer
    // intent.
    setIntent(intent);
    if (pushPath(intent) != null) {
      openPush(intent);
    } else if (isLauncherIntent(intent)) {
      forceLoginIfStillLanding();
    } else {
      // Unlike onCreate there is no 1600 ms retry here; if the WebView is still missing after 80
      // ms, the link is dropped.
      scheduleDeepLink(intent, 80);
    }
  }

  private boolean isLauncherIntent(Intent intent) {
    // A missing intent counts as a launcher start.
    if (intent == null) return true;
    String action = intent.getAction();
    boolean isMain = Intent.ACTION_MAIN.equals(action);
    boolean isLauncher = intent.hasCategory(Intent.CATEGORY_LAUNCHER);
    Uri data = intent.getData();
    // Examples: ACTION_MAIN with the LAUNCHER category is a launcher start; ACTION_MAIN with no
    // category and no data also counts; ACTION_VIEW with a URI does not.
    return (isMain && isLauncher) || (isMain && data == null && intent.getDataString() == null);
  }

  // ── Notification channels ──
  private void createNotificationChannels() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = getSystemService(NotificationManager.class);
    if (nm == null) return;
    // Each row is id, visible name, description and an importance tag; any tag other than "high"
    // gets default importance.
    String[][] chans = {
      { "sf_messages", "Messages", "New chat messages and message requests.", "high" },
      { "sf_calls", "Calls", "Incoming and missed audio and video calls.", "high" },
      { "sf_applications", "Applications and jobs", "Approvals, sent applications, matches and reminders.", "high" },
      { "sf_network", "Network", "Connection requests and comments on your posts.", "default" },
      { "sf_account", "Account", "Billing, certificates and notices from Brightpath.", "default" },
    };
    for (String[] c : chans) {
      NotificationChannel ch = new NotificationChannel(
          c[0], c[1],
          "high".equals(c[3]) ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT
      );
      ch.setDescription(c[2]);
      ch.enableVibration(true);
      ch.setShowBadge(true);
      ch.setLightColor(0xFFFF7A00);
      // Android keeps the user's existing settings for a channel id that already exists, so
      // recreating these on each activity creation does not reset them.
      nm.createNotificationChannel(ch);
    }
  }

  /** Pull a same-origin path from the `url` extra, or null. */
  private String pushPath(Intent intent) {
    if (intent == null || intent.getExtras() == null) return null;
    String u = intent.getStringExtra("url");
    if (u == null || !u.startsWith("/") || u.startsWith("//")) return null;
    return u;
  }

  private void openPush(Intent intent) {
    String path = pushPath(intent);
    if (path != null) forceUrl(SITE + path);
  }

  // ── Deep-linked URLs ──
  private void scheduleDeepLink(Intent intent, long delayMs) {
    getWindow().getDecorView().postDelayed(() -> {
      maybeOpenDeepLink(intent);
    }, delayMs);
  }

  // ── Hardened WebView settings + nav filter + refresh hooks ──
  private void hardenWebView() {
    if (getBridge() == null || getBridge().getWebView() == null) return;
    WebView wv = getBridge().getWebView();
    WebSettings s = wv.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setSupportMultipleWindows(false); // never spawn child windows
    String ua = s.getUserAgentString();
    if (ua != null) {
      // Strip the WebView markers so the user agent reads as a regular Chrome browser.
      String chromeUa = ua
          .replace("; wv", "")
          .replace(" Version/4.0", "")
          .replace("; WebView", "");
      // Fallback for a user agent with no Chrome token: a fixed Chrome product string is appended.
      if (!chromeUa.contains("Chrome/")) {
        chromeUa = chromeUa + " Chrome/120.0.0.0 Mobile Safari/537.36";
      }
      s.setUserAgentString(chromeUa);
    }

    // Everything above runs on every call; the client below is installed only once.
    if (webViewHardened) return;
    webViewHardened = true;

    // Keep allowed origins inside the app; leave the rest to the bridge client.
    wv.setWebViewClient(new BridgeWebViewClient(getBridge()) {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (request == null || request.getUrl() == null) return false;
        String url = request.getUrl().toString();
        // Scheme checks use the lower-cased copy, so "Intent:" or "MARKET:" match too.
        String lower = url.toLowerCase();

        // ── app / market intent links ──
        if (lower.startsWith("intent:") ||
            lower.startsWith("market:") ||
            lower.startsWith("android-app:")) return true; // swallowed, not loaded

        // Returning false lets the WebView load allowed URLs itself; any other URL is handed to
        // the Capacitor client.
        if (shouldStayInApp(url)) return false;
        return super.shouldOverrideUrlLoading(view, request);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Clears a spinner started by pull-to-refresh once any page finishes.
        if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
        // Re-sync the page-scrollability hint after each load.
        view.evaluateJavascript(
            "(function(){try{if(window.__sfPtrGate){document.dispatchEvent(new Event('scroll'));}}catch(e){}})();",
            null);
      }

      // ── friendly offline fallback ──
      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request != null && request.isForMainFrame()) {
          // Replaces only a failed main page with inline HTML on SITE's origin; subresource
          // failures such as images or scripts go to the bridge client instead.
          view.loadDataWithBaseURL(SITE + "/", offlineHtml(), "text/html", "UTF-8", null);
          if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
        } else {
          super.onReceivedError(view, request, error);
        }
      }
    });
  }

  // ── Pull-to-refresh (gated by the page via JS bridge) ──
  private void enablePullToRefresh() {
    if (getBridge() == null || getBridge().getWebView() == null) return;
    WebView wv = getBridge().getWebView();
    ViewGroup parent = (ViewGroup) wv.getParent();
    // Returns when already wrapped, so repeat calls are no-ops.
    if (parent == null || parent instanceof SwipeRefreshLayout) return;

    // The old index lets the wrapper take the WebView's slot and keep sibling order.
    int index = parent.indexOfChild(wv);
    parent.removeView(wv);

    swipeRefresh = new SwipeRefreshLayout(this);
    swipeRefresh.setLayoutParams(new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
    ));
    swipeRefresh.setColorSchemeColors(0xFF052C59, 0xFFF18A00, 0xFF0A3D73);

    swipeRefresh.addView(wv, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
    ));
    parent.addView(swipeRefresh, index);

    // JS → native: lets the page block pull-to-refresh.
    wv.addJavascriptInterface(new PtrBridge(), "SfPtr");

    // Returning true means the child can still scroll up, which keeps the swipe from starting; the
    // page's block flag is checked before the scroll offset and canScrollVertically.
    swipeRefresh.setOnChildScrollUpCallback((parentLayout, child) -> {
      if (ptrBlocked) return true;        // page blocked it
      if (wv.getScrollY() > 0) return true; // page scrolled
      try {
        if (wv.canScrollVertically(-1)) return true;
      } catch (Exception ignored) { }
      return false; // page at top → allow pull
    });

    swipeRefresh.setOnRefreshListener(() -> {
      // Covers a block that arrives after the gesture has already begun.
      if (ptrBlocked) { swipeRefresh.setRefreshing(false); return; }
      // The spinner is normally cleared by onPageFinished; the 2500 ms timer below clears it if
      // that never comes.
      wv.reload();
      // Hide spinner if the load stalls.
      swipeRefresh.postDelayed(() -> { if (swipeRefresh != null) swipeRefresh.setRefreshing(false); }, 2500);
    });
  }

  /**
   * JS interface through which the page blocks or allows pull-to-refresh.
   * Blocking also stops a spinner that is already showing.
   */
  private class PtrBridge {
    @JavascriptInterface
    public void setBlocked(boolean blocked) {
      // JavaScript interface methods run on a WebView background thread, so the spinner change is
      // posted to the UI thread.
      ptrBlocked = blocked;
      if (blocked && swipeRefresh != null && swipeRefresh.isRefreshing()) {
        swipeRefresh.post(() -> {
          if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
        });
      }
    }
  }

  private boolean shouldStayInApp(String url) {
    if (url == null) return false;
    String lu = url.toLowerCase();
    if (hasOrigin(lu, SITE) || hasOrigin(lu, WWW)
        || hasOrigin(lu, LEGACY)
        || hasOrigin(lu, "https://accounts.google.com")
        || hasOrigin(lu, "https://accounts.youtube.com")
        || hasOrigin(lu, "https://myaccount.google.com")
        || hasOrigin(lu, "https://jobs.partnerjobs.example")
        || hasOrigin(lu, "https://partnerjobs.example")
        || hasOrigin(lu, "https://www.partnerjobs.example")) return true;
    Uri uri = Uri.parse(lu);
    String scheme = uri.getScheme();
    String host = uri.getHost();
    if (host == null || !("https".equals(scheme) || "http".equals(scheme))) return false;
    return host.endsWith(".google.com") || host.endsWith(".googleusercontent.com");
  }

  /** True if the lower-cased URL belongs exactly to the given scheme://host origin. */
  private static boolean hasOrigin(String lu, String origin) {
    if (!lu.startsWith(origin)) return false;
    if (lu.length() == origin.length()) return true;
    char c = lu.charAt(origin.length());
    return c == '/' || c == '?' || c == '#';
  }

  /** Opens a same-site deep link on SITE; a bare root goes to the login page. */
  private void maybeOpenDeepLink(Intent intent) {
    if (intent == null || getBridge() == null || getBridge().getWebView() == null) return;
    // Set before the data checks, so a link-less intent still cancels the later retry.
    deepLinkOpened = true;
    Uri data = intent.getData();
    if (data == null) return;

    String url = data.toString();
    if (url == null || url.isEmpty()) return;
    String lu = url.toLowerCase();
    if (hasOrigin(lu, LEGACY)) url = SITE + url.substring(LEGACY.length());
    else if (hasOrigin(lu, WWW)) url = SITE + url.substring(WWW.length());
    else if (!hasOrigin(lu, SITE)) return;

    String path = data.getPath();
    if (path == null) path = "/";
    if (path.equals("/") || path.isEmpty()) {
      forceUrl(LOGIN);
      return;
    }

    forceUrl(url);
  }

  /**
   * On a launcher start, push `/login` unless the current page is an OAuth step,
   * an app screen or already the login/register page. Runs only once.
   */
  private void forceLoginIfStillLanding() {
    if (loginForced) return;
    if (getBridge() == null || getBridge().getWebView() == null) {
      // Polls every 250 ms until the WebView exists, with no retry limit.
      getWindow().getDecorView().postDelayed(this::forceLoginIfStillLanding, 250);
      return;
    }
    String current = "";
    try { current = getBridge().getWebView().getUrl(); } catch (Exception ignored) { }
    if (current == null) current = "";
    String lu = current.toLowerCase();

    // Do not fight OAuth redirects or known signed-in screens.
    if (lu.contains("accounts.google.") || lu.contains("/auth/google")) { loginForced = true; return; }
    // Each of these checks marks the launcher check done without loading anything.
    if (lu.contains("jobs.partnerjobs.example")) { loginForced = true; return; }
    if (lu.contains("/gmail/callback")) { loginForced = true; return; }
    if (lu.contains("/dashboard") || lu.contains("/onboarding")) { loginForced = true; return; }
    // Already on login or register: leave it.
    if (lu.startsWith(LOGIN) || lu.contains("/login") || lu.contains("/register")) {
      loginForced = true;
      return;
    }

    // Set before loading, so login is forced at most once per activity.
    loginForced = true;
    forceUrl(LOGIN);
  }

  private void forceUrl(String target) {
    if (getBridge() == null || getBridge().getWebView() == null) return;
    // The load is posted to the WebView's thread and any exception from it is swallowed.
    getBridge().getWebView().post(() -> {
      try { getBridge().getWebView().loadUrl(target); } catch (Exception ignored) { }
    });
  }

  /** Lightweight offline page. */
  private String offlineHtml() {
    // The retry button goes to LOGIN rather than the failed URL, and the remote icon hides itself
    // when it cannot load.
    return "<!DOCTYPE html><html><head><meta charset='utf-8'/>"
        + "<meta name='viewport' content='width=device-width,initial-scale=1,viewport-fit=cover'/>"
        + "<title>You're offline</title>"
        + "<style>"
        + "html,body{margin:0;height:100%;font-family:'Noto Sans',system-ui,sans-serif;background:#FFFFFF;color:#052C59;display:flex;align-items:center;justify-content:center;}"
        + ".card{max-width:22rem;margin:1.25rem;padding:1.75rem;text-align:center;}"
        + "img{width:88px;height:88px;border-radius:20px;margin:0 auto 1rem;display:block;}"
        + "h1{font-size:1.35rem;margin:0 0 .5rem;}"
        + "p{margin:0 0 1.25rem;color:#5B6472;line-height:1.5;font-size:.95rem;}"
        + "button{appearance:none;border:0;border-radius:.75rem;background:#F18A00;color:#052C59;font-weight:700;padding:.85rem 1.4rem;font-size:.95rem;}"
        + "</style></head><body><div class='card'>"
        + "<img alt='Brightpath' src='" + SITE + "/brand/icon-512.png' onerror=\"this.style.display='none'\"/>"
        + "<h1>You're offline</h1>"
        + "<p>Brightpath needs an internet connection. Check your network, then try again.</p>"
        + "<button onclick=\"location.href='" + LOGIN + "'\">Try again</button>"
        + "</div></body></html>";
  }
}
