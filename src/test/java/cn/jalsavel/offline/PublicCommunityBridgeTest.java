/*
 * Drives the public read bridge through Page against CommunityServer, which pages by three, newest
 * first. Posts are created through the guest write bridge, then listed by room and opened with
 * their replies, following each next cursor. Also checked are the messages that get no reply at
 * all: a wrong origin, a subframe, malformed fields, or a page whose fragment differs. The
 * remaining checks cover server errors, which are passed on with their status, and failed reads:
 * PublicCommunityClient refuses redirects and HTML with IOException, and an unreachable server
 * answers status 0 with an empty body.
 */
package cn.jalsavel.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import android.net.Uri;

import community.CommunityServer;

import java.io.IOException;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public final class PublicCommunityBridgeTest {
  private final CommunityServer server = new CommunityServer();
  private Page page;

  @Before
  public void start() throws Exception {
    server.start();
    page = new Page();
  }

  @After
  public void stop() {
    server.stop();
  }

  private String write(String kind, String room, String post, String text) throws Exception {
    JSONObject body = page.write(201, Page.writeMessage(
        "submit", UUID.randomUUID().toString(), kind, room, post, text, false));
    // optString gives "" for replies, whose body holds only ok.
    return body.optString("id");
  }

  private static JSONObject body(JSONObject reply) throws Exception {
    // The whole reply goes into the failure message, so a wrong status shows its body.
    assertEquals(reply.toString(), 200, reply.getInt("status"));
    return new JSONObject(reply.getString("body"));
  }

  private static String texts(JSONArray items) throws Exception {
    StringBuilder texts = new StringBuilder();
    for (int index = 0; index < items.length(); index++) {
      texts.append(items.getJSONObject(index).getString("text")).append(' ');
    }
    // Texts are joined by single spaces in the order the server gave them.
    return texts.toString().trim();
  }

  @Test
  public void listsARoomPageByPage() throws Exception {
    // Four posts: 穴位3 is the newest and 穴位0 the oldest.
    for (int index = 0; index < 4; index++) write("post", "找穴位", "", "穴位" + index);
    // A post in another room must not appear in this room's list.
    write("post", "广场", "", "别的房间");
    JSONObject first = body(page.read("list", "找穴位", "", ""));
    // With four posts and a page of three, the next cursor names the third one shown, 穴位1, as
    // "createdAt.id".
    assertEquals("穴位3 穴位2 穴位1", texts(first.getJSONArray("posts")));
    JSONObject second = body(page.read("list", "找穴位", "", first.getString("next")));
    assertEquals("穴位0", texts(second.getJSONArray("posts")));
    // Only 穴位0 is older than that cursor. One item doesn't exceed the page, so next is empty.
    assertEquals("", second.getString("next"));
  }

  @Test
  public void opensAPostWithItsRepliesPageByPage() throws Exception {
    String post = write("post", "新手交流", "", "怎么找合谷");
    for (int index = 0; index < 4; index++) write("reply", "", post, "回复" + index);
    JSONObject first = body(page.read("detail", "", post, ""));
    assertEquals("怎么找合谷", first.getJSONObject("post").getString("text"));
    // The replies count is the post's total of 4, not the size of the page.
    assertEquals(4, first.getJSONObject("post").getInt("replies"));
    assertEquals("回复3 回复2 回复1", texts(first.getJSONArray("replies")));
    JSONObject second = body(page.read("detail", "", post, first.getString("next")));
    assertEquals("回复0", texts(second.getJSONArray("replies")));
  }

  @Test
  public void untrustedSendersAndMalformedMessagesGetNoReply() throws Exception {
    String hex = "0123456789abcdef".repeat(4);
    String good = "{\"id\":\"r1\",\"operation\":\"list\",\"room\":\"广场\",\"post\":\"\",\"before\":\"\"}";
    // A sender from another origin gets no reply.
    assertNull(page.post("XiwenPublicRead", good, Uri.parse("https://other.example"), true, 500));
    // A message from a subframe gets no reply either, even from the right origin.
    assertNull(page.post("XiwenPublicRead", good, Page.ORIGIN, false, 500));
    // In order: no before field, an extra key, a room outside the server's list, a post id that
    // isn't 64 hex characters, and a cursor with a trailing character.
    String[] malformed = {
        "{\"id\":\"r1\",\"operation\":\"list\",\"room\":\"广场\",\"post\":\"\"}",
        "{\"id\":\"r1\",\"operation\":\"list\",\"room\":\"广场\",\"post\":\"\",\"before\":\"\",\"x\":\"\"}",
        "{\"id\":\"r1\",\"operation\":\"list\",\"room\":\"别处\",\"post\":\"\",\"before\":\"\"}",
        "{\"id\":\"r1\",\"operation\":\"detail\",\"room\":\"\",\"post\":\"12\",\"before\":\"\"}",
        "{\"id\":\"r1\",\"operation\":\"list\",\"room\":\"广场\",\"post\":\"\",\"before\":\"1." + hex + "x\"}",
    };
    for (String message : malformed) {
      assertNull(message, page.post("XiwenPublicRead", message, Page.ORIGIN, true, 500));
    }
    // Same asset page with a different fragment. Only the exact community URL is accepted, so the
    // read below gets no reply.
    page.web.loadUrl("https://appassets.androidplatform.net/assets/public/app.html#other");
    assertNull(page.post("XiwenPublicRead", good, Page.ORIGIN, true, 500));
  }

  @Test
  public void errorsArePassedOnAndFailedReadsAnswerStatusZero() throws Exception {
    // A well-formed id that no post has. The server's 404 and its NOT_FOUND body are passed
    // through.
    JSONObject missing = page.read("detail", "", "ab".repeat(32), "");
    assertEquals(404, missing.getInt("status"));
    assertEquals("NOT_FOUND", new JSONObject(missing.getString("body")).getString("code"));

    HttpsURLConnection redirect = mock(HttpsURLConnection.class);
    when(redirect.getResponseCode()).thenReturn(302);
    // The connection factory returns the mock, so the client sees a 302. It raises IOException and
    // doesn't follow the redirect.
    assertThrows(IOException.class,
        () -> new PublicCommunityClient(url -> redirect).read("list", "广场", "", ""));
    HttpsURLConnection html = mock(HttpsURLConnection.class);
    when(html.getResponseCode()).thenReturn(200);
    when(html.getContentType()).thenReturn("text/html");
    // A 200 whose content type is HTML is refused too.
    assertThrows(IOException.class,
        () -> new PublicCommunityClient(url -> html).read("list", "广场", "", ""));

    server.stop();
    JSONObject unreachable = page.read("list", "广场", "", "");
    // With the server down, the read still gets a reply, with status 0 and an empty body.
    assertEquals(0, unreachable.getInt("status"));
    assertEquals("", unreachable.getString("body"));
    server.start();
  }
}
