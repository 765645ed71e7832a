/*
 * Holds an in-memory model of contacts, call history, a whitelist of numbers and protection and
 * forwarding settings, and rebuilds it from JSON or saves it back. Text input passes through
 * phone, which strips separators and validates, before it reaches the model. canonical also
 * removes a +86 or 0086 prefix from whitelist entries, and group sorts names under letter
 * headings. encode and decode use the same JSON keys. Both logout and decode force protection,
 * forwarding and cloud off whenever loggedIn is false.
 */
package com.valsanex.ancall;

import java.text.Collator;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Settings and data model, including validation and search. */
public final class UiState {
    /**
     * Only id, name, phone and group are written by encode, so the numbers, numberIds, nameRawId
     * and lookupKey values are lost after an encode and decode round trip.
     */
    public static final class Contact {
        public long id;
        public String name;
        public String phone;
        public String group;
        public long nameRawId;
        public String lookupKey;
        public final java.util.List<String> numbers = new java.util.ArrayList<>();
        public final java.util.List<Long> numberIds = new java.util.ArrayList<>();
        Contact(long id, String name, String phone, String group) { this.id = id; this.name = name; this.phone = phone; this.group = group; }
    }
    public static final class History {
        public long id;
        public String name;
        public String phone;
        public String type;
        public String time;
        public String duration;
        History(long id, String name, String phone, String type, String time, String duration) {
            this.id = id; this.name = name; this.phone = phone; this.type = type; this.time = time; this.duration = duration;
        }
    }
    public final java.util.List<Contact> contacts = new java.util.ArrayList<>();
    public final java.util.List<History> history = new java.util.ArrayList<>();
    /**
     * A LinkedHashSet keeps numbers in insertion order and rejects duplicates, which lets addRule
     * report whether a number was new.
     */
    public final java.util.Set<String> whitelist = new LinkedHashSet<>();
    public boolean loggedIn = true, protection = false, forwarding = false, cloud = false;
    public String account = "13800001234", voice = "自然女声", target = "", owner = "";
    public String opening = VoiceProtocol.GREETING, instructions = "先听清来意，一次只问一个问题。", closing = "不好意思，我这边有事需要处理，先挂了，再见。";
    public int waitSeconds = 20;
    /**
     * Starts above the seeded contact ids 1 to 6, so contacts created by saveContact never reuse a
     * seeded id.
     */
    private long nextId = 20;

    public UiState() {
        contacts.add(new Contact(1, "陈阿姨", "13600002233", "C"));
        contacts.add(new Contact(2, "李明", "13700005566", "L"));
        contacts.add(new Contact(3, "刘师傅", "13500008899", "L"));
        contacts.add(new Contact(4, "妈妈", "13800001234", "M"));
        contacts.add(new Contact(5, "张先生", "13900005678", "Z"));
        contacts.add(new Contact(6, "赵女士", "15800006677", "Z"));
        history.add(new History(1, "妈妈", "13800001234", "已拨出", "今天 10:24", "02:36"));
        history.add(new History(2, "", "13800001234", "未接来电", "昨天 16:32", "未接通"));
        history.add(new History(3, "张先生", "13900005678", "已接听", "昨天 15:08", "01:12"));
        whitelist.addAll(Arrays.asList("13800001234", "13900005678", "13700005566"));
    }

    /** Strips separators from a phone number and validates it. */
    public static String phone(String value) {
        // For example, " (138) 0000-1234 " becomes "13800001234", which passes the check because
        // it has 3 to 20 digits after an optional leading plus sign.
        String clean = value.trim().replaceAll("[\\s()\\-.]", "");
        if (!clean.matches("\\+?[0-9]{3,20}")) throw new IllegalArgumentException("请输入有效的电话号码");
        return clean;
    }

    /** Canonical comparison form for Chinese +86/0086 whitelist values. */
    public static String canonical(String value) {
        String clean = phone(value);
        // For example, "+8613800001234" and "008613800001234" both reduce to "13800001234", so
        // they collapse into one whitelist entry.
        if (clean.startsWith("+86")) clean = clean.substring(3);
        else if (clean.startsWith("0086")) clean = clean.substring(4);
        return clean;
    }

    public static String format(String number) {
        // Only plain 11-digit strings are split 3-4-4, for example "138 0000 1234". Numbers with a
        // prefix such as "+86…" are returned unchanged.
        return number.matches("[0-9]{11}")
                ? number.substring(0, 3) + " " + number.substring(3, 7) + " " + number.substring(7) : number;
    }

    public static String group(String first) {
        // An empty string throws here, because only the first character is examined. Latin letters
        // return their upper-case form directly.
        char ch = Character.toUpperCase(first.charAt(0));
        if (ch >= 'A' && ch <= 'Z') return String.valueOf(ch);
        // GB2312 code boundaries of the Pinyin initials A..Z
        int[] table = {-20319,-20284,-19776,-19219,-18711,-18527,-18240,-17923,-17418,-16475,-16213,-15641,-15166,-14923,-14915,-14631,-14150,-14091,-13319,-12839,-12557,-11848,-11056};
        try {
            byte[] bytes = String.valueOf(ch).getBytes("GB2312");
            // A character that encodes to a single byte, such as a digit, gets no letter.
            if (bytes.length < 2) return "#";
            // Joins the two unsigned bytes big-endian and subtracts 65536, which gives the
            // negative value that the table boundaries use.
            int code = (bytes[0] & 0xff) * 256 + (bytes[1] & 0xff) - 65536;
            if (code < table[0] || code > -10247) return "#";
            // Scans from the highest boundary down and takes the first one the code is not below.
            // The letter string has one letter per table entry, so the matching index picks the
            // heading.
            for (int i = table.length - 1; i >= 0; i--) if (code >= table[i]) return String.valueOf("ABCDEFGHJKLMNOPQRSTWXYZ".charAt(i));
        } catch (Exception ignored) { }
        return "#";
    }

    /** Add or replace a contact; only validated fields mutate the model. */
    public Contact saveContact(long id, String rawName, String rawPhone) {
        String name = rawName.trim();
        if (name.isEmpty() || name.length() > 40) throw new IllegalArgumentException("请输入 1–40 个字的姓名");
        String number = phone(rawPhone);
        Contact editing = null;
        // The scan does not stop early, so if ids are duplicated the last match is the one edited.
        for (Contact candidate : contacts) if (candidate.id == id) editing = candidate;
        // An id that matches no contact, whatever its value, creates a new contact with the next
        // free id instead of failing.
        if (editing == null) {
            editing = new Contact(nextId++, name, number, group(name));
            contacts.add(editing);
        } else {
            editing.name = name; editing.phone = number; editing.group = group(name);
        }
        return editing;
    }

    public java.util.List<Contact> search(String query) { return search(contacts, query); }

    /** Match by name, phone numbers or alphabet group across any source. */
    public static java.util.List<Contact> search(java.util.List<Contact> source, String rawQuery) {
        // An empty or all-space query matches every contact, because any string contains "".
        String q = rawQuery.trim().toLowerCase(Locale.ROOT).replace(" ", "");
        java.util.List<Contact> out = new java.util.ArrayList<>();
        for (Contact contact : source) {
            if (contact.name.toLowerCase(Locale.ROOT).contains(q)
                    || contact.phone.replaceAll("[\\s()\\-.]", "").contains(q)
                    || contact.numbers.stream().anyMatch(number -> number.replaceAll("[\\s()\\-.]", "").contains(q))
                    || contact.group.toLowerCase(Locale.ROOT).equals(q)) out.add(contact);
        }
        out.sort(java.util.Comparator
                .comparing((Contact c) -> c.group.equals("#") ? "ZZZ" : c.group)
                .thenComparing(c -> c.name, Collator.getInstance(Locale.CHINA)));
        return out;
    }
    public void deleteHistory(java.util.Set<Long> selected) { history.removeIf(item -> selected.contains(item.id)); }
    public void deleteContacts(java.util.Set<Long> selected) { contacts.removeIf(item -> selected.contains(item.id)); }
    /**
     * Stores the canonical form and throws IllegalArgumentException on an invalid number. It
     * returns false when the canonical number is already present.
     */
    public boolean addRule(String value) { return whitelist.add(canonical(value)); }
    public void setProtection(boolean value) {
        if (value && !loggedIn) throw new IllegalArgumentException("请先登录");
        protection = value;
        // Turning protection off also turns forwarding off, so forwarding is never left on without
        // protection.
        if (!value && forwarding) setForwarding(false);
    }
    public void setForwarding(boolean value) {
        if (value && !loggedIn) throw new IllegalArgumentException("请先登录");
        // Validates the target only when enabling, so an empty target blocks enabling forwarding
        // but not disabling it.
        if (value) phone(target);
        forwarding = value;
    }
    public static String noReplyForwardingCode(String destination, int seconds) {
        // Only 5, 10, 15, 20, 25 and 30 are accepted. For example, "138 0000 1234" with 20 yields
        // "**61*13800001234*11*20#".
        if (seconds < 5 || seconds > 30 || seconds % 5 != 0)
            throw new IllegalArgumentException("等待时间应为 5–30 秒，间隔 5 秒");
        return "**61*" + phone(destination) + "*11*" + seconds + "#";
    }
    public void logout() { loggedIn = false; protection = false; forwarding = false; cloud = false; }

    public String encode() throws JSONException {
        JSONObject root = new JSONObject();
        root.put("loggedIn", loggedIn).put("protection", protection).put("forwarding", forwarding)
                .put("cloud", cloud).put("account", account).put("voice", voice).put("target", target)
                .put("owner", owner)
                .put("opening", opening).put("instructions", instructions).put("closing", closing)
                .put("wait", waitSeconds).put("nextId", nextId);
        JSONArray people = new JSONArray(), calls = new JSONArray();
        for (Contact c : contacts) people.put(new JSONObject().put("id", c.id).put("name", c.name).put("phone", c.phone).put("group", c.group));
        for (History h : history) calls.put(new JSONObject().put("id", h.id).put("name", h.name).put("phone", h.phone).put("type", h.type).put("time", h.time).put("duration", h.duration));
        root.put("contacts", people).put("history", calls)
                .put("whitelist", new JSONArray(whitelist));
        return root.toString();
    }

    public static UiState decode(String raw) throws JSONException {
        // Starts from the seeded defaults. An empty or null input returns them as they are, and
        // any other input clears the lists before refilling them.
        UiState state = new UiState();
        if (raw == null || raw.isEmpty()) return state;
        JSONObject root = new JSONObject(raw);
        // Each get call throws JSONException if its key is missing, so every field except the
        // whitelist is required.
        state.loggedIn = root.getBoolean("loggedIn"); state.protection = root.getBoolean("protection");
        state.forwarding = root.getBoolean("forwarding"); state.cloud = root.getBoolean("cloud");
        state.account = root.getString("account"); state.voice = root.getString("voice"); state.target = root.getString("target");
        state.owner = root.getString("owner");
        state.opening = root.getString("opening"); state.instructions = root.getString("instructions"); state.closing = root.getString("closing"); state.waitSeconds = root.getInt("wait"); state.nextId = root.getLong("nextId");
        state.contacts.clear(); state.history.clear(); state.whitelist.clear();
        JSONArray people = root.getJSONArray("contacts");
        for (int i = 0; i < people.length(); i++) { JSONObject c = people.getJSONObject(i); state.contacts.add(new Contact(c.getLong("id"), c.getString("name"), c.getString("phone"), c.getString("group"))); }
        JSONArray calls = root.getJSONArray("history");
        for (int i = 0; i < calls.length(); i++) { JSONObject h = calls.getJSONObject(i); state.history.add(new History(h.getLong("id"), h.getString("name"), h.getString("phone"), h.getString("type"), h.getString("time"), h.getString("duration"))); }
        // Older saves kept the numbers in "normal" and "forward" lists
        String[] keys = root.has("whitelist") ? new String[]{"whitelist"} : new String[]{"normal", "forward"};
        for (String key : keys) {
            JSONArray numbers = root.getJSONArray(key);
            // Passing entries through addRule canonicalises them and drops duplicates. One invalid
            // number throws IllegalArgumentException and aborts the whole decode.
            for (int i = 0; i < numbers.length(); i++) state.addRule(numbers.getString(i));
        }
        // Applies the same rule as logout, so saved flags cannot stay on while logged out.
        if (!state.loggedIn) { state.protection = false; state.forwarding = false; state.cloud = false; }
        return state;
    }
}
