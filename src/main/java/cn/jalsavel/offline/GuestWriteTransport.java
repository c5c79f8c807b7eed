/*
 * Makes the guest HTTPS calls to BuildConfig.ONLINE_ORIGIN for GuestSubmission, where create
 * fetches a session and post sends a submission, both through request. request allows only three
 * fixed path shapes. It refuses redirects and non-JSON or oversized replies, and it bounds each
 * call with 5 s connect and read timeouts plus a 15 s overall deadline. A timer and the read loop
 * both enforce that deadline. post cuts the server reply down to a small fixed shape, so only
 * known fields go back.
 */
package cn.jalsavel.offline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class GuestWriteTransport implements GuestSubmission.Transport {
  /**
   * The daemon thread keeps the timer from holding the process open.
   */
  private static final ScheduledExecutorService TIMER =
      Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "GuestDeadline");
        thread.setDaemon(true);
        return thread;
      });

  private GuestSubmission.Result request(String path, String body, String token) throws Exception {
    if (
        !path.equals("/api/mini/guest/session")
          && !path.equals("/api/mini/guest/community/posts")
          && !path.matches("/api/mini/guest/community/posts/[a-f0-9]{64}/replies")
    ) {
      throw new IOException("Path");
    }
    // Refuses to run while a default CookieHandler is installed, because HttpURLConnection would
    // send and store its cookies.
    if (CookieHandler.getDefault() != null) {
      throw new IOException("Cookie handler");
    }

    HttpsURLConnection connection = (HttpsURLConnection) new URL(BuildConfig.ONLINE_ORIGIN + path).openConnection();
    long deadlineNanos = System.nanoTime() + 15_000_000_000L;
    // Hard deadline: the connection is torn down once the whole request exceeds it.
    ScheduledFuture<?> cancel = TIMER.schedule(connection::disconnect, 15, TimeUnit.SECONDS);
    try {
      // Redirects are not followed; any 3xx then fails at the status check below.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(5000);
      connection.setReadTimeout(5000);
      connection.setUseCaches(false);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setRequestProperty("Accept", "application/json");
      if (token != null) {
        connection.setRequestProperty("Authorization", "Bearer " + token);
      }
      connection.setDoOutput(true);
      byte[] encoded = body.getBytes(StandardCharsets.UTF_8);
      // A fixed length sends the body in one known-size request instead of buffering or chunking
      // it.
      connection.setFixedLengthStreamingMode(encoded.length);
      try (OutputStream output = connection.getOutputStream()) {
        output.write(encoded);
      }
      int status = connection.getResponseCode();
      if (status >= 300 && status < 400) {
        throw new IOException("Redirect");
      }
      if (
          connection.getContentType() == null
            || !connection.getContentType().toLowerCase(Locale.ROOT).startsWith("application/json")
            || connection.getContentLengthLong() > 16 * 1024
      ) {
        throw new IOException("Response");
      }
      // For statuses of 400 and above the error stream is read, so the JSON body of an error reply
      // still reaches post.
      try (InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
           ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        if (stream == null) {
          throw new IOException("Empty");
        }
        byte[] chunk = new byte[1024];
        int read;
        while ((read = stream.read(chunk)) != -1) {
          // The 16 KiB cap and the deadline are checked per chunk, because Content-Length may be
          // -1 and a slow server can trickle bytes within the read timeout.
          if (System.nanoTime() > deadlineNanos || output.size() + read > 16 * 1024) {
            throw new IOException("Limit");
          }
          output.write(chunk, 0, read);
        }
        if (System.nanoTime() > deadlineNanos) {
          throw new IOException("Deadline");
        }
        return new GuestSubmission.Result(status, output.toString("UTF-8"));
      }
    } finally {
      // Cancels the pending timer and releases the connection on every exit path, including thrown
      // errors.
      cancel.cancel(false);
      connection.disconnect();
    }
  }

  @Override
  public GuestSubmission.Session create() throws Exception {
    // The session request sends an empty JSON object and no bearer token.
    GuestSubmission.Result result = request("/api/mini/guest/session", "{}", null);
    if (result.status != 200) {
      throw new IOException("Session unavailable");
    }
    JSONObject session = new JSONObject(result.body);
    // Only the mini-guest scope is accepted; the actor id comes from the nested actor object.
    if (!"mini-guest".equals(session.getString("scope"))) {
      throw new IOException("Scope");
    }
    return new GuestSubmission.Session(
        session.getString("token"),
        session.getJSONObject("actor").getString("id"),
        session.getLong("expires")
    );
  }

  @Override
  public GuestSubmission.Result post(String path, String body, String token) throws Exception {
    GuestSubmission.Result result = request(path, body, token);
    // Error bodies are parsed too, and a non-JSON body throws, which submit reports as
    // RESULT_UNKNOWN.
    JSONObject data = new JSONObject(result.body);
    if (result.status == 201) {
      // A successful reply only has to carry ok true and is reduced to {"ok":true}; a post must
      // return a 64-hex id.
      if (path.endsWith("/replies")) {
        if (!data.optBoolean("ok", false)) {
          throw new IOException("Invalid success");
        }
        return new GuestSubmission.Result(201, "{\"ok\":true}");
      }
      String id = data.optString("id", "");
      if (!id.matches("[a-f0-9]{64}")) {
        throw new IOException("Invalid success");
      }
      return new GuestSubmission.Result(201, new JSONObject().put("id", id).toString());
    }
    // For any other status only the server's code is kept, or empty if it has none, plus a fixed
    // message, so {"code":"X","extra":1} becomes {"code":"X","error":…}.
    return new GuestSubmission.Result(
        result.status,
        new JSONObject()
            .put("code", data.optString("code", ""))
            .put("error", "提交未完成，草稿已保留")
            .toString()
    );
  }
}
