/*
 * Rebuilds a call transcript from a stream of realtime JSON events, with one turn per caller item
 * or assistant response, kept in first-seen order. accept folds each event into the turns map. It
 * tracks the latest caller and assistant keys so that events without an id extend the open turn,
 * and it enforces the turn and character caps, setting limited when either is hit. json emits the
 * non-blank turns with the capture flags, and read replays a JSON-lines file through accept to
 * build that object.
 */
package com.valsanex.ancall;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ConversationText {
    static final int MAX_TURNS = 1000;
    static final int MAX_CHARACTERS = 500_000;
    /**
     * Keyed by role plus id, such as "assistant:r:abc" or "caller:anonymous:3"; insertion order
     * becomes the transcript order.
     */
    final LinkedHashMap<String, JSONObject> turns = new LinkedHashMap<>();
    /**
     * Keys of the most recently touched caller and assistant turns, empty when none is open.
     */
    String caller = "";
    String assistant = "";
    int anonymous;
    /**
     * Running total of text length across all turns, held at or under MAX_CHARACTERS.
     */
    int characters;
    boolean limited;

    /**
     * Stays false until a capture.finished event arrives, so a capture cut short reports itself as
     * incomplete.
     */
    boolean complete;

    boolean audioFailed;

    void accept(JSONObject event, long fallbackMs) throws JSONException {
        String type = event.optString("type");
        boolean asCaller = type.startsWith("conversation.item.input_audio_transcription.");
        if (type.equals("capture.finished")) {
            complete = event.optBoolean("complete", true);
            limited |= event.optBoolean("limited");
            audioFailed = event.optBoolean("audio_failed");
            return;
        }
        if (type.equals("capture.interrupted")) {
            String responseKey = event.optString("key");
            JSONObject turn = turns.get("assistant:" + responseKey);
            // With no key given, the interruption falls back to the assistant turn touched most
            // recently.
            if (turn == null && responseKey.isEmpty() && !assistant.isEmpty()) turn = turns.get(assistant);
            if (turn != null) turn.put("interrupted", true);
            return;
        }
        if (!asCaller && !type.equals("response.output_text.delta") && !type.equals("response.output_text.done")) return;
        // A caller ".started" event only clears the open caller key, so the next id-less caller
        // text opens a new anonymous turn.
        if (asCaller && type.endsWith(".started")) {
            caller = "";
            return;
        }
        String role = asCaller ? "caller" : "assistant";
        String response = event.optString(asCaller ? "item_id" : "response_id");
        if (!asCaller && !response.isEmpty()) response = "r:" + response;
        if (response.isEmpty() && !event.optString("question_id").isEmpty())
            response = "q:" + event.optString("question_id");
        String continuing = asCaller ? caller : assistant;
        String key;
        if (!response.isEmpty()) key = role + ":" + response;
        else {
            JSONObject continued = turns.get(continuing);
            // An id-less event continues the open turn unless there is none or it is already
            // final; otherwise a fresh numbered anonymous key is made.
            key = continuing.isEmpty() || continued == null || continued.optBoolean("final")
                    || type.endsWith(".started") ? role + ":anonymous:" + (++anonymous)
                    : continuing;
        }
        JSONObject turn = turns.get(key);
        if (turn == null) {
            // Once the cap is reached, new turns are dropped whole, but text in existing turns can
            // still change.
            if (turns.size() >= MAX_TURNS) {
                limited = true;
                return;
            }
            turn = new JSONObject()
                    .put("role", role)
                    .put("text", "")
                    .put("ms", Math.max(0L, fallbackMs))
                    .put("final", false);
            turns.put(key, turn);
        }
        if (asCaller) caller = key;
        else assistant = key;
        boolean completed = type.endsWith(".completed") || type.endsWith(".done");
        String previous = turn.optString("text");
        String text = previous;
        if (completed) {
            text = event.has(asCaller ? "transcript" : "text")
                    ? event.optString(asCaller ? "transcript" : "text") : text;
            turn.put("final", true);
        } else if (type.endsWith(".delta") && !turn.optBoolean("final")) {
            if (event.has("delta")) {
                text = asCaller ? event.optString("delta") : text + event.optString("delta");
            }
        }
        // The turn's own previous text counts as reusable budget: with characters at 499,990 and
        // previous at 10, allowed is 20, so a 30-character text is cut to 20.
        int allowed = Math.max(0, MAX_CHARACTERS - characters + previous.length());
        if (text.length() > allowed) {
            text = text.substring(0, allowed);
            limited = true;
        }
        characters += text.length() - previous.length();
        turn.put("text", text);
        if (type.endsWith(".failed")) turn.put("failed", true);
    }

    JSONObject json() throws JSONException {
        JSONArray array = new JSONArray();
        for (JSONObject turn : turns.values()) {
            if (!turn.optString("text").trim().isEmpty()) array.put(turn);
        }
        return new JSONObject().put("turns", array).put("complete", complete)
                .put("limited", limited).put("audio_failed", audioFailed);
    }

    static JSONObject read(File path) throws IOException, JSONException {
        ConversationText text = new ConversationText();
        // A missing file yields no turns and complete false.
        if (path.isFile()) try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
            String line; long characters = 0;
            while ((line = reader.readLine()) != null) {
                // Line lengths exclude newlines; once their sum passes 8,000,000 the rest of the
                // file is skipped and limited is set.
                characters += line.length();
                if (characters > 8_000_000) {
                    text.limited = true;
                    break;
                }
                try {
                    JSONObject event = new JSONObject(line);
                    text.accept(event, event.optLong("ms"));
                } catch (JSONException ignored) {}
            }
        }
        return text.json();
    }
}
