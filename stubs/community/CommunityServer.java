/*
 * Stand-in for the community server at https://community.example, which can't be had here. It
 * serves, in memory, the guest session, post and reply endpoints and the public reads that the app
 * calls, on the JDK's HttpsServer at 127.0.0.1:443. The tests start it; the build's hosts file
 * points community.example at this machine, and javax.net.ssl.keyStore holds its certificate.
 */
package community;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CommunityServer {
  /** Small, so that a few posts already reach a second page. */
  static final int PAGE = 3;
  static final long SESSION_MILLIS = 60 * 60 * 1000;
  static final List<String> ROOMS = List.of("广场", "新手交流", "找穴位", "聊天室");
  static final Comparator<Item> NEWEST_FIRST = Comparator.<Item>comparingLong(item -> item.createdAt)
      .thenComparing(item -> item.id).reversed();

  /** A post (with a room) or a reply (without). */
  static final class Item {
    String id;
    String room;
    String text;
    String author;
    long createdAt;
    final List<Item> replies = new ArrayList<>();
  }

  /** A session's actor and expiry, by token. */
  private final Map<String, Object[]> sessions = new HashMap<>();
  private final Map<String, Item> posts = new HashMap<>();
  /** The answer each request id got, given again when it comes back. */
  private final Map<String, Object[]> answered = new HashMap<>();
  private final SecureRandom random = new SecureRandom();
  private HttpsServer server;

  public void start() throws Exception {
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
    server.createContext("/", this::handle);
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  private synchronized void handle(HttpExchange exchange) throws IOException {
    Object[] answer;
    try {
      answer = route(exchange);
    } catch (JSONException | IllegalArgumentException malformed) {
      answer = error(400, "INVALID_INPUT");
    }
    byte[] body = answer[1].toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders((int) answer[0], body.length);
    try (OutputStream output = exchange.getResponseBody()) {
      output.write(body);
    }
  }

  private Object[] route(HttpExchange exchange) throws IOException, JSONException {
    String path = exchange.getRequestURI().getRawPath();
    boolean post = "POST".equals(exchange.getRequestMethod());
    if (post && path.equals("/api/mini/guest/session")) {
      String token = "mg1_" + hex();
      String actor = "mini-guest-" + hex();
      long expires = System.currentTimeMillis() + SESSION_MILLIS;
      sessions.put(token, new Object[] {actor, expires});
      return new Object[] {200, new JSONObject().put("scope", "mini-guest").put("token", token)
          .put("actor", new JSONObject().put("id", actor)).put("expires", expires)};
    }
    if (post && path.equals("/api/mini/guest/community/posts")) {
      return write(exchange, null);
    }
    if (post && path.matches("/api/mini/guest/community/posts/[a-f0-9]{64}/replies")) {
      return write(exchange, path.split("/")[6]);
    }
    Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
    String before = query.getOrDefault("before", "");
    if (!post && path.equals("/api/community/posts")) {
      String room = query.getOrDefault("room", "");
      if (!ROOMS.contains(room)) return error(400, "INVALID_INPUT");
      List<Item> found = new ArrayList<>();
      for (Item item : posts.values()) {
        if (item.room.equals(room)) found.add(item);
      }
      return new Object[] {200, page(new JSONObject(), "posts", found, before)};
    }
    if (!post && path.matches("/api/community/posts/[a-f0-9]{64}")) {
      Item item = posts.get(path.substring("/api/community/posts/".length()));
      if (item == null) return error(404, "NOT_FOUND");
      JSONObject detail = new JSONObject().put("post", json(item));
      return new Object[] {200, page(detail, "replies", item.replies, before)};
    }
    return error(404, "NOT_FOUND");
  }

  private Object[] write(HttpExchange exchange, String postId)
      throws IOException, JSONException {
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    Object[] session = authorization == null || !authorization.startsWith("Bearer ")
        ? null : sessions.get(authorization.substring("Bearer ".length()));
    if (session == null || (long) session[1] <= System.currentTimeMillis()) {
      return error(401, "UNAUTHORIZED");
    }
    JSONObject request = new JSONObject(
        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    if (!session[0].equals(request.optString("expectedUserId"))) {
      return error(409, "USER_MISMATCH");
    }
    String requestId = request.getString("requestId");
    Object[] seen = answered.get(requestId);
    if (seen != null) return seen;
    String text = request.getString("text");
    String room = postId == null ? request.getString("room") : null;
    Object[] answer;
    if (text.trim().isEmpty() || text.length() > 2000 || room != null && !ROOMS.contains(room)) {
      answer = error(400, "INVALID_INPUT");
    } else if (postId != null && !posts.containsKey(postId)) {
      answer = error(404, "NOT_FOUND");
    } else {
      Item item = new Item();
      item.id = hex();
      item.room = room;
      item.text = text;
      item.author = (String) session[0];
      item.createdAt = System.currentTimeMillis();
      if (postId == null) {
        posts.put(item.id, item);
        answer = new Object[] {201, new JSONObject().put("id", item.id)};
      } else {
        posts.get(postId).replies.add(item);
        answer = new Object[] {201, new JSONObject().put("ok", true)};
      }
    }
    answered.put(requestId, answer);
    return answer;
  }

  /** Puts under key, newest first, the items older than the cursor, and the next page's cursor. */
  private static JSONObject page(JSONObject into, String key, List<Item> items, String before)
      throws JSONException {
    if (!before.matches("(?:[0-9]{1,16}\\.[a-f0-9]{64})?")) {
      throw new IllegalArgumentException("cursor");
    }
    Item shownLast = before.isEmpty() ? null : cursor(before);
    List<Item> older = new ArrayList<>();
    for (Item item : items) {
      if (shownLast == null || NEWEST_FIRST.compare(item, shownLast) > 0) older.add(item);
    }
    older.sort(NEWEST_FIRST);
    JSONArray shown = new JSONArray();
    for (Item item : older.subList(0, Math.min(PAGE, older.size()))) shown.put(json(item));
    Item last = older.size() > PAGE ? older.get(PAGE - 1) : null;
    return into.put(key, shown).put("next", last == null ? "" : last.createdAt + "." + last.id);
  }

  private static Item cursor(String before) {
    Item item = new Item();
    item.createdAt = Long.parseLong(before.substring(0, before.indexOf('.')));
    item.id = before.substring(before.indexOf('.') + 1);
    return item;
  }

  private static JSONObject json(Item item) throws JSONException {
    JSONObject json = new JSONObject().put("id", item.id).put("text", item.text)
        .put("author", item.author).put("createdAt", item.createdAt);
    return item.room == null ? json : json.put("room", item.room).put("replies", item.replies.size());
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> values = new HashMap<>();
    if (raw == null) return values;
    for (String pair : raw.split("&")) {
      String[] parts = pair.split("=", 2);
      values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
          parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
    }
    return values;
  }

  private static Object[] error(int status, String code) {
    return new Object[] {status, "{\"code\":\"" + code + "\"}"};
  }

  private String hex() {
    byte[] bytes = new byte[32];
    random.nextBytes(bytes);
    StringBuilder hex = new StringBuilder();
    for (byte next : bytes) hex.append(String.format("%02x", next));
    return hex.toString();
  }
}
