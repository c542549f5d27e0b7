/*
 * Runs a web game in a full-screen WebView that serves the app's bundled assets under the same
 * origin as the configured server URL. onCreate works out the entry URL and its directory, sets up
 * the WebView, and installs a client that keeps navigation on that origin, flushes cookies on a
 * persist request, and maps GET requests under the directory to files in public/. Lifecycle
 * callbacks pass the activityPaused flag to page script through a global and an event, and flush
 * cookies on pause. WebView state is saved and restored across recreation; if nothing is restored,
 * the entry URL is loaded.
 */
package com.selralix.township;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebViewAssetLoader;

import com.getcapacitor.CapConfig;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.Map;

public class MainActivity extends Activity {
  private WebView game;
  private boolean activityPaused;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    setTheme(android.R.style.Theme_Material_Light_NoActionBar);
    super.onCreate(savedInstanceState);
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

    Uri entry = Uri.parse(CapConfig.loadDefault(this).getServerUrl());
    // Keeps the entry path up to and including its last slash, so "/game/index.html" gives
    // "/game/" and "/" gives "/".
    String directory = entry.getPath().substring(0, entry.getPath().lastIndexOf('/') + 1);
    WebViewAssetLoader.AssetsPathHandler assets = new WebViewAssetLoader.AssetsPathHandler(this);

    game = new WebView(this);
    game.getSettings().setJavaScriptEnabled(true);
    game.getSettings().setDomStorageEnabled(true);
    game.getSettings().setUserAgentString(game.getSettings().getUserAgentString() + " SelralixAndroid/1");
    game.getSettings().setAllowFileAccess(false);
    game.getSettings().setAllowContentAccess(false);
    // Remote DevTools debugging is turned on only when the app is built debuggable.
    WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    game.setWebChromeClient(new WebChromeClient());
    game.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String finishedUrl) {
        updateAudioVisibility();
      }

      // An origin match needs the same scheme and authority as the entry URL; the authority
      // includes any port.
      private boolean sameOrigin(Uri uri) {
        return entry.getScheme().equals(uri.getScheme()) && entry.getAuthority().equals(uri.getAuthority());
      }

      // Only a POST whose X-Selralix-Persist header is exactly "1" counts; the header name is
      // matched case-insensitively.
      private boolean requestsCookieFlush(WebResourceRequest request) {
        if (!"POST".equals(request.getMethod())) return false;
        for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
          if ("X-Selralix-Persist".equalsIgnoreCase(header.getKey()) && "1".equals(header.getValue())) return true;
        }
        return false;
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning true stops the WebView from loading any other-origin URL, and nothing here
        // opens it elsewhere.
        return !sameOrigin(request.getUrl());
      }

      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String path = uri.getPath();
        // The page can force cookies to disk this way and gets back an empty, uncached 200.
        if (sameOrigin(uri) && "/__selralix__/persist-session".equals(path) && requestsCookieFlush(request)) {
          CookieManager.getInstance().flush();
          return new WebResourceResponse(
              "text/plain",
              "UTF-8",
              200,
              "OK",
              Collections.singletonMap("Cache-Control", "no-store"),
              new ByteArrayInputStream(new byte[0]));
        }
        // Returning null lets the WebView fetch the request itself: other origins, /api/ paths,
        // paths outside the directory and non-GET methods.
        if (!sameOrigin(uri) || path == null || path.startsWith("/api/") || !path.startsWith(directory) || !"GET".equals(request.getMethod())) return null;
        // For example, "/game/js/main.js" becomes "js/main.js" and is served from
        // "public/js/main.js"; an empty remainder serves index.html.
        String relativePath = path.substring(directory.length());
        // A path holding ".." or a backslash gets an empty response instead of an asset.
        if (relativePath.contains("..") || relativePath.contains("\\")) return new WebResourceResponse(null, null, null);
        return assets.handle("public/" + (relativePath.isEmpty() ? "index.html" : relativePath));
      }
    });
    FrameLayout layout = new FrameLayout(this);
    layout.addView(game);
    setContentView(layout);
    ViewCompat.setOnApplyWindowInsetsListener(layout, (view, insets) -> {
      // Bottom padding equal to the keyboard inset keeps the game above the on-screen keyboard;
      // the insets are passed on unconsumed.
      view.setPadding(0, 0, 0, insets.getInsets(WindowInsetsCompat.Type.ime()).bottom);
      return insets;
    });
    enterFullscreen();
    // restoreState returns null when nothing could be restored, so the entry URL is loaded
    // instead.
    if (savedInstanceState == null || game.restoreState(savedInstanceState) == null) game.loadUrl(entry.toString());
  }

  private void enterFullscreen() {
    WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), game);
    controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    controller.hide(WindowInsetsCompat.Type.systemBars());
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Hides the system bars again whenever focus returns, for example after the user swipes them
    // into view.
    if (hasFocus && game != null) enterFullscreen();
  }

  private void updateAudioVisibility() {
    // Also runs when a page finishes loading, so a newly loaded page receives the current flag.
    if (game != null) game.evaluateJavascript("window.selralixActivityPaused=" + activityPaused + ";window.dispatchEvent(new Event('selralix-activity-change'));", null);
  }

  @Override
  protected void onPause() {
    activityPaused = true;
    // The page is told about the pause before the WebView itself is paused.
    updateAudioVisibility();
    game.onPause();
    CookieManager.getInstance().flush();
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    activityPaused = false;
    game.onResume();
    updateAudioVisibility();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    game.saveState(outState);
  }

  @Override
  public void onBackPressed() {
    // Back steps through the WebView's history first and leaves the activity only when there is
    // none.
    if (game.canGoBack()) game.goBack(); else super.onBackPressed();
  }
}
