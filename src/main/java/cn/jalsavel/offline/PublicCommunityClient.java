/*
 * Builds and performs one bounded HTTPS GET for public community reads. target maps an operation
 * and its arguments onto one of two fixed URL shapes on the configured online origin, rejecting
 * anything else. read opens the connection through the Connections factory and caps the whole
 * exchange at 15 s using per-call timeouts plus a shared timer that disconnects. It refuses
 * redirects, non-JSON content and bodies over 512 KiB, and returns status and text. trustedPage
 * matches a message origin and page URL against the app's community page.
 */
package cn.jalsavel.offline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

final class PublicCommunityClient {
  private static final int MAX_RESPONSE_BYTES = 512 * 1024;
  private static final int TOTAL_TIMEOUT_MS = 15000;
  private static final int IO_TIMEOUT_MS = 5000;
  private static final String ORIGIN = "https://appassets.androidplatform.net";
  private static final String PAGE_PATH = "/assets/public/app.html";
  /**
   * One shared daemon thread runs the deadline tasks, so it never keeps the process alive.
   */
  private static final ScheduledExecutorService DEADLINES =
      Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "XiwenPublicDeadline");
        thread.setDaemon(true);
        return thread;
      });

  interface Connections {
    HttpsURLConnection open(URL url) throws IOException;
  }

  private final Connections connections;

  PublicCommunityClient() {
    this(url -> (HttpsURLConnection) url.openConnection());
  }

  PublicCommunityClient(Connections connections) {
    this.connections = connections;
  }

  private static int remaining(long deadlineNanos) throws IOException {
    long left = deadlineNanos - System.nanoTime();
    if (left <= 0 || Thread.currentThread().isInterrupted()) {
      throw new IOException("Read timed out");
    }
    // Returns the time left, capped at 5000 ms and raised to at least 1 ms because a 0 timeout
    // would mean no limit; e.g. 12.3 s left gives 5000 and 0.4 ms gives 1. Throws once the
    // deadline has passed or the thread is interrupted.
    return (int) Math.min(IO_TIMEOUT_MS, Math.max(1L, TimeUnit.NANOSECONDS.toMillis(left)));
  }

  static boolean trustedPage(String origin, boolean mainFrame, String pageUrl) {
    // Needs the main frame, the exact origin string and a page URL whose scheme, host, default
    // port, absent user info, raw path and fragment all match.
    if (!mainFrame || !ORIGIN.equals(origin) || pageUrl == null) return false;
    try {
      URI page = URI.create(pageUrl);
      return "https".equals(page.getScheme())
          && "appassets.androidplatform.net".equals(page.getHost())
          && page.getPort() == -1
          && page.getRawUserInfo() == null
          && PAGE_PATH.equals(page.getRawPath())
          && "community".equals(page.getRawFragment());
    } catch (IllegalArgumentException invalid) {
      // A malformed page URL makes URI.create throw and counts as no match.
      return false;
    }
  }

  static URL target(
      String operation, String room, String post, String before) throws IOException {
    // The group is optional, so an empty cursor passes and is appended as an empty before= value;
    // otherwise it must be 1 to 16 digits, a dot and 64 lowercase hex characters.
    if (before == null || !before.matches("(?:[0-9]{1,16}\\.[a-f0-9]{64})?")) {
      throw new IOException("Invalid cursor");
    }
    String path;
    if ("list".equals(operation)) {
      // list needs one of four fixed room names and an empty post; detail needs a 64-character
      // lowercase hex post and an empty room, so each request fits exactly one shape.
      if (!Arrays.asList("广场", "新手交流", "找穴位", "聊天室").contains(room)
          || !post.isEmpty()) {
        throw new IOException("Invalid room");
      }
      path = "/api/community/posts?room="
          + URLEncoder.encode(room, "UTF-8") + "&before=";
    } else if ("detail".equals(operation)) {
      if (!post.matches("[a-f0-9]{64}") || !room.isEmpty()) {
        throw new IOException("Invalid post");
      }
      path = "/api/community/posts/" + post + "?before=";
    } else {
      throw new IOException("Unsupported read operation");
    }
    // Only room and before are percent-encoded; post is already limited to hex and goes into the
    // path unchanged.
    return new URL(BuildConfig.ONLINE_ORIGIN + path
        + URLEncoder.encode(before, "UTF-8"));
  }

  static final class Result {
    final int status;
    final String body;

    Result(int status, String body) {
      this.status = status;
      this.body = body;
    }
  }

  Result read(
      String operation, String room, String post, String before) throws IOException {
    URL url = target(operation, room, post, before);
    // HttpURLConnection consults a process-wide CookieHandler for cookies, so the read refuses to
    // run while one is installed.
    if (CookieHandler.getDefault() != null) {
      throw new IOException("Global cookie handler not allowed for public reads");
    }
    // The long literal keeps 15000 times 1,000,000 from overflowing int.
    long deadline = System.nanoTime() + TOTAL_TIMEOUT_MS * 1_000_000L;
    HttpsURLConnection connection = connections.open(url);
    AtomicBoolean cancelled = new AtomicBoolean(false);
    // At the deadline the timer marks the read cancelled and disconnects, so a blocked connect or
    // read ends then, even if its own timeout reaches further.
    ScheduledFuture<?> timeout =
        DEADLINES.schedule(() -> {
        cancelled.set(true);
        connection.disconnect();
      }, Math.max(0L, deadline - System.nanoTime()),
        TimeUnit.NANOSECONDS);
    try {
      connection.setRequestMethod("GET");
      // Redirects are not followed; a 3xx status is turned into an error below.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(remaining(deadline));
      connection.setReadTimeout(remaining(deadline));
      connection.setUseCaches(false);
      connection.setDoOutput(false);
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("User-Agent", "XiwenAndroid-PublicRead/1");
      int status = connection.getResponseCode();
      // Rechecks the deadline after the blocking call; cancelled catches a timer disconnect that
      // still let a status through.
      remaining(deadline);
      if (cancelled.get()) throw new IOException("Read timed out");
      if (status >= 300 && status < 400) throw new IOException("Redirect rejected");
      String type = connection.getContentType();
      if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("application/json")) {
        throw new IOException("Unexpected content type");
      }
      // A declared length over the cap fails early; an unknown length is -1 and passes, leaving
      // the loop to enforce the limit.
      if (connection.getContentLengthLong() > MAX_RESPONSE_BYTES) {
        throw new IOException("Response too large");
      }
      // Error statuses still return their body, taken from the error stream.
      InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
      if (input == null) throw new IOException("Empty response");
      try (InputStream ignored = input;
          ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[8192];
        for (;;) {
          // Each read waits at most the time left.
          connection.setReadTimeout(remaining(deadline));
          int count = input.read(buffer);
          remaining(deadline);
          if (cancelled.get()) throw new IOException("Read timed out");
          if (count == -1) {
            // Even a complete body is rejected if it finished after the deadline.
            if (System.nanoTime() > deadline) throw new IOException("Read timed out");
            return new Result(status, output.toString(StandardCharsets.UTF_8.name()));
          }
          // Fails before storing past the cap, e.g. 520000 bytes held plus 8192 read is 528192,
          // over 524288.
          if (output.size() + count > MAX_RESPONSE_BYTES) {
            throw new IOException("Response too large");
          }
          output.write(buffer, 0, count);
        }
      }
    } finally {
      // Runs on every exit, so the timer is cancelled and the connection released even after an
      // error.
      timeout.cancel(false);
      connection.disconnect();
    }
  }
}
