/*
 * Connects a WebView page to one process-wide GuestSubmission through a web message listener. Each
 * message is checked for its source page, its shape and its field types, and is then run on a
 * single worker thread with room for only one waiting task. The result is posted back on the
 * WebView thread as JSON carrying the caller's id, status and body. A generation counter lets
 * invalidate and close drop work queued before them, so stale results are not delivered.
 */
package cn.jalsavel.offline;

import android.content.Context;
import android.util.AtomicFile;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class GuestWriteBridge {
  /**
   * Static, so it is shared by every bridge: one operation runs and one waits, and any further
   * message is rejected and answered BUSY.
   */
  private static final ThreadPoolExecutor queue = new ThreadPoolExecutor(
      1,
      1,
      0,
      TimeUnit.SECONDS,
      new ArrayBlockingQueue<>(1)
  );
  /**
   * Built once per process by engineFor, so every WebView uses the same queue file and session.
   */
  private static GuestSubmission sharedEngine;

  private final WebView web;
  private final GuestSubmission engine;
  private volatile boolean closed;
  private volatile int generation;

  GuestWriteBridge(Context context, WebView web) throws IOException {
    this.web = web;
    engine = engineFor(context);
  }

  /**
   * Synchronized so that two bridges created at once cannot each build their own engine over the
   * same file.
   */
  private static synchronized GuestSubmission engineFor(Context context) throws IOException {
    if (sharedEngine != null) {
      return sharedEngine;
    }
    // The file lives in the no-backup directory; a missing file reads as null, which means an
    // empty queue.
    AtomicFile file = new AtomicFile(new File(context.getNoBackupFilesDir(), "guest-submission-v1.bin"));
    sharedEngine = new GuestSubmission(
        new GuestSubmission.Storage() {
      @Override
      public byte[] read() throws IOException {
        try {
          return file.readFully();
        } catch (FileNotFoundException missing) {
          return null;
        }
      }

      @Override
      public void save(byte[] value) throws IOException {
        // AtomicFile writes to a new file and swaps it in on finishWrite; failWrite discards the
        // partial write and keeps the previous contents.
        FileOutputStream output = null;
        try {
          output = file.startWrite();
          output.write(value);
          file.finishWrite(output);
        } catch (IOException error) {
          if (output != null) {
            file.failWrite(output);
          }
          throw error;
        }
      }
    }, new GuestWriteTransport());
    return sharedEngine;
  }

  void install() {
    // Without WEB_MESSAGE_LISTENER support no listener is added, and the page receives no replies.
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
      return;
    }
    WebViewCompat.addWebMessageListener(
        web,
        "XiwenGuestWrite",
        Collections.singleton("https://appassets.androidplatform.net"),
        (view, message, source, mainFrame, reply) -> {
          // Messages from pages that PublicCommunityClient.trustedPage rejects are ignored without
          // any reply.
          if (closed || !PublicCommunityClient.trustedPage(source.toString(), mainFrame, view.getUrl())) {
            return;
          }
          try {
            String raw = message.getData();
            if (raw == null || raw.length() > 16000) {
              return;
            }
            JSONObject object = new JSONObject(raw);
            // Exactly eight keys are allowed, the seven strings below plus boolean retry, so any
            // extra key rejects the message; a missing key throws and is swallowed.
            if (object.length() != 8) {
              return;
            }
            for (String key : new String[] {"id", "operation", "requestId", "kind", "room", "post", "text"}) {
              if (!(object.get(key) instanceof String)) {
                return;
              }
            }
            if (!(object.get("retry") instanceof Boolean)
                || !Arrays.asList("submit", "records", "clearDone", "restore").contains(object.getString("operation"))) {
              return;
            }
            // Operations other than submit must carry empty submission fields.
            if (!"submit".equals(object.getString("operation"))) {
              for (String key : new String[] {"requestId", "kind", "room", "post", "text"}) {
                if (!object.getString(key).isEmpty()) {
                  return;
                }
              }
              if (object.getBoolean("retry")) {
                return;
              }
            }
            String id = object.getString("id");
            // The id is echoed back in the reply so the page can match replies to its requests.
            if (!id.matches("[A-Za-z0-9-]{1,80}")) {
              return;
            }
            // Takes a snapshot of the generation so that both the task and its reply can drop work
            // enqueued before an invalidate.
            int current = generation;
            try {
              queue.execute(() -> {
                if (closed || current != generation) {
                  return;
                }
                int status;
                String response;
                try {
                  String operation = object.getString("operation");
                  GuestSubmission.Result result;
                  if ("restore".equals(operation)) {
                    result = engine.restore();
                  } else if ("clearDone".equals(operation)) {
                    result = engine.clearDone();
                  } else if ("records".equals(operation)) {
                    result = engine.records();
                  } else {
                    result = engine.submit(
                        object.getString("requestId"),
                        object.getString("kind"),
                        object.getString("room"),
                        object.getString("post"),
                        object.getString("text"),
                        object.getBoolean("retry")
                    );
                  }
                  status = result.status;
                  response = result.body;
                } catch (Exception error) {
                  // Failures become status 0 with a code, either the Problem's code or
                  // LOCAL_FAILURE for any other exception, for example
                  // {"code":"IDENTITY_REQUIRED"}.
                  status = 0;
                  response = "{\"code\":"
                      + GuestSubmission.quote(error instanceof GuestSubmission.Problem ? ((GuestSubmission.Problem) error).code : "LOCAL_FAILURE")
                      + "}";
                }

                int resultStatus = status;
                String resultBody = response;
                // Before replying, the WebView thread checks closed, generation and the page
                // again, because the page may have navigated while the task ran.
                web.post(() -> {
                  if (
                      !closed
                        && current == generation
                        && PublicCommunityClient.trustedPage(source.toString(), true, web.getUrl())
                  ) {
                    respond(reply, id, resultStatus, resultBody);
                  }
                });
              });
            } catch (RejectedExecutionException busy) {
              // The BUSY reply is sent straight away on the listener's thread, since no task was
              // queued.
              respond(reply, id, 0, "{\"code\":\"BUSY\"}");
            }
          } catch (Exception ignored) {
          }
        }
    );
  }

  /**
   * Errors while replying are ignored, because the page may already be gone.
   */
  private void respond(JavaScriptReplyProxy reply, String id, int status, String body) {
    try {
      reply.postMessage(new JSONObject().put("id", id).put("status", status).put("body", body).toString());
    } catch (Exception ignored) {
    }
  }

  void invalidate() {
    generation += 1;
  }

  /**
   * Closing is permanent: closed stops new messages, and the generation bump drops any result
   * still in flight.
   */
  void close() {
    closed = true;
    invalidate();
  }
}
