/*
 * Robolectric tests that start MainActivity from launcher, push-extra and ACTION_VIEW intents,
 * then check what its WebView loads, how it is set up and what its client does. Each test calls
 * start, which sets up the activity and keeps its controller in a field so that later newIntent
 * calls reach that same activity. idle advances the main looper clock by a set number of
 * milliseconds so posted and delayed work runs. The WebView comes from the activity's bridge, and
 * its client, JavaScript interface and parent SwipeRefreshLayout are reached through shadows and
 * reflection.
 */
package com.syrono.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  private static final String SITE = "https://brightpath.example";
  private static final String LOGIN = SITE + "/login";

  /**
   * Set by start and read by tests that send later intents; a test that calls start twice replaces
   * it, so newIntent reaches the newest activity.
   */
  private ActivityController<MainActivity> controller;

  // ── the jobs ──

  @Test
  public void launcherStartLoadsStartPageThenLogin() {
    // The start page shows first, and the timed switch to LOGIN has not run yet.
    WebView wv = webView(start(launcher()));
    assertEquals(SITE, wv.getUrl());
    // Advancing 450 ms lets the delayed launcher step move a still-open start page to LOGIN.
    idle(450);
    assertEquals(LOGIN, wv.getUrl());
  }

  @Test
  public void everyStartCreatesTheFiveChannels() {
    NotificationManager nm = start(launcher()).getSystemService(NotificationManager.class);
    String[][] expected = {
      { "sf_messages", "Messages", "4" }, { "sf_calls", "Calls", "4" },
      { "sf_applications", "Applications and jobs", "4" },
      { "sf_network", "Network", "3" }, { "sf_account", "Account", "3" },
    };
    // The count is checked first, so an extra channel fails the test even when the five listed
    // ones match.
    assertEquals(5, nm.getNotificationChannels().size());
    for (String[] e : expected) {
      NotificationChannel c = nm.getNotificationChannel(e[0]);
      assertEquals(e[1], c.getName());
      // Importance is held as text in the table; 4 and 3 equal NotificationManager.IMPORTANCE_HIGH
      // and IMPORTANCE_DEFAULT.
      assertEquals(Integer.parseInt(e[2]), c.getImportance());
      assertFalse(c.getDescription().isEmpty());
    }
  }

  @Test
  public void pushPathOpensOnTheSiteAtStartAndThroughNewIntent() {
    WebView wv = webView(start(push("/messages/42")));
    idle(2000);
    assertEquals(SITE + "/messages/42", wv.getUrl());
    // A later plain launcher intent must not move the page off the pushed path.
    controller.newIntent(launcher());
    idle(100);
    assertEquals(SITE + "/messages/42", wv.getUrl());
    controller.newIntent(push("/messages/43"));
    // idle(0) runs only work that is already due, so the newer push is expected to load at once.
    idle(0);
    assertEquals(SITE + "/messages/43", wv.getUrl());
  }

  @Test
  public void deepLinkOpensOnTheSiteAtStartAndThroughNewIntent() {
    // The host differs from SITE, yet the path, query and fragment are expected to be carried over
    // onto SITE.
    MainActivity activity = start(link("https://legacy-portal.example/jobs/7?ref=mail#top"));
    idle(450);
    assertEquals(SITE + "/jobs/7?ref=mail#top", webView(activity).getUrl());
    webView(activity).loadUrl(SITE + "/jobs/7/apply"); // the user goes on; no retry undoes it
    idle(1200);
    assertEquals(SITE + "/jobs/7/apply", webView(activity).getUrl());
    controller.newIntent(link("https://www.brightpath.example/jobs/8"));
    idle(100);
    assertEquals(SITE + "/jobs/8", webView(activity).getUrl());

    // resolveActivity must pick MainActivity for a browsable VIEW of this host, which takes an
    // intent filter for that host.
    Intent view = link("https://legacy-portal.example/jobs/7").addCategory(Intent.CATEGORY_BROWSABLE);
    assertEquals(MainActivity.class.getName(),
        activity.getPackageManager().resolveActivity(view, 0).activityInfo.name);
  }

  @Test
  public void webViewIsHardenedAndTheClientInstalledOnce() {
    WebView wv = webView(start(launcher()));
    idle(0);
    // Captured just after start and compared a second later, so a client replaced by delayed work
    // fails assertSame.
    WebViewClient first = shadowOf(wv).getWebViewClient();
    idle(1000);
    WebSettings s = wv.getSettings();
    assertTrue(s.getJavaScriptEnabled());
    assertTrue(s.getDomStorageEnabled());
    assertFalse(s.supportMultipleWindows());
    String ua = s.getUserAgentString();
    // The default WebView user agent carries " Version/4.0"; the app is expected to drop that
    // token and keep the Chrome part.
    assertFalse(ua.contains(" Version/4.0"));
    assertTrue(ua.contains("Chrome/"));
    assertSame(first, shadowOf(wv).getWebViewClient());
  }

  @Test
  public void navigationFilterKeepsAllowedSitesAndHandsOthersOn() {
    MainActivity activity = start(launcher());
    WebView wv = webView(activity);
    WebViewClient client = shadowOf(wv).getWebViewClient();
    assertFalse(client.shouldOverrideUrlLoading(wv, request(SITE + "/jobs", true)));
    assertFalse(client.shouldOverrideUrlLoading(wv, request("https://mail.google.com/x", true)));
    // An intent: URL is consumed (true) but must start no activity.
    assertTrue(client.shouldOverrideUrlLoading(wv, request("intent://scan#Intent;end", true)));
    assertNull(shadowOf(activity).getNextStartedActivity());

    // A host that only ends in an allowed name is not allowed; it is handed on as ACTION_VIEW with
    // the URL as its data.
    assertTrue(client.shouldOverrideUrlLoading(wv, request("https://xgoogle.com/x", true)));
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    assertEquals("https://xgoogle.com/x", started.getDataString());
  }

  @Test
  public void mainFrameErrorShowsTheOfflinePage() {
    WebView wv = webView(start(launcher()));
    SwipeRefreshLayout swipe = (SwipeRefreshLayout) wv.getParent();
    swipe.setRefreshing(true);
    // A main-frame failure with a null error is expected to load offline HTML with SITE + "/" as
    // its base URL and to end the spinner.
    shadowOf(wv).getWebViewClient().onReceivedError(wv, request(SITE + "/jobs", true), null);
    assertEquals(SITE + "/", shadowOf(wv).getLastLoadDataWithBaseURL().baseUrl);
    assertFalse(swipe.isRefreshing());
  }

  @Test
  public void pageFinishedStopsTheSpinnerAndResyncsTheScrollGate() {
    WebView wv = webView(start(launcher()));
    SwipeRefreshLayout swipe = (SwipeRefreshLayout) wv.getParent();
    swipe.setRefreshing(true);
    shadowOf(wv).getWebViewClient().onPageFinished(wv, SITE);
    assertFalse(swipe.isRefreshing());
    assertTrue(shadowOf(wv).getLastEvaluatedJavascript().contains("__sfPtrGate"));
  }

  @Test
  public void pullToRefreshWrapsTheWebViewAndFollowsThePage() throws Exception {
    MainActivity activity = start(launcher());
    WebView wv = webView(activity);
    idle(1000);
    SwipeRefreshLayout swipe = (SwipeRefreshLayout) wv.getParent();
    // Index 0 means the layout took the WebView's place as the content view's child.
    assertEquals(0, ((android.view.ViewGroup) swipe.getParent()).indexOfChild(swipe));
    // Until the page calls setBlocked(false), the layout reports that the child can scroll up,
    // which keeps pull-to-refresh off.
    assertTrue(swipe.canChildScrollUp());
    setBlocked(wv, false);
    assertFalse(swipe.canChildScrollUp());
    // Scrolled 10 px down, the page can scroll up again, so the gesture stays off even when
    // unblocked.
    wv.scrollTo(0, 10);
    assertTrue(swipe.canChildScrollUp());
    refreshListener(swipe).onRefresh();
    assertEquals(1, shadowOf(wv).getReloadInvocations());
  }

  // ── the rules they rest on ──

  @Test
  public void absoluteOrProtocolRelativePushIsIgnored() {
    // Only relative paths are accepted from the url extra; an absolute URL leaves the start page
    // in place.
    WebView wv = webView(start(push("https://evil.example/x")));
    idle(2000);
    assertEquals(SITE, wv.getUrl());
    // A leading // would resolve to another host, so it is refused the same way.
    controller.newIntent(push("//evil.example/x"));
    idle(100);
    assertEquals(SITE, wv.getUrl());
  }

  @Test
  public void deepLinkToAnotherHostIsIgnoredAndABareRootGoesToLogin() {
    WebView wv = webView(start(link("https://example.org/jobs/7")));
    idle(2000);
    assertEquals(SITE, wv.getUrl());
    // A bare root on the old host has no path to carry over and is expected to go to LOGIN.
    controller.newIntent(link("https://legacy-portal.example/"));
    idle(100);
    assertEquals(LOGIN, wv.getUrl());
  }

  @Test
  public void launcherSafeguardSparesSignedInPagesAndFiresOnce() {
    WebView wv = webView(start(launcher()));
    // A page loaded before the 450 ms step keeps that step from sending the user to LOGIN.
    wv.loadUrl(SITE + "/dashboard");
    idle(450);
    assertEquals(SITE + "/dashboard", wv.getUrl());

    // In a fresh activity the step has already fired, so a later launcher intent must not fire it
    // again.
    wv = webView(start(launcher()));
    idle(450);
    wv.loadUrl(SITE + "/jobs");
    controller.newIntent(launcher());
    idle(100);
    assertEquals(SITE + "/jobs", wv.getUrl());
  }

  @Test
  public void subResourceErrorLeavesThePageAlone() {
    WebView wv = webView(start(launcher()));
    shadowOf(wv).getWebViewClient().onReceivedError(wv, request(SITE + "/a.png", false), null);
    assertNull(shadowOf(wv).getLastLoadDataWithBaseURL());
  }

  @Test
  public void blockedPageRefusesTheRefreshAndStopsTheSpinner() throws Exception {
    WebView wv = webView(start(launcher()));
    SwipeRefreshLayout swipe = (SwipeRefreshLayout) wv.getParent();
    // Before any setBlocked call the page counts as blocked, so no reload happens.
    refreshListener(swipe).onRefresh();
    assertEquals(0, shadowOf(wv).getReloadInvocations());
    swipe.setRefreshing(true);
    setBlocked(wv, true);
    // Blocking while refreshing is expected to end the spinner once the posted work runs.
    idle(0);
    assertFalse(swipe.isRefreshing());
  }

  // ── helpers ──

  private MainActivity start(Intent intent) {
    // setup runs the lifecycle through resume, so the bridge and WebView exist on return.
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    idle(0);
    return controller.get();
  }

  /**
   * Posted and delayed main-thread work runs only when this advances the looper clock.
   */
  private static void idle(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  private static WebView webView(MainActivity activity) {
    return activity.getBridge().getWebView();
  }

  private static Intent launcher() {
    return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
  }

  private static Intent push(String url) {
    return new Intent().putExtra("url", url);
  }

  private static Intent link(String url) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
  }

  /** Calls SfPtr.setBlocked the way the WebView's JavaScript bridge does. */
  private static void setBlocked(WebView wv, boolean blocked) throws Exception {
    Object ptr = shadowOf(wv).getJavascriptInterface("SfPtr");
    assertNotNull(ptr);
    Method m = ptr.getClass().getMethod("setBlocked", boolean.class);
    // setAccessible lets the call succeed even when the interface class itself is not public.
    m.setAccessible(true);
    m.invoke(ptr, blocked);
  }

  private static SwipeRefreshLayout.OnRefreshListener refreshListener(SwipeRefreshLayout swipe) {
    // SwipeRefreshLayout has no getter for its listener, so the private field mListener is read by
    // reflection.
    return ReflectionHelpers.getField(swipe, "mListener");
  }

  /**
   * Tests choose only the URL and the main-frame flag; the other members return fixed values.
   */
  private static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }
}
