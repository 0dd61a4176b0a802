/*
 * Shows Markdown by loading a page bundled in the app's assets into a WebView under a local https
 * origin, with asset() answering every request. Once index.html finishes, render() calls the
 * page's DoitRich.render script. The page reports its content height through the document title,
 * which resizes the WebView and runs the ready listener. Each setMarkdown bumps a version so stale
 * height reports are ignored. If the WebView can't be built or its renderer dies, a selectable
 * TextView shows the raw text instead, and dispose() stops all further rendering.
 */
package ai.docu.doitflow;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.util.Collections;

import org.json.JSONObject;

/** Renders Markdown in a locked-down WebView from bundled assets, falling back to plain text. */
public final class RichMessageView extends FrameLayout {
  /**
   * The host only has to match internal(), because shouldInterceptRequest answers every request
   * from assets.
   */
  private static final String HOST = "doit-flow.local";
  private static final String BASE = "https://" + HOST + "/rich/";
  private WebView web;
  private TextView fallback;
  private String markdown = "";
  /**
   * Starts at 0, so the first setMarkdown always renders, even empty text. It is sent to the page
   * and compared against the version in the title report.
   */
  private int version;
  /**
   * Set only when index.html finishes loading. render() is skipped before then, and onPageFinished
   * renders whatever markdown was set meanwhile.
   */
  private boolean loaded;
  private boolean disposed;
  private Runnable onReady;
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Touch-down point that the touch listener uses to judge swipe direction.
   */
  private float downX, downY;

  public RichMessageView(Context context) {
    super(context);
    setBackgroundColor(Color.TRANSPARENT);
    setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    // Building a WebView can throw when no WebView implementation is usable, so any Throwable
    // switches to the plain-text fallback.
    try {
      web = new WebView(context);
      web.setBackgroundColor(Color.TRANSPARENT);
      web.setFocusable(false);
      web.setFocusableInTouchMode(false);
      web.setVerticalScrollBarEnabled(false);
      web.setHorizontalScrollBarEnabled(false);
      web.setOverScrollMode(View.OVER_SCROLL_NEVER);
      WebSettings s = web.getSettings();
      // JavaScript is needed for the render call and the title report; the other settings switch
      // off file, content and storage access, popups and mixed content.
      s.setJavaScriptEnabled(true);
      s.setAllowFileAccess(false);
      s.setAllowContentAccess(false);
      s.setDomStorageEnabled(false);
      s.setDatabaseEnabled(false);
      s.setGeolocationEnabled(false);
      s.setJavaScriptCanOpenWindowsAutomatically(false);
      s.setSupportMultipleWindows(false);
      s.setMediaPlaybackRequiresUserGesture(true);
      s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
      s.setCacheMode(WebSettings.LOAD_NO_CACHE);
      s.setTextZoom(100);
      s.setSafeBrowsingEnabled(true);
      CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
      web.setWebViewClient(new WebViewClient() {
        // asset() never returns null, so nothing is fetched from the network: each request gets a
        // bundled file or an empty 403/404.
        @Override public WebResourceResponse shouldInterceptRequest(WebView v,
            WebResourceRequest r) { return asset(r.getUrl()); }
        @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
          Uri uri = r.getUrl();
          // Navigation inside the local origin proceeds. Every other URL is blocked in the WebView
          // and is handed to an external browser only for a tapped main-frame http(s) link with a
          // host.
          if (internal(uri)) return false;
          if (r.isForMainFrame() && r.hasGesture() && safeLink(uri)) {
            try {
              getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri)
                  .addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception ignore) {}
          }
          return true;
        }
        @Override public void onPageFinished(WebView v, String url) {
          // Only the exact index.html URL counts as loaded.
          if (!disposed && (BASE + "index.html").equals(url)) { loaded = true; render(); }
        }
        @Override public void onReceivedSslError(WebView v, SslErrorHandler h, SslError e) {
          h.cancel();
        }
        @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
          // Returning true reports the renderer crash as handled, and the view switches to plain
          // text.
          plainFallback(); return true;
        }
      });
      web.setWebChromeClient(new WebChromeClient() {
        // The page reports its content height via a "doit-rich:<version>:<cssPx>" title.
        @Override public void onReceivedTitle(WebView v, String title) {
          if (disposed || title == null) return;
          // Example: title "doit-rich:3:250" at density 2.75 gives ceil(687.5) = 688 px, applied
          // only while version is 3. Other shapes, stale versions and heights outside 1..150000
          // are ignored.
          String[] p = title.split(":");
          if (p.length != 3 || !p[0].equals("doit-rich")) return;
          try {
            if (Integer.parseInt(p[1]) != version) return;
            int cssPx = Integer.parseInt(p[2]);
            if (cssPx < 1 || cssPx > 150000) return;
            int px = (int) Math.ceil(cssPx * getResources().getDisplayMetrics().density);
            if (v.getLayoutParams().height != px) {
              v.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, px));
              requestLayout();
            }
            // Runs on every valid report, even when the height is unchanged.
            if (onReady != null) onReady.run();
          } catch (Exception ignore) {}
        }
        // Page permission requests are always denied, and alerts and confirms are cancelled.
        @Override public void onPermissionRequest(PermissionRequest r) { r.deny(); }
        @Override public boolean onJsAlert(WebView v, String u, String m,
            JsResult r) { r.cancel(); return true; }
        @Override public boolean onJsConfirm(WebView v, String u, String m,
            JsResult r) { r.cancel(); return true; }
      });
      // Let horizontal swipes reach the WebView instead of the scrolling parent.
      web.setOnTouchListener((v, event) -> {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
          downX = event.getX(); downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE &&
            Math.abs(event.getX() - downX) > Math.abs(event.getY() - downY) * 1.3f &&
            Math.abs(event.getX() - downX) > 8f && getParent() != null) {
          getParent().requestDisallowInterceptTouchEvent(true);
        }
        return false;
      });
      // Starts at 40dp until the page's first height report.
      addView(web, new LayoutParams(LayoutParams.MATCH_PARENT, Ui.dp(context, 40)));
      web.loadUrl(BASE + "index.html");
    } catch (Throwable disabled) {
      plainFallback();
    }
  }

  public void setMarkdown(String next) {
    if (disposed) return;
    if (next == null) next = "";
    // Repeating the same text after the first call does nothing, and null is treated as empty. In
    // fallback mode the text is simply replaced.
    if (next.equals(markdown) && version > 0) return;
    markdown = next;
    version++;
    if (fallback != null) { fallback.setText(markdown); return; }
    render();
  }

  public void setOnContentReadyListener(Runnable listener) { onReady = listener; }

  private void render() {
    if (!loaded || web == null || disposed) return;
    // JSONObject.quote turns the text into a JS string literal. The guard avoids a script error if
    // the page has not defined DoitRich.
    String script = "window.DoitRich&&window.DoitRich.render(" + JSONObject.quote(markdown)
        + "," + version + "," + getResources().getConfiguration().fontScale + ")";
    web.evaluateJavascript(script, null);
  }

  private static boolean internal(Uri u) {
    // Requires the exact https origin with no port, user info or query, and a path under /rich/.
    return "https".equals(u.getScheme()) && HOST.equals(u.getHost()) && u.getPort() == -1
        && u.getUserInfo() == null && u.getQuery() == null
        && u.getPath() != null && u.getPath().startsWith("/rich/");
  }

  private static boolean safeLink(Uri u) {
    return ("https".equals(u.getScheme()) || "http".equals(u.getScheme()))
        && u.getHost() != null && !u.getHost().isEmpty() && u.getUserInfo() == null;
  }

  private WebResourceResponse asset(Uri uri) {
    if (!internal(uri)) return empty(403);
    // Rejects "..", percent-encoded and unusual characters. Only index.html, rich.js, rich.css and
    // files of the three vendor libraries pass; e.g. "vendor/katex/dist/katex.min.css" is served
    // as text/css, while "vendor/other/x.js" gets 404.
    String path = uri.getPath().substring("/rich/".length());
    if (path.contains("..") || path.contains("%") || !path.matches("[A-Za-z0-9_./-]+")) {
      return empty(403);
    }
    boolean allowed = path.equals("index.html") || path.equals("rich.js") ||
        path.equals("rich.css") ||
        path.matches("vendor/(katex|markdown-it|dompurify)/(dist/)?[A-Za-z0-9_./-]+\\.(js|css|woff2|woff|ttf)");
    if (!allowed) return empty(404);
    try {
      String mime = path.endsWith(".js") ? "application/javascript"
          : path.endsWith(".css") ? "text/css"
          : path.endsWith(".woff2") ? "font/woff2"
          : path.endsWith(".woff") ? "font/woff"
          : path.endsWith(".ttf") ? "font/ttf" : "text/html";
      WebResourceResponse ok = new WebResourceResponse(mime, "UTF-8", 200, "OK",
          Collections.singletonMap("Cache-Control", "no-store"),
          getContext().getAssets().open("chat-rich/" + path));
      return ok;
    } catch (Exception missing) { return empty(404); }
  }

  private static WebResourceResponse empty(int code) {
    WebResourceResponse r = new WebResourceResponse("text/plain", "UTF-8", code,
        code == 403 ? "Forbidden" : "Not Found", Collections.emptyMap(),
        new ByteArrayInputStream(new byte[0]));
    return r;
  }

  private void plainFallback() {
    if (disposed) return;
    // Removes and destroys the WebView, and creates the TextView only once.
    if (web != null) {
      removeView(web);
      try { web.destroy(); } catch (Exception ignore) {}
      web = null;
    }
    if (fallback == null) {
      fallback = Ui.text(getContext(), markdown, 16, Ui.INK);
      fallback.setTextIsSelectable(true);
      addView(fallback, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
    // Posted, so the listener runs on a later main-loop turn.
    if (onReady != null) handler.post(onReady);
  }

  /** Releases the WebView; the view renders nothing afterwards. */
  public void dispose() {
    if (disposed) return;
    // Dropping onReady and pending posts keeps a queued ready callback from firing after disposal.
    disposed = true; onReady = null; handler.removeCallbacksAndMessages(null);
    if (web != null) {
      web.stopLoading(); removeView(web); web.destroy(); web = null;
    }
    removeAllViews();
    markdown = "";
  }
}
