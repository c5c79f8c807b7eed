/*
 * Lets the community page shown in a WebView ask for public community posts through a web message
 * listener. Each message passes a page check, must be a JSON object of exactly five string fields,
 * and is validated by PublicCommunityClient.target before a single worker thread runs the read.
 * The status and body go back through the main thread to the reply proxy. The generation counter
 * and the closed flag, changed by invalidate and close, drop replies for a page that has moved on
 * or a bridge that is shut.
 */
package cn.jalsavel.offline;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class PublicCommunityBridge {
  private final PublicCommunityClient client = new PublicCommunityClient();
  /**
   * One worker and a four-slot queue: while one read runs and four wait, the next request is
   * rejected and answered with status 0 and an empty body.
   */
  private final ThreadPoolExecutor executor =
      new ThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(4));
  private final WebView web;
  /**
   * Bumped by invalidate; each read captures it at submission so a result that arrives after a
   * bump is discarded.
   */
  private int generation;
  private boolean closed;

  PublicCommunityBridge(WebView web) {
    this.web = web;
  }

  static boolean trusted(Uri source, boolean mainFrame, String pageUrl) {
    return source != null
        && PublicCommunityClient.trustedPage(source.toString(), mainFrame, pageUrl);
  }

  void install() {
    // Without listener support nothing is registered and the page never gets replies.
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
    WebViewCompat.addWebMessageListener(
        web,
        "XiwenPublicRead",
        Collections.singleton("https://appassets.androidplatform.net"),
        (view, message, source, mainFrame, replyProxy) -> {
          // Checked here with the frame flag WebView reports, then again at reply time with the
          // current URL, since the page may have navigated meanwhile.
          if (closed || !trusted(source, mainFrame, view.getUrl())) return;
          final String raw;
          try {
            raw = message.getData();
          } catch (IllegalStateException invalidPayload) {
            return;
          }
          if (raw == null || raw.length() > 1500) return;
          try {
            JSONObject request = new JSONObject(raw);
            String[] mandatory = {"id", "operation", "room", "post", "before"};
            // A missing key makes get throw JSONException, caught by the outer handler; a
            // non-string value ends handling silently; neither gets a reply.
            for (String key : mandatory) {
              if (!(request.get(key) instanceof String)) return;
            }
            String id = request.getString("id");
            if (!id.matches("[A-Za-z0-9-]{1,80}")) return;
            String operation = request.getString("operation");
            String room = request.optString("room", "");
            String post = request.optString("post", "");
            String before = request.optString("before", "");
            // With the five checks above, an exact field count rejects any extra key.
            if (request.length() != mandatory.length) {
              throw new IllegalArgumentException("Unexpected fields");
            }
            // Called only to validate: a bad operation, room, post or cursor throws IOException
            // before the request takes a queue slot.
            PublicCommunityClient.target(operation, room, post, before);
            int expectedGeneration = generation;
            try {
              executor.execute(() -> {
              // A failed read still answers, with status 0 and an empty body.
              int httpStatus = 0;
              String response = "";
              try {
                PublicCommunityClient.Result result =
                    client.read(operation, room, post, before);
                httpStatus = result.status;
                response = result.body;
              } catch (Exception ignored) {
              }
              final int finalStatus = httpStatus;
              final String payload = response;
              // The reply is built on the main thread, so the checks see state at delivery time,
              // not at submission.
              web.post(() -> {
                if (closed || generation != expectedGeneration
                    || !trusted(source, true, web.getUrl())) {
                  return;
                }
                respond(replyProxy, id, finalStatus, payload);
              });
            });
            } catch (RejectedExecutionException busy) {
              respond(replyProxy, id, 0, "");
            }
          } catch (Exception malformed) {
            return;
          }
        });
  }

  private static void respond(
      JavaScriptReplyProxy proxy, String id, int status, String body) {
    try {
      proxy.postMessage(new JSONObject()
          .put("id", id)
          .put("status", status)
          .put("body", body)
          .toString());
    } catch (Exception ignored) {
    }
  }

  /**
   * Drops queued reads and, through the counter, the reply of the read in flight; that read itself
   * keeps running.
   */
  void invalidate() {
    generation++;
    executor.getQueue().clear();
  }

  void close() {
    closed = true;
    invalidate();
    // shutdownNow interrupts the running worker, which makes the client's deadline check throw;
    // later messages are ignored through the closed flag.
    executor.shutdownNow();
  }
}
