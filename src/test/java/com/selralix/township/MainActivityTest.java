/*
 * Robolectric tests that drive MainActivity's WebView through its WebViewClient and activity
 * lifecycle. Each test starts from a freshly set-up activity. Requests are built as anonymous
 * WebResourceRequest objects and passed straight to shouldInterceptRequest or
 * shouldOverrideUrlLoading, so asset serving, the session-persist endpoint and navigation
 * filtering are checked without a network. Lifecycle tests read the last script the shadow WebView
 * evaluated.
 */
package com.selralix.township;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Insets;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private ActivityController<MainActivity> controller;
  private ViewGroup layout;
  private WebView game;
  private ShadowWebView shadow;
  private WebViewClient client;

  @Before
  public void start() {
    // setup() runs create, start and resume, so the WebView has already loaded its entry URL and
    // reported the resume state before any test runs.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    // The activity's content view is expected to hold a single ViewGroup whose first child is the
    // game WebView; a different view tree makes these casts fail.
    layout = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    game = (WebView) layout.getChildAt(0);
    shadow = shadowOf(game);
    client = shadow.getWebViewClient();
  }

  /**
   * Every fake request claims to be a main-frame, non-redirect request with no user gesture, so
   * only the method, URL and headers vary between cases.
   */
  private static WebResourceRequest request(String method, String url, Map<String, String> headers) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return method; }
      public Map<String, String> getRequestHeaders() { return headers; }
    };
  }

  private WebResourceResponse fetch(String method, String url, Map<String, String> headers) {
    return client.shouldInterceptRequest(game, request(method, url, headers));
  }

  private WebResourceResponse get(String url) {
    return fetch("GET", url, Collections.emptyMap());
  }

  /**
   * True means the client blocked the navigation, false means the WebView may load the URL itself.
   */
  private boolean cancels(String url) {
    return client.shouldOverrideUrlLoading(game, request("GET", url, Collections.emptyMap()));
  }

  @Test
  public void startsOnTheConfiguredEntry() {
    assertEquals("https://localhost/game/index.html", shadow.getLastLoadedUrl());
    assertTrue(game.getSettings().getJavaScriptEnabled());
    assertFalse(game.getSettings().getAllowFileAccess());
    assertTrue(game.getSettings().getUserAgentString().endsWith(" SelralixAndroid/1"));
  }

  @Test
  public void servesGameFilesFromAssets() throws Exception {
    byte[] page = controller.get().getAssets().open("public/index.html").readAllBytes();
    assertEquals(new String(page), new String(get("https://localhost/game/").getData().readAllBytes()));
    assertEquals("text/html", get("https://localhost/game/index.html").getMimeType());
    // A path that climbs out of /game/ or contains a backslash still gets a response, but with no
    // data, so the WebView does not fall back to loading it.
    assertNull(get("https://localhost/game/../capacitor.config.json").getData());
    assertNull(get("https://localhost/game/a\\b").getData());
    // A null response leaves the request to the WebView; this covers other paths, other hosts and
    // non-GET methods on game files.
    assertNull(get("https://localhost/api/state"));
    assertNull(get("https://localhost/other/index.html"));
    assertNull(get("https://example.com/game/index.html"));
    assertNull(fetch("POST", "https://localhost/game/index.html", Collections.emptyMap()));
  }

  @Test
  public void answersSessionPersist() {
    String url = "https://localhost/__selralix__/persist-session";
    // Only a POST whose persist header value is exactly "1" gets the 200 answer; the value "true"
    // or a GET falls through as null.
    WebResourceResponse answer = fetch("POST", url, Collections.singletonMap("x-selralix-persist", "1"));
    assertEquals(200, answer.getStatusCode());
    assertEquals("no-store", answer.getResponseHeaders().get("Cache-Control"));
    assertNull(fetch("POST", url, Collections.singletonMap("X-Selralix-Persist", "true")));
    assertNull(fetch("GET", url, Collections.singletonMap("X-Selralix-Persist", "1")));
  }

  @Test
  public void keepsNavigationOnTheEntryOrigin() {
    assertFalse(cancels("https://localhost/other"));
    assertTrue(cancels("https://example.com/game/index.html"));
    assertTrue(cancels("http://localhost/game/index.html"));
  }

  @Test
  public void tellsThePageOfPauseAndResume() {
    String event = ";window.dispatchEvent(new Event('selralix-activity-change'));";
    controller.pause();
    assertEquals("window.selralixActivityPaused=true" + event, shadow.getLastEvaluatedJavascript());
    controller.resume();
    assertEquals("window.selralixActivityPaused=false" + event, shadow.getLastEvaluatedJavascript());
    // Evaluating an empty script clears the last-evaluated record, so the check after
    // onPageFinished proves the finished page is sent the current pause state again.
    game.evaluateJavascript("", null);
    client.onPageFinished(game, "https://localhost/game/index.html");
    assertEquals("window.selralixActivityPaused=false" + event, shadow.getLastEvaluatedJavascript());
  }

  @Test
  public void backGoesBackInHistoryThenFinishes() {
    shadow.setCanGoBack(true);
    // With history available, Back calls goBack once and leaves the activity running; the second
    // press finishes it.
    controller.get().onBackPressed();
    assertEquals(1, shadow.getGoBackInvocations());
    assertFalse(controller.get().isFinishing());
    shadow.setCanGoBack(false);
    controller.get().onBackPressed();
    assertTrue(controller.get().isFinishing());
  }

  @Test
  public void padsTheBottomByTheKeyboard() {
    // A keyboard inset of 300 px at the bottom must become the layout's bottom padding, which
    // keeps the WebView above the keyboard.
    layout.dispatchApplyWindowInsets(new WindowInsets.Builder()
        .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300)).build());
    assertEquals(300, layout.getPaddingBottom());
  }
}
