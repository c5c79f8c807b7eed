/*
 * Starts MainActivity under Robolectric with WebViewFeature and WebViewCompat mocked statically,
 * and records each listener the bridges register, together with its allowed origins, under the
 * bridge's name. A message then goes straight to the recorded listener with a mocked
 * JavaScriptReplyProxy. The first call made on that proxy is taken as the reply. ask, read and
 * write stack JSON building and status checks on top of post. The mocks only hold while the
 * activity is set up, so a bridge must register during onCreate to be seen.
 */
package cn.jalsavel.offline;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.mockingDetails;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.mockito.MockedStatic;
import org.mockito.invocation.Invocation;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the page and the WebView runtime, which Robolectric lacks, around the launcher activity's
 * two bridges.
 */
final class Page {
  /**
   * The asset loader's origin, which is the only origin both bridges registered.
   */
  static final Uri ORIGIN = Uri.parse("https://appassets.androidplatform.net");
  final ActivityController<MainActivity> activity;
  final WebView web;
  /**
   * Keyed by the name passed to addWebMessageListener.
   */
  final Map<String, WebViewCompat.WebMessageListener> listeners = new HashMap<>();
  final Map<String, Set<String>> origins = new HashMap<>();

  /** Starts the activity as a new process would, with no guest queue loaded yet. */
  Page() throws Exception {
    // The static sharedEngine is cleared by reflection, so this Page's write bridge builds its own
    // engine instead of reusing the last test's.
    Field engine = GuestWriteBridge.class.getDeclaredField("sharedEngine");
    engine.setAccessible(true);
    engine.set(null, null);
    try (MockedStatic<WebViewFeature> feature = mockStatic(WebViewFeature.class);
        MockedStatic<WebViewCompat> compat = mockStatic(WebViewCompat.class)) {
      // Reports listener support, so that the bridges register through addWebMessageListener.
      feature.when(() -> WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER))
          .thenReturn(true);
      compat.when(() -> WebViewCompat.addWebMessageListener(any(), any(), any(), any()))
          .thenAnswer(call -> {
            // The arguments are the WebView, the bridge name, the allowed origin set and the
            // listener.
            listeners.put(call.getArgument(1), call.getArgument(3));
            origins.put(call.getArgument(1), call.getArgument(2));
            return null;
          });
      // setup runs create, start and resume inside the try, so onCreate registers the bridges
      // while the mocks are in force.
      activity = Robolectric.buildActivity(MainActivity.class).setup();
    }
    // MainActivity sets the WebView as its content, so it is the content frame's first child.
    web = (WebView) ((ViewGroup) activity.get().findViewById(android.R.id.content)).getChildAt(0);
  }

  /** The bridge's reply to a message from the page, or null when none comes within the wait. */
  String post(String bridge, String message, Uri source, boolean mainFrame, long waitMillis)
      throws Exception {
    // A new proxy for each message, so replies to earlier messages aren't counted.
    JavaScriptReplyProxy proxy = mock(JavaScriptReplyProxy.class);
    listeners.get(bridge).onPostMessage(web, new WebMessageCompat(message), source, mainFrame, proxy);
    long end = System.currentTimeMillis() + waitMillis;
    do {
      // Runs the main looper's pending tasks so replies posted to it can be delivered. Between
      // passes the thread sleeps, which leaves time for work on other threads.
      shadowOf(Looper.getMainLooper()).idle();
      for (Invocation call : mockingDetails(proxy).getInvocations()) {
        // Returns the first argument of the first call made on the proxy, which is the reply
        // string.
        return call.getArgument(0);
      }
      Thread.sleep(5);
    } while (System.currentTimeMillis() < end);
    return null;
  }

  /** A reply to the trusted page, which must come. */
  JSONObject ask(String bridge, JSONObject message) throws Exception {
    // A long wait, because these replies may involve a round trip to the server.
    String reply = post(bridge, message.toString(), ORIGIN, true, 20000);
    if (reply == null) throw new AssertionError("no reply to " + message);
    return new JSONObject(reply);
  }

  JSONObject read(String operation, String room, String post, String before) throws Exception {
    // Every field is always present because the read bridge ignores a message that lacks one, as
    // PublicCommunityBridgeTest's malformed list shows.
    return ask("XiwenPublicRead", new JSONObject().put("id", "r1").put("operation", operation)
        .put("room", room).put("post", post).put("before", before));
  }

  static JSONObject writeMessage(String operation, String requestId, String kind, String room,
      String post, String text, boolean retry) throws Exception {
    return new JSONObject().put("id", "w1").put("operation", operation)
        .put("requestId", requestId).put("kind", kind).put("room", room).put("post", post)
        .put("text", text).put("retry", retry);
  }

  /** The body of a write's reply, whose status is checked. */
  JSONObject write(int status, JSONObject message) throws Exception {
    JSONObject reply = ask("XiwenGuestWrite", message);
    // A reply carries a numeric status and a body string. The body is parsed as JSON even when the
    // status is 0, because refusals carry a code there.
    if (reply.getInt("status") != status) throw new AssertionError(reply.toString());
    return new JSONObject(reply.getString("body"));
  }
}
