/*
 * Keeps a persisted queue of up to 64 guest posts and replies, keyed by request id, together with
 * one cached guest session, so that a submission can be retried without being sent twice. The
 * constructor rebuilds the entries and the session from the Storage bytes, and each state change
 * writes the whole state back through save. submit checks its input, then reuses or creates an
 * Entry. It marks the entry unknown and saves before posting, and afterwards it stores the
 * server's status and saves again. records, clearDone, restore and submit are synchronized on the
 * instance, so they never interleave on the shared map.
 */
package cn.jalsavel.offline;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

final class GuestSubmission {
  /**
   * read may return null, which the constructor treats as an empty queue with no session; save
   * replaces the whole stored state at once.
   */
  interface Storage {
    byte[] read() throws IOException;

    void save(byte[] value) throws IOException;
  }

  /**
   * create obtains a new guest session; post sends a prepared JSON body to a path with the session
   * token and returns the status and body.
   */
  interface Transport {
    Session create() throws Exception;

    Result post(String path, String body, String token) throws Exception;
  }

  static final class Session {
    String token;
    String actor;
    long expires;

    Session(String token, String actor, long expires) {
      this.token = token;
      this.actor = actor;
      this.expires = expires;
    }
  }

  /**
   * state is "unknown" while the outcome is not known, "done" after a 201, or "identity" after a
   * 401 or 409; status and response keep the last server answer.
   */
  static final class Entry {
    String path;
    String room;
    String text;
    String body;
    String actor;
    String state;
    int status;
    String response;
  }

  static final class Result {
    int status;
    String body;

    Result(int status, String body) {
      this.status = status;
      this.body = body;
    }
  }

  /**
   * code is the short reason reported to the page, such as INVALID_INPUT or RESULT_UNKNOWN.
   */
  static final class Problem extends Exception {
    final String code;

    Problem(String code) {
      super(code);
      this.code = code;
    }
  }

  private final Storage storage;
  private final Transport transport;
  /**
   * Insertion order lets save write the entries in the same order the constructor later reads
   * them.
   */
  private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();
  /**
   * Stays null until restore or submit obtains a session; it is persisted alongside the entries.
   */
  private Session session;

  GuestSubmission(Storage storage, Transport transport) throws IOException {
    this.storage = storage;
    this.transport = transport;
    byte[] data = storage.read();
    if (data == null) {
      return;
    }
    // Rejects stored data larger than 1 MiB before any parsing.
    if (data.length > 1048576) {
      throw new IOException("Storage oversized");
    }
    try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
      // Layout version 1 is the only one accepted, and save always writes 1.
      if (in.readInt() != 1) {
        throw new IOException("Storage version");
      }
      if (in.readBoolean()) {
        session = new Session(in.readUTF(), in.readUTF(), in.readLong());
      }
      int count = in.readInt();
      if (count < 0 || count > 64) {
        throw new IOException("Entry count");
      }
      for (int index = 0; index < count; index += 1) {
        String id = in.readUTF();
        Entry entry = new Entry();
        // Fields are read in the order save writes them (path, text, room, body, actor, state);
        // changing one side alone misreads every following entry.
        entry.path = in.readUTF();
        entry.text = in.readUTF();
        entry.room = in.readUTF();
        entry.body = in.readUTF();
        entry.actor = in.readUTF();
        entry.state = in.readUTF();
        entry.status = in.readInt();
        entry.response = in.readUTF();
        entries.put(id, entry);
      }
    }
  }

  static String quote(String value) {
    StringBuilder output = new StringBuilder().append('"');
    for (char next : value.toCharArray()) {
      if (next == '"' || next == '\\') {
        output.append('\\').append(next);
      } else if (next < 32) {
        output.append(String.format(Locale.ROOT, "\\u%04x", (int) next));
      } else {
        output.append(next);
      }
    }
    return output.append('"').toString();
  }

  /**
   * writeUTF throws on null, so every string field of the session and of each Entry must be set
   * before save runs.
   */
  private void save() throws IOException {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    try (DataOutputStream out = new DataOutputStream(buffer)) {
      out.writeInt(1);
      out.writeBoolean(session != null);
      if (session != null) {
        out.writeUTF(session.token);
        out.writeUTF(session.actor);
        out.writeLong(session.expires);
      }
      out.writeInt(entries.size());
      for (Map.Entry<String, Entry> item : entries.entrySet()) {
        Entry value = item.getValue();
        out.writeUTF(item.getKey());
        String[] values = {value.path, value.text, value.room, value.body, value.actor, value.state};
        for (String part : values) {
          out.writeUTF(part);
        }
        out.writeInt(value.status);
        out.writeUTF(value.response);
      }
    }
    storage.save(buffer.toByteArray());
  }

  /**
   * For example, 5 entries with 2 done gives {"total":5,"done":2,"retained":3}.
   */
  synchronized Result records() {
    int done = 0;
    for (Entry entry : entries.values()) {
      if ("done".equals(entry.state)) {
        done += 1;
      }
    }
    int total = entries.size();
    return new Result(200, "{\"total\":" + total + ",\"done\":" + done + ",\"retained\":" + (total - done) + "}");
  }

  synchronized Result clearDone() throws IOException {
    // The copy lets a failed save put the removed entries back, which keeps memory matching what
    // is on disk.
    LinkedHashMap<String, Entry> previous = new LinkedHashMap<>(entries);
    entries.entrySet().removeIf(item -> "done".equals(item.getValue().state));
    try {
      save();
    } catch (IOException error) {
      entries.clear();
      entries.putAll(previous);
      throw error;
    }
    return records();
  }

  synchronized Result restore() throws Exception {
    // Always fetches a new session, even when one is cached, and accepts it only if the token and
    // actor match their formats and it has not expired.
    Session created = transport.create();
    if (
        created == null
          || !created.token.matches("mg1_[a-f0-9]{64}")
          || !created.actor.matches("mini-guest-[a-f0-9]{64}")
          || created.expires <= System.currentTimeMillis()
    ) {
      throw new IOException("Invalid session");
    }
    // If save fails, the old session is put back, so memory never holds a session that was not
    // persisted.
    Session previous = session;
    session = created;
    try {
      save();
    } catch (IOException error) {
      session = previous;
      throw error;
    }
    return new Result(200, "{\"ok\":true}");
  }

  synchronized Result submit(
      String requestId,
      String kind,
      String room,
      String postId,
      String rawText,
      boolean retry
  ) throws Exception {
    // requestId must be 16 to 80 letters, digits or hyphens; the text needs a non-blank character
    // and at most 2000 chars.
    if (
        requestId == null
          || !requestId.matches("[A-Za-z0-9-]{16,80}")
          || rawText == null
          || rawText.trim().isEmpty()
          || rawText.length() > 2000
    ) {
      throw new Problem("INVALID_INPUT");
    }
    String path;
    // A post needs one of four fixed room names and an empty post id; a reply needs an empty room
    // and a 64-hex post id.
    if (
        "post".equals(kind)
          && Arrays.asList("广场", "新手交流", "找穴位", "聊天室").contains(room)
          && postId.isEmpty()
    ) {
      path = "/api/mini/guest/community/posts";
    } else if (
        "reply".equals(kind)
          && room.isEmpty()
          && postId.matches("[a-f0-9]{64}")
    ) {
      path = "/api/mini/guest/community/posts/" + postId + "/replies";
    } else {
      throw new Problem("INVALID_INPUT");
    }

    // A known request id must describe the same submission. A done entry replays its stored result
    // with no network call, and an unknown one is resent only when retry is true.
    Entry entry = entries.get(requestId);
    if (entry != null) {
      if (!entry.path.equals(path) || !entry.text.equals(rawText) || !entry.room.equals(room)) {
        throw new Problem("REQUEST_CONFLICT");
      }
      if ("done".equals(entry.state)) {
        return new Result(entry.status, entry.response);
      }
      if ("identity".equals(entry.state)) {
        throw new Problem("IDENTITY_REQUIRED");
      }
      if (!retry) {
        throw new Problem("RETRY_REQUIRED");
      }
    }

    // The session is created and persisted lazily; an invalid one is reset to null so the next
    // call tries again.
    if (session == null) {
      session = transport.create();
      if (
          session == null
            || !session.token.matches("mg1_[a-f0-9]{64}")
            || !session.actor.matches("mini-guest-[a-f0-9]{64}")
            || session.expires <= System.currentTimeMillis()
      ) {
        session = null;
        throw new IOException("Invalid session");
      }
      save();
    }
    // An expired session, or one whose actor differs from the actor stored in the entry, cannot
    // resend it, because the body names that stored actor as expectedUserId.
    if (session.expires <= System.currentTimeMillis() || entry != null && !session.actor.equals(entry.actor)) {
      throw new Problem("IDENTITY_REQUIRED");
    }

    if (entry == null) {
      // New entries are refused at 64, the limit the loader also enforces; clearDone frees slots.
      if (entries.size() >= 64) {
        throw new Problem("LOCAL_QUEUE_FULL");
      }
      entry = new Entry();
      entry.path = path;
      entry.room = room;
      entry.text = rawText;
      entry.actor = session.actor;
      // A reply body looks like {"text":"hi","expectedUserId":"mini-guest-…","requestId":"…"}, and
      // a post puts "room" first.
      entry.body = new StringBuilder()
          .append("{")
          .append("post".equals(kind) ? "\"room\":" + quote(room) + "," : "")
          .append("\"text\":")
          .append(quote(rawText))
          .append(",\"expectedUserId\":")
          .append(quote(entry.actor))
          .append(",\"requestId\":")
          .append(quote(requestId))
          .append("}")
          .toString();
      entry.response = "";
      entries.put(requestId, entry);
    }

    // Saving the unknown state before the request means that, if the process dies mid-request, the
    // entry survives and can only be resent with retry.
    entry.state = "unknown";
    save();
    Result result;
    // Any transport failure leaves the entry unknown, since the server may or may not have
    // accepted it.
    try {
      result = transport.post(entry.path, entry.body, session.token);
    } catch (Exception error) {
      throw new Problem("RESULT_UNKNOWN");
    }
    entry.status = result.status;
    entry.response = result.body;
    // 201 marks the entry done; 401 or 409 requires a restore; any other status leaves it unknown
    // and retryable.
    entry.state = result.status == 201 ? "done" : result.status == 401 || result.status == 409 ? "identity" : "unknown";
    save();
    return result;
  }
}
