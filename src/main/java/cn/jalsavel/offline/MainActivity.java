package cn.jalsavel.offline;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewAssetLoader;

import java.io.IOException;

/** Shows the community page from the APK's assets, with both native bridges installed on it. */
public final class MainActivity extends Activity {
  /** The only page that PublicCommunityClient.trustedPage accepts, fragment included. */
  private static final String PAGE =
      "https://appassets.androidplatform.net/assets/public/app.html#community";
  private WebView web;
  private PublicCommunityBridge reads;
  /** Null when the queue file can't be read; the page then runs with reads alone. */
  private GuestWriteBridge writes;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    WebViewAssetLoader assets = new WebViewAssetLoader.Builder()
        .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
        .build();
    web.setWebViewClient(new WebViewClient() {
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return assets.shouldInterceptRequest(request.getUrl());
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Answers meant for the page that is leaving must not reach the next one.
        reads.invalidate();
        if (writes != null) writes.invalidate();
      }
    });
    reads = new PublicCommunityBridge(web);
    reads.install();
    try {
      writes = new GuestWriteBridge(this, web);
      writes.install();
    } catch (IOException unreadableQueue) {
      // The queue file can't be read: the page runs without writes, and reads still work.
    }
    setContentView(web);
    web.loadUrl(PAGE);
  }

  @Override
  protected void onDestroy() {
    reads.close();
    if (writes != null) writes.close();
    web.destroy();
    super.onDestroy();
  }
}
