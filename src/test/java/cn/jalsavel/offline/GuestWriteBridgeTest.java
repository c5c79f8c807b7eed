/*
 * Exercises the guest write bridge through Page, which starts MainActivity with a faked WebView
 * runtime, against the CommunityServer that is started before each test and stopped after it.
 * Posts, replies, the local queue operations (restore, records, clearDone) and the refusal codes
 * are all checked through Page.write. That method asserts the reply's status and returns its
 * parsed body. Three tests drive GuestSubmission directly instead: they pair the in-memory Memory
 * storage with hand-made Transports to pin down token handling, 401 handling and the 64-entry
 * limit. A new Page clears the bridge's shared engine, so building one mid-test plays a restarted
 * process.
 */
package cn.jalsavel.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import community.CommunityServer;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public final class GuestWriteBridgeTest {
  /**
   * Sixteen characters repeated four times give a 64-character lowercase hex string, the shape of
   * post ids and of the token and actor suffixes that sessions carry.
   */
  private static final String HEX = "0123456789abcdef".repeat(4);
  private final CommunityServer server = new CommunityServer();
  private Page page;

  @Before
  public void start() throws Exception {
    server.start();
    // Each test gets a fresh Page, and with it a cleared shared engine, so no engine from an
    // earlier test is reused.
    page = new Page();
  }

  @After
  public void stop() {
    server.stop();
  }

  /**
   * A submit message for a post in the room "聊天室". The post field stays empty because only replies
   * name a parent post.
   */
  private static JSONObject post(String requestId, String text, boolean retry) throws Exception {
    return Page.writeMessage("submit", requestId, "post", "聊天室", "", text, retry);
  }

  /**
   * An operation that works on the local queue alone. Every other field is empty and retry is
   * false, because ignoresMessagesWhoseFieldsDontFitTheOperation shows that such a message with a
   * filled field or an extra key gets no reply.
   */
  private static JSONObject local(String operation) throws Exception {
    return Page.writeMessage(operation, "", "", "", "", "", false);
  }

  /**
   * Reads the first page of "聊天室" through the public read bridge. The server pages by three,
   * newest first, so the tests that use this keep the room at three posts or fewer.
   */
  private JSONArray room() throws Exception {
    JSONObject reply = page.read("list", "聊天室", "", "");
    return new JSONObject(reply.getString("body")).getJSONArray("posts");
  }

  private static String id() {
    // A new request id for each write, so the server's replay of answered ids never mixes two
    // sends.
    return UUID.randomUUID().toString();
  }

  /** One post done, then one whose result is unknown because the server went away. */
  private void oneDoneOneUnknown() throws Exception {
    page.write(201, post(id(), "已发出", false));
    // With the server gone, the next send can't learn whether it landed. It therefore comes back
    // with status 0 and RESULT_UNKNOWN, and countsRecords shows that the entry is kept.
    server.stop();
    assertEquals("RESULT_UNKNOWN", page.write(0, post(id(), "未知", false)).getString("code"));
    // Restarted so that the reads and writes that follow reach the server again.
    server.start();
  }

  @Test
  public void postsInARoom() throws Exception {
    String id = page.write(201, post(id(), "大家好", false)).getString("id");
    // Post ids are the server's 32 random bytes written as lowercase hex.
    assertTrue(id.matches("[a-f0-9]{64}"));
    // The only post in the room sits at index 0 of the newest-first list.
    assertEquals(id, room().getJSONObject(0).getString("id"));
    assertEquals("大家好", room().getJSONObject(0).getString("text"));
  }

  @Test
  public void repliesToAPost() throws Exception {
    String post = page.write(201, post(id(), "请教", false)).getString("id");
    // A reply names its parent post and no room. The server answers it with {"ok":true} instead of
    // an id.
    JSONObject reply = Page.writeMessage("submit", id(), "reply", "", post, "多喝水", false);
    assertTrue(page.write(201, reply).getBoolean("ok"));
    // The detail read returns the post together with the first page of its replies.
    JSONObject detail = new JSONObject(page.read("detail", "", post, "").getString("body"));
    assertEquals("多喝水", detail.getJSONArray("replies").getJSONObject(0).getString("text"));
  }

  @Test
  public void retriesAnUnknownSendOnlyWhenAskedAndAfterARestart() throws Exception {
    // Done while the server is still up, like the first post in oneDoneOneUnknown, so that the
    // guest already has an identity when the send below fails.
    page.write(200, local("restore"));
    server.stop();
    String requestId = id();
    assertEquals("RESULT_UNKNOWN", page.write(0, post(requestId, "断线", false)).getString("code"));
    server.start();
    // Resending an unknown entry with retry false is refused, even though the server is back.
    assertEquals("RETRY_REQUIRED", page.write(0, post(requestId, "断线", false)).getString("code"));

    // A new Page plays a restarted process. The retained count of 1 shows that the unknown entry
    // was reloaded from storage.
    page = new Page();
    assertEquals(1, page.write(200, local("records")).getInt("retained"));
    page.write(201, post(requestId, "断线", true));
    page.write(201, post(requestId, "断线", true));
    // Two retries of one request id still give one post: the first send never reached the server,
    // and a later send of an answered id gets the first answer again.
    assertEquals(1, room().length());
  }

  @Test
  public void countsRecords() throws Exception {
    oneDoneOneUnknown();
    JSONObject records = page.write(200, local("records"));
    // Total 2 counts both entries, done 1 counts the post that landed, and retained 1 counts the
    // unknown one.
    assertEquals(2, records.getInt("total"));
    assertEquals(1, records.getInt("done"));
    assertEquals(1, records.getInt("retained"));
  }

  @Test
  public void clearsDoneSubmissions() throws Exception {
    oneDoneOneUnknown();
    // clearDone answers with the counts left after clearing, so only the unknown entry remains.
    JSONObject left = page.write(200, local("clearDone"));
    assertEquals(1, left.getInt("total"));
    assertEquals(0, left.getInt("done"));
    assertEquals(1, page.write(200, local("records")).getInt("retained"));
  }

  @Test
  public void renewsTheGuestIdentity() throws Exception {
    page.write(201, post(id(), "旧身份", false));
    // Restore answers ok, and the next post goes out under a new actor.
    assertTrue(page.write(200, local("restore")).getBoolean("ok"));
    page.write(201, post(id(), "新身份", false));
    JSONArray posts = room();
    // Newest first, so index 0 is the post made after the restore. The authors differ because each
    // server session gets its own random actor.
    assertEquals("新身份", posts.getJSONObject(0).getString("text"));
    assertNotEquals(posts.getJSONObject(1).getString("author"),
        posts.getJSONObject(0).getString("author"));
  }

  @Test
  public void rejectsBadInputAndConflictsAndAnswersDoneRequestsFromTheQueue() throws Exception {
    // Whitespace-only text is refused with status 0 and INVALID_INPUT.
    assertEquals("INVALID_INPUT", page.write(0, post(id(), " ", false)).getString("code"));
    // A reply that also names a room doesn't fit the reply shape and is refused the same way.
    JSONObject roomedReply = Page.writeMessage("submit", id(), "reply", "聊天室", HEX, "回复", false);
    assertEquals("INVALID_INPUT", page.write(0, roomedReply).getString("code"));

    String requestId = id();
    String first = page.write(201, post(requestId, "一次", false)).getString("id");
    // The same request id with different text is a conflict.
    assertEquals("REQUEST_CONFLICT", page.write(0, post(requestId, "两次", false)).getString("code"));
    server.stop();
    // With the server down, resending the same request id with the same text still answers 201 and
    // the first id, so a done entry is answered from the local queue.
    assertEquals(first, page.write(201, post(requestId, "一次", false)).getString("id"));
    server.start();
    assertEquals(1, room().length());
  }

  @Test
  public void requiresANewIdentityOnceTheServerRefusesTheActorOrRestoreReplacedIt()
      throws Exception {
    // Direct use of GuestSubmission, with storage in memory and a server that refuses every write.
    GuestSubmission refused = new GuestSubmission(new Memory(), new Refusing());
    String requestId = id();
    // A first 401 comes back as a result and is not thrown.
    assertEquals(401, refused.submit(requestId, "post", "广场", "", "文字", false).status);
    // Retrying that request id after the actor was refused throws IDENTITY_REQUIRED.
    GuestSubmission.Problem again = assertThrows(GuestSubmission.Problem.class,
        () -> refused.submit(requestId, "post", "广场", "", "文字", true));
    assertEquals("IDENTITY_REQUIRED", again.code);

    // Same rule through the bridge: an entry left unknown under one identity can't be retried once
    // a later restore has replaced that identity.
    page.write(200, local("restore"));
    server.stop();
    String unknown = id();
    page.write(0, post(unknown, "旧身份的草稿", false));
    server.start();
    page.write(200, local("restore"));
    assertEquals("IDENTITY_REQUIRED",
        page.write(0, post(unknown, "旧身份的草稿", true)).getString("code"));
  }

  @Test
  public void asksForANewSessionAfterAMalformedOne() throws Exception {
    // The first session handed out carries a malformed token and the second a well-formed one.
    String[] tokens = {"mg1_malformed", "mg1_" + HEX};
    StringBuilder sent = new StringBuilder();
    GuestSubmission submission = new GuestSubmission(new Memory(), new GuestSubmission.Transport() {
      private int created;

      @Override
      public GuestSubmission.Session create() {
        // Each create call returns the next token, so a second session is only made if the first
        // is discarded.
        return new GuestSubmission.Session(
            tokens[created++], "mini-guest-" + HEX, System.currentTimeMillis() + 60_000);
      }

      @Override
      public GuestSubmission.Result post(String path, String body, String token) {
        sent.append(token);
        return new GuestSubmission.Result(201, "{}");
      }
    });
    // The malformed token makes the first submit fail with IOException.
    assertThrows(IOException.class, () -> submission.submit(id(), "post", "广场", "", "文字", false));
    submission.submit(id(), "post", "广场", "", "文字", false);
    // Only the good token was ever sent, so the malformed one never reached post, and the second
    // submit asked for a new session.
    assertEquals("mg1_" + HEX, sent.toString());
  }

  @Test
  public void refusesANewEntryPastSixtyFour() throws Exception {
    GuestSubmission full = new GuestSubmission(new Memory(), new Refusing());
    // Each of these 64 entries ends in a 401, yet each still takes a place in the local queue.
    for (int index = 0; index < 64; index++) full.submit(id(), "post", "广场", "", "文字", false);
    GuestSubmission.Problem problem = assertThrows(GuestSubmission.Problem.class,
        () -> full.submit(id(), "post", "广场", "", "文字", false));
    // The 65th entry is refused locally with LOCAL_QUEUE_FULL.
    assertEquals("LOCAL_QUEUE_FULL", problem.code);
  }

  @Test
  public void ignoresMessagesWhoseFieldsDontFitTheOperation() throws Exception {
    // In order: records carrying text, clearDone with retry true, an operation the bridge doesn't
    // know, and records with an extra key.
    JSONObject[] misfits = {
        Page.writeMessage("records", "", "", "", "", "文字", false),
        Page.writeMessage("clearDone", "", "", "", "", "", true),
        Page.writeMessage("delete", "", "", "", "", "", false),
        local("records").put("extra", ""),
    };
    for (JSONObject message : misfits) {
      // Null means no reply came within 500 ms.
      assertNull(message.toString(),
          page.post("XiwenGuestWrite", message.toString(), Page.ORIGIN, true, 500));
    }
  }

  private static final class Memory implements GuestSubmission.Storage {
    private byte[] saved;

    @Override
    public byte[] read() {
      // Gives null until the first save, as storage that was never written would.
      return saved;
    }

    @Override
    public void save(byte[] value) {
      saved = value;
    }
  }

  /** A server that answers every write 401, as it does for an expired token. */
  private static final class Refusing implements GuestSubmission.Transport {
    @Override
    public GuestSubmission.Session create() {
      // A well-formed session that lasts one minute.
      return new GuestSubmission.Session(
          "mg1_" + HEX, "mini-guest-" + HEX, System.currentTimeMillis() + 60_000);
    }

    @Override
    public GuestSubmission.Result post(String path, String body, String token) {
      // Every write gets 401 and the server's UNAUTHORIZED body.
      return new GuestSubmission.Result(401, "{\"code\":\"UNAUTHORIZED\"}");
    }
  }
}
