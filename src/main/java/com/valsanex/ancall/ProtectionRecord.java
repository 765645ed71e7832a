/*
 * Keeps per-call protection records for one user. An instance collects a call's number and
 * timestamps, takes its call and user ids from the first "CB PLATFORM_CALL " log line, and saves
 * them as JSON in the "protection_records" shared preferences under "user:id". Static helpers look
 * up, list and match records, and finish a call by moving mixed audio and a transcript into
 * per-user media files. They also delete a record by writing a "deleted:" marker, which save, find
 * and finish each check. Save, delete and the write phase of finish all lock the class, so a
 * deletion cannot interleave with them.
 */
package com.valsanex.ancall;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class ProtectionRecord {
  static final String SESSION = "PLATFORM_CALL ";
  String id = "", user = "", number = "";
  /**
   * started defaults to construction time. connected and ended stay 0, meaning unknown, until
   * capture sets them.
   */
  long started = System.currentTimeMillis(), connected, ended;

  /**
   * Merges new data. Only a non-empty number and positive times overwrite, so a later call with
   * missing data keeps earlier values. ended is set at the first disconnect and is not moved by
   * later ones.
   */
  void capture(String number, long started, long connected, boolean disconnected, long now) {
    if (number != null && !number.isEmpty()) this.number = number;
    if (started > 0) this.started = started;
    if (connected > 0) this.connected = connected;
    if (disconnected && ended == 0) ended = now;
  }

  /**
   * Any exception from JSON parsing, a missing key or PlatformClient.identifier returns false.
   * Because the ids are checked before id is tested, a bad line never marks the record bound.
   */
  boolean bind(String line) {
    if (!line.startsWith("CB " + SESSION)) return false;
    try {
      JSONObject p = new JSONObject(line.substring(("CB " + SESSION).length()));
      String callId = PlatformClient.identifier(p.getString("call_id"));
      String userId = PlatformClient.identifier(p.getString("user_id"));
      // Once an id is held, later session lines are refused, so the first bound call wins.
      if (!id.isEmpty()) return false;
      id = callId; user = userId; return true;
    } catch (Exception ignored) { return false; }
  }

  void save(Context context) {
    // Nothing is written until bind has supplied both ids.
    if (id.isEmpty() || user.isEmpty()) return;
    synchronized (ProtectionRecord.class) {
      // A late save never recreates a record the user deleted.
      if (deleted(context, user, id)) return;
      try {
        // Starting from the stored JSON keeps fields written by finish, such as saved, audio and
        // text.
        JSONObject r = find(context, user, id);
        if (r == null) r = new JSONObject();
        r.put("number", number).put("started", started)
            .put("seconds", ended > 0 && connected > 0 ? Math.max(0, (ended - connected) / 1000) : -1);
        context.getSharedPreferences("protection_records", Context.MODE_PRIVATE).edit()
            .putString(user + ":" + id, r.toString()).apply();
      } catch (Exception e) { Log.e("CallBridge", "防护记录保存失败", e); }
    }
  }

  static boolean deleted(Context context, String user, String id) {
    return context.getSharedPreferences("protection_records", Context.MODE_PRIVATE)
        .getBoolean("deleted:" + user + ":" + id, false);
  }

  static synchronized boolean delete(Context context, String user, String id) {
    if (user.isEmpty() || id.isEmpty()) return false;
    var preferences = context.getSharedPreferences("protection_records", Context.MODE_PRIVATE);
    String key = user + ":" + id, marker = "deleted:" + key;
    String previous = preferences.getString(key, null);
    boolean wasDeleted = preferences.getBoolean(marker, false);
    // commit is used rather than apply so the outcome is known before any file is removed.
    if (!preferences.edit().remove(key).putBoolean(marker, true).commit()) {
      // Restore the previous state when the deletion could not be committed
      preferences.edit().putString(key, previous).putBoolean(marker, wasDeleted).apply();
      return false;
    }
    // If file cleanup throws, the marker stays set, so the record remains hidden even though false
    // is returned.
    try {
      for (String suffix : new String[]{".wav", ".json", ".json.tmp"}) {
        Files.deleteIfExists(media(context, user, id, suffix).toPath());
      }
      for (File legacy : legacyAudio(context, user, id)) Files.deleteIfExists(legacy.toPath());
      return true;
    } catch (Exception e) { Log.e("CallBridge", "录音清理失败", e); return false; }
  }

  static List<String> matching(Context context, String user, String number, long started) {
    var result = new ArrayList<String>();
    // Returns ids of this user's records whose started equals the given value exactly and whose
    // number canonicalizes to the same string. An input number that UiState.canonical rejects
    // gives an empty list.
    if (user.isEmpty() || number == null || started <= 0) return result;
    String canonical;
    try { canonical = UiState.canonical(number); } catch (IllegalArgumentException ignored) { return result; }
    String prefix = user + ":";
    for (var entry : context.getSharedPreferences("protection_records", Context.MODE_PRIVATE)
        .getAll().entrySet()) {
      // Entries of other users and non-string values such as deletion markers are skipped.
      if (!entry.getKey().startsWith(prefix) || !(entry.getValue() instanceof String value)) continue;
      try {
        var item = new JSONObject(value);
        if (item.optLong("started") == started
            && canonical.equals(UiState.canonical(item.optString("number"))))
          result.add(entry.getKey().substring(prefix.length()));
      } catch (Exception ignored) {}
    }
    return result;
  }

  static JSONObject find(Context context, String user, String id) {
    // Returns null for blank ids, a deletion marker, a missing entry or unparseable JSON.
    if (user.isEmpty() || id.isEmpty() || deleted(context, user, id)) return null;
    String value = context.getSharedPreferences("protection_records", Context.MODE_PRIVATE)
        .getString(user + ":" + id, null);
    if (value == null) return null;
    try { return new JSONObject(value); } catch (Exception ignored) { return null; }
  }

  static File media(Context context, String user, String id, String suffix) {
    // Builds filesDir/protection_media/identifier(user)/identifier(id) + suffix, for example
    // ending in ".wav".
    return new File(new File(new File(context.getFilesDir(), "protection_media"),
        PlatformClient.identifier(user)), PlatformClient.identifier(id) + suffix);
  }

  // Legacy recordings whose log refers to this call and to no other one
  static List<File> legacyAudio(Context context, String user, String callId) throws IOException {
    var result = new ArrayList<File>();
    File directory = new File(context.getExternalFilesDir(null), "recordings");
    File[] logs = directory.listFiles();
    if (logs == null) return result;
    for (File log : logs) {
      // Only log names of the digit pattern are read, and only up to 1,000,000 bytes.
      if (!log.getName().matches("[0-9]{8}-[0-9]{6}-[0-9]{3}\\.txt")
          || log.length() > 1_000_000L) continue;
      // same is set when a session line names this user and call. another is set when a line names
      // any other pair or cannot be parsed, so logs shared between calls are left alone.
      boolean same = false, another = false;
      try (var reader = new BufferedReader(new InputStreamReader(
          new FileInputStream(log), java.nio.charset.StandardCharsets.UTF_8))) {
        for (String line; (line = reader.readLine()) != null;) {
          if (!line.startsWith("CB " + SESSION)) continue;
          try {
            var value = new JSONObject(line.substring(("CB " + SESSION).length()));
            boolean current = user.equals(value.optString("user_id"))
                && callId.equals(value.optString("call_id"));
            same |= current; another |= !current;
          } catch (Exception ignored) { another = true; }
        }
      }
      if (same && !another) {
        // "X.txt" maps to "X-downlink.wav". The file must be longer than a 44-byte WAV header and
        // must resolve to a file directly inside the recordings directory.
        File audio = new File(directory, log.getName().replace(".txt", "-downlink.wav"));
        if (audio.isFile() && audio.length() > 44
            && audio.getCanonicalFile().getParentFile().equals(directory.getCanonicalFile()))
          result.add(audio);
      }
    }
    return result;
  }

  static List<JSONObject> local(Context context, String user) {
    var result = new ArrayList<JSONObject>();
    if (user.isEmpty()) return result;
    String prefix = user + ":";
    for (var entry : context.getSharedPreferences("protection_records", Context.MODE_PRIVATE)
        .getAll().entrySet()) {
      if (!entry.getKey().startsWith(prefix) || !(entry.getValue() instanceof String)) continue;
      try {
        String id = entry.getKey().substring(prefix.length());
        // Going through find drops deleted and unparseable entries. The id is added to each
        // returned object.
        JSONObject item = find(context, user, id);
        if (item != null) result.add(item.put("id", id));
      } catch (Exception ignored) {}
    }
    return result;
  }

  static void finish(Context context, String user, String id, File downlink) throws Exception {
    // The downlink path has sibling files: .jsonl for the transcript source, .assistant, and
    // .mixed for the mix output.
    var source = new File(downlink.getPath() + ".jsonl");
    var assistant = new File(downlink.getPath() + ".assistant");
    var mixed = new File(downlink.getPath() + ".mixed");
    var transcript = ConversationText.read(source);
    boolean audio = true;
    long audioBytes = downlink.length() - 44;
    // More than 230,400,000 data bytes after the 44-byte header only flags audio_failed. audio
    // stays true if mixing succeeds.
    if (audioBytes > 230_400_000L) transcript.put("audio_failed", true);
    try { ConversationAudio.mix(downlink, assistant, mixed); }
    catch (IOException e) { audio = false; transcript.put("audio_failed", true); }
    synchronized (ProtectionRecord.class) {
      if (!deleted(context, user, id)) {
        File outputWave = media(context, user, id, ".wav");
        if (!outputWave.getParentFile().isDirectory() && !outputWave.getParentFile().mkdirs())
          throw new IOException("Cannot create record directory");
        // When mixing failed, no wave file is written.
        if (audio) Files.move(mixed.toPath(), outputWave.toPath(), StandardCopyOption.REPLACE_EXISTING);
        File outputText = media(context, user, id, ".json");
        // The transcript is written to .tmp, synced and then moved, so the .json is only ever
        // replaced by a complete file.
        File temporaryText = new File(outputText.getPath() + ".tmp");
        try (var stream = new FileOutputStream(temporaryText)) {
          stream.write(transcript.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
          stream.getFD().sync();
        }
        Files.move(temporaryText.toPath(), outputText.toPath(), StandardCopyOption.REPLACE_EXISTING);
        JSONObject record = find(context, user, id);
        if (record == null) record = new JSONObject();
        // text is true when there is at least one turn. getJSONArray throws if the transcript
        // lacks "turns".
        record.put("saved", true).put("audio", audio).put("text", transcript.getJSONArray("turns").length() > 0);
        // commit makes a failed index write raise before the input files are removed.
        if (!context.getSharedPreferences("protection_records", Context.MODE_PRIVATE).edit()
            .putString(user + ":" + id, record.toString()).commit())
          throw new IOException("Cannot save record index");
      }
    }
    // The inputs are removed even when the record was deleted meanwhile. If an earlier step
    // throws, they are kept.
    for (File file : new File[]{downlink, source, assistant, mixed}) Files.deleteIfExists(file.toPath());
  }

  static String duration(long seconds) {
    // Negative values are clamped. For example, 125 gives "02:05"; minutes do not roll into hours,
    // so 3600 gives "60:00".
    seconds = Math.max(0, seconds);
    return String.format(java.util.Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
  }
}
