/*
 * Stand-in for the app's platform: its sign-in, billing and voice service
 * (https://api.platform.example/app/v1 and wss://api.realtime.example/app/v1/realtime), which
 * cannot be reached here. It is plain: it keeps its state in memory, seeded from
 * platform-seed.json, answers unpaid (an order stays pending until it expires; only a test's own
 * markPaid call pays one) and speaks in tones instead of a voice model. The tests and the
 * README's start run it in-process on this machine's loopback names (see the README).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlatformStandIn {
    static PlatformStandIn running;

    /** Starts the stand-in once per process and returns it. */
    public static synchronized PlatformStandIn start() throws Exception {
        if (running == null) {
            PlatformStandIn standIn = new PlatformStandIn();
            standIn.listen();
            running = standIn;
        }
        return running;
    }

    static final SecureRandom RANDOM = new SecureRandom();
    final JSONObject seed;
    final Map<String, Account> accounts = new HashMap<>();
    final Map<String, Account> tokens = new HashMap<>();
    final Map<String, String> smsCodes = new HashMap<>();
    final Map<String, Long> smsSent = new HashMap<>();
    final List<String> log = new ArrayList<>();
    /** The release offered by /updates/latest, or null when none is published. */
    public JSONObject release;
    byte[] releaseFile;
    int nextId = 1000;

    /** One platform account and everything it owns. */
    public static final class Account {
        public final JSONObject data;
        public final List<JSONObject> entitlements = new ArrayList<>(), voices = new ArrayList<>(),
            orders = new ArrayList<>(), clones = new ArrayList<>(), usage = new ArrayList<>();
        final Map<String, JSONObject> replies = new HashMap<>();
        String installation = "";
        String deviceId = "";

        Account(JSONObject data) throws JSONException {
            this.data = data;
            installation = data.optString("bound_installation");
            JSONArray owned = data.optJSONArray("entitlements");
            for (int i = 0; owned != null && i < owned.length(); i++) entitlements.add(owned.getJSONObject(i));
            JSONArray personal = data.optJSONArray("voices");
            for (int i = 0; personal != null && i < personal.length(); i++) voices.add(personal.getJSONObject(i));
        }

        /** Seconds left across entitlements that have not expired. */
        public long secondsLeft() {
            long left = 0;
            for (JSONObject e : entitlements) if (!expired(e)) left += e.optLong("total") * 60 - e.optLong("used_seconds");
            return Math.max(0, left);
        }

        int reserved() {
            int reserved = 0;
            for (JSONObject call : usage) if (call.optString("status").equals("open")) reserved++;
            return reserved;
        }

        /** Charges seconds to the entitlements in the order they were granted. */
        void charge(long seconds) throws JSONException {
            for (JSONObject e : entitlements) {
                if (seconds <= 0) return;
                if (expired(e)) continue;
                long take = Math.min(seconds, e.optLong("total") * 60 - e.optLong("used_seconds"));
                if (take <= 0) continue;
                if (!e.has("started")) e.put("started", System.currentTimeMillis());
                e.put("used_seconds", e.optLong("used_seconds") + take);
                seconds -= take;
            }
        }
    }

    static boolean expired(JSONObject entitlement) {
        long started = entitlement.optLong("started");
        return started > 0 && System.currentTimeMillis() > started + entitlement.optLong("days") * 86_400_000L;
    }

    /** A platform error: its HTTP status and its error code. */
    static final class Refusal extends Exception {
        final int status;
        Refusal(int status, String code) { super(code); this.status = status; }
    }

    PlatformStandIn() throws Exception {
        seed = new JSONObject(new String(resource("platform-seed.json"), StandardCharsets.UTF_8));
        JSONArray seeded = seed.getJSONArray("accounts");
        for (int i = 0; i < seeded.length(); i++) {
            Account account = new Account(seeded.getJSONObject(i));
            accounts.put(account.data.getString("phone"), account);
        }
        releaseFile = resource(seed.getJSONObject("release").getString("file"));
        publish(seed.getJSONObject("release"));
    }

    static byte[] resource(String name) throws IOException {
        try (InputStream in = PlatformStandIn.class.getResourceAsStream("/standin/" + name)) {
            if (in == null) throw new IOException("missing stand-in data " + name);
            return in.readAllBytes();
        }
    }

    /** Publishes a release built from the file the stand-in holds; null withdraws it. */
    public void publish(JSONObject published) throws Exception {
        if (published == null) { release = null; return; }
        StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(releaseFile)) hash.append(String.format(Locale.ROOT, "%02x", b & 255));
        release = new JSONObject(published.toString()).put("size_bytes", releaseFile.length).put("sha256", hash);
        release.remove("file");
    }

    public Account account(String phone) { return accounts.get(phone); }

    /** The stand-in's log: issued SMS codes, calls and sessions. */
    public synchronized List<String> log() { return new ArrayList<>(log); }

    synchronized void say(String line) {
        log.add(line);
        System.out.println("[platform stand-in] " + line);
    }

    /** A test's own call: the order is paid and its package granted. */
    public synchronized void markPaid(String phone, String orderId) throws Exception {
        JSONObject order = find(accounts.get(phone).orders, orderId);
        order.put("status", "paid");
        JSONObject item = catalogItem(order.getLong("package_id"));
        accounts.get(phone).entitlements.add(new JSONObject().put("id", ++nextId).put("title", item.getString("name"))
            .put("total", item.getInt("minutes")).put("days", item.getInt("days")));
    }

    void listen() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("platform.store.password", "changeit").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("platform.store"))) { store.load(in, password); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(
            System.getProperty("platform.address", "127.0.0.1"), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "platform-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        https.createContext("/", this::exchange);
        https.start();
        RealtimeStandIn realtime = new RealtimeStandIn(this, new InetSocketAddress(
            System.getProperty("realtime.address", "127.0.0.2"), 443), tls);
        CountDownLatch started = realtime.started;
        realtime.start();
        if (!started.await(10, TimeUnit.SECONDS)) throw new IOException("realtime stand-in did not start");
    }

    void exchange(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] reply;
        String type = "application/json";
        try {
            String path = exchange.getRequestURI().getPath();
            if (!path.startsWith("/app/v1/")) throw new Refusal(404, "not_found");
            path = path.substring("/app/v1".length());
            String method = exchange.getRequestMethod();
            JSONObject body = method.equals("POST")
                ? new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : null;
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String key = exchange.getRequestHeaders().getFirst("Idempotency-Key");
            Object answer;
            synchronized (this) { answer = route(method, path, auth, key, body); }
            if (answer instanceof byte[] bytes) {
                reply = bytes;
                type = path.endsWith("/apk") ? "application/vnd.android.package-archive" : "audio/wav";
            } else reply = answer.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Refusal refusal) {
            status = refusal.status;
            reply = ("{\"error\":\"" + refusal.getMessage() + "\"}").getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 400;
            reply = "{\"error\":\"bad_request\"}".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(reply); }
    }

    Account account(String auth, boolean required) throws Refusal {
        Account account = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
        if (account == null && required) throw new Refusal(401, "unauthorized");
        return account;
    }

    Object route(String method, String path, String auth, String key, JSONObject body) throws Exception {
        String[] part = path.substring(1).split("/");
        if (method.equals("GET") && part[0].equals("updates") && part.length == 3 && part[1].equals("latest")) {
            return release == null || Integer.parseInt(part[2]) < release.getInt("min_sdk")
                ? new JSONObject().put("available", false)
                : new JSONObject().put("available", true).put("release", release);
        }
        if (method.equals("GET") && part[0].equals("updates") && part.length == 3 && part[2].equals("apk")) {
            if (release == null || release.getLong("id") != Long.parseLong(part[1])) throw new Refusal(404, "not_found");
            return releaseFile;
        }
        if (method.equals("POST") && path.equals("/login/sms/code")) return sendSms(body.getString("phone"));
        if (method.equals("POST") && (path.equals("/login") || path.equals("/login/sms"))) return login(body, path.equals("/login/sms"));
        Account account = account(auth, true);
        // A repeated Idempotency-Key gets the first answer again.
        String remembered = key == null ? null : path + " " + key;
        if (remembered != null && account.replies.containsKey(remembered)) return account.replies.get(remembered);
        Object answer = authorized(account, method, part, body, auth.substring(7));
        if (remembered != null && answer instanceof JSONObject json) account.replies.put(remembered, json);
        return answer;
    }

    JSONObject sendSms(String phone) throws Exception {
        if (!phone.matches("1[3-9][0-9]{9}")) throw new Refusal(400, "invalid_phone");
        Long sent = smsSent.get(phone);
        long now = System.currentTimeMillis();
        if (sent != null && now - sent < 60_000) {
            return new JSONObject().put("retry_after", (int) ((60_000 - (now - sent)) / 1000) + 1);
        }
        String code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1_000_000));
        smsCodes.put(phone, code);
        smsSent.put(phone, now);
        // The code is only printed and kept in log(), not sent by text message as a real sign-in
        // service does, so a test reads it from log() before posting it to /login/sms.
        say("SMS code for " + phone + ": " + code);
        return new JSONObject().put("retry_after", 60);
    }

    JSONObject login(JSONObject body, boolean sms) throws Exception {
        String phone = body.getString("phone");
        Account account = accounts.get(phone);
        boolean trial = false;
        if (sms) {
            String code = smsCodes.get(phone);
            if (code == null || !code.equals(body.optString("code"))) throw new Refusal(400, "invalid_sms_code");
            if (account == null) {
                // A number that is not registered is registered by its first SMS login.
                account = new Account(new JSONObject().put("user_id", "U-" + (++nextId)).put("phone", phone)
                    .put("clone_credits", 0));
                account.entitlements.add(new JSONObject().put("id", ++nextId).put("title", "首次登录试用")
                    .put("total", seed.getInt("trial_minutes")).put("days", 7));
                accounts.put(phone, account);
                trial = true;
            }
        } else {
            String password = body.getString("password");
            if (password.length() < 12 || password.length() > 128 || !password.equals(password.trim())) {
                throw new Refusal(400, "password_requires_12_to_128_characters");
            }
            if (account == null || !password.equals(account.data.optString("password"))) {
                throw new Refusal(403, "invalid_credentials");
            }
        }
        String installation = body.getString("installation");
        if (!account.installation.isEmpty() && !account.installation.equals(installation)) {
            if (!body.optBoolean("replace_device")) throw new Refusal(409, "device_already_bound");
            // The old phone's sessions end with the binding.
            tokens.values().removeIf(account::equals);
        }
        smsCodes.remove(phone);
        if (!account.installation.equals(installation)) account.deviceId = "D-" + (++nextId);
        account.installation = installation;
        byte[] random = new byte[32];
        RANDOM.nextBytes(random);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
        tokens.put(token, account);
        say("login " + phone + (sms ? " by SMS" : " by password") + " on " + body.optString("model"));
        return new JSONObject().put("token", token).put("expires", expires()).put("user_id", account.data.getString("user_id"))
            .put("device_id", account.deviceId).put("phone", phone).put("trial_granted", trial);
    }

    static String expires() { return OffsetDateTime.now(ZoneOffset.UTC).plusDays(30).toString(); }

    static String time(long millis) { return OffsetDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneOffset.ofHours(8)).toString(); }

    Object authorized(Account account, String method, String[] part, JSONObject body, String token) throws Exception {
        String path = String.join("/", part);
        boolean get = method.equals("GET");
        switch (path) {
            case "logout": tokens.remove(token); return new JSONObject().put("ok", true);
            case "heartbeat": return new JSONObject().put("expires", expires());
            case "me": return me(account);
            case "voices": return new JSONObject().put("items", new JSONArray(voices(account)));
            case "usage": return new JSONObject().put("items", new JSONArray(account.usage));
            case "templates": return new JSONObject().put("items", seed.getJSONArray("templates"));
            case "packages": return new JSONObject().put("payment_enabled", true).put("items", seed.getJSONArray("packages"));
            case "orders": return get ? new JSONObject().put("items", new JSONArray(orders(account))) : createOrder(account, body);
            case "clones": return get ? new JSONObject().put("items", new JSONArray(clones(account))) : submitClone(account, body);
            case "calls": return openCall(account, body);
            default: break;
        }
        if (part.length == 3 && part[0].equals("voices") && part[2].equals("preview")) {
            for (JSONObject item : voices(account)) {
                if (item.getString("id").equals(part[1]) && item.optBoolean("preview_available")) {
                    return wave(tone(item.optInt("tone", 300), 1500), 24_000);
                }
            }
            throw new Refusal(404, "voice_not_found");
        }
        if (part.length == 3 && part[0].equals("orders")) {
            JSONObject order = find(orders(account), part[1]);
            switch (part[2]) {
                case "pay":
                    if (order.getString("status").equals("closed")) throw new Refusal(409, "payment_expired");
                    if (!order.getString("status").equals("pending")) throw new Refusal(409, "payment_not_pending");
                    return new JSONObject().put("sandbox", true).put("order_string", "app_id=stand-in&out_trade_no="
                        + order.getString("id") + "&total_amount=" + order.getLong("amount_cents") / 100.0);
                case "check": return order;
                case "delete":
                    if (!order.getString("status").equals("closed")) throw new Refusal(409, "order_not_closed");
                    account.orders.remove(order);
                    return new JSONObject().put("deleted", true);
                default: break;
            }
        }
        if (part.length == 2 && part[0].equals("clones") && get) return find(clones(account), part[1]);
        if (part.length == 3 && part[0].equals("calls") && part[2].equals("stop")) return stopCall(account, part[1]);
        throw new Refusal(404, "not_found");
    }

    static JSONObject find(List<JSONObject> items, String id) throws Refusal {
        for (JSONObject item : items) if (item.optString("id").equals(id)) return item;
        throw new Refusal(404, "not_found");
    }

    JSONObject me(Account account) throws JSONException {
        JSONArray entitlements = new JSONArray();
        boolean activeFound = false;
        for (JSONObject e : account.entitlements) {
            long left = e.optLong("total") * 60 - e.optLong("used_seconds");
            String status = expired(e) ? "expired" : left <= 0 ? "depleted" : activeFound ? "queued" : "active";
            JSONObject shown = new JSONObject().put("id", e.get("id")).put("title", e.optString("title"))
                .put("status", status).put("total", e.optInt("total"))
                .put("used", (int) ((e.optLong("used_seconds") + 59) / 60))
                .put("reserved", status.equals("active") ? account.reserved() : 0);
            if (e.has("started")) shown.put("started", time(e.getLong("started")))
                .put("expires", time(e.getLong("started") + e.optLong("days") * 86_400_000L));
            if (status.equals("active")) activeFound = true;
            entitlements.put(shown);
        }
        return new JSONObject().put("user_id", account.data.getString("user_id")).put("phone", account.data.getString("phone"))
            .put("service_ready", true).put("minutes_remaining", (int) ((account.secondsLeft() + 59) / 60))
            .put("minutes_reserved", account.reserved()).put("has_app_packages", true).put("entitlements", entitlements)
            .put("clone_credits", account.data.optInt("clone_credits")).put("clone_reserved", account.data.optInt("clone_reserved"));
    }

    List<JSONObject> voices(Account account) throws JSONException {
        List<JSONObject> items = new ArrayList<>();
        JSONArray official = seed.getJSONArray("voices");
        for (int i = 0; i < official.length(); i++) items.add(new JSONObject(official.getJSONObject(i).toString()).put("preview_available", true));
        for (JSONObject voice : account.voices) {
            items.add(new JSONObject(voice.toString()).put("listed", true)
                .put("preview_available", voice.optString("status").equals("ready")));
        }
        return items;
    }

    JSONObject catalogItem(long id) throws Exception {
        JSONArray items = seed.getJSONArray("packages");
        for (int i = 0; i < items.length(); i++) if (items.getJSONObject(i).getLong("id") == id) return items.getJSONObject(i);
        throw new Refusal(409, "package_changed");
    }

    /** An unpaid order closes when its payment window ends. */
    List<JSONObject> orders(Account account) throws JSONException {
        for (JSONObject order : account.orders) {
            if (order.getString("status").equals("pending") && System.currentTimeMillis() > order.getLong("expires_ms")) {
                order.put("status", "closed");
            }
        }
        return account.orders;
    }

    JSONObject createOrder(Account account, JSONObject body) throws Exception {
        JSONObject item = catalogItem(body.getLong("package_id"));
        if (item.getInt("version") != body.getInt("package_version")) throw new Refusal(409, "package_changed");
        long now = System.currentTimeMillis(), expires = now + seed.getInt("order_minutes") * 60_000L;
        JSONObject order = new JSONObject().put("id", "ORD-" + (++nextId)).put("title", item.getString("name"))
            .put("package_id", item.getLong("id")).put("amount_cents", item.getLong("price_cents"))
            .put("status", "pending").put("channel", "alipay").put("created", time(now))
            .put("expires_at", time(expires)).put("expires_ms", expires);
        account.orders.add(0, order);
        return order;
    }

    /** A clone job trains for two seconds; success uses the credit it held. */
    List<JSONObject> clones(Account account) throws JSONException {
        for (JSONObject job : account.clones) {
            if (job.getString("status").equals("training") && System.currentTimeMillis() - job.getLong("submitted_ms") > 2_000) {
                job.put("status", "succeeded");
                account.data.put("clone_reserved", account.data.optInt("clone_reserved") - 1)
                    .put("clone_credits", account.data.optInt("clone_credits") - 1);
                for (JSONObject voice : account.voices) {
                    if (voice.getString("id").equals(job.getString("voice_id"))) {
                        voice.put("state", "Success").put("status", "ready").put("training_left", voice.optInt("training_left") - 1);
                    }
                }
            }
        }
        return account.clones;
    }

    JSONObject submitClone(Account account, JSONObject body) throws Exception {
        if (!body.optBoolean("consent")) throw new Refusal(400, "consent_required");
        for (JSONObject job : clones(account)) if (job.getString("status").equals("training")) throw new Refusal(409, "clone_already_pending");
        if (account.data.optInt("clone_credits") - account.data.optInt("clone_reserved") <= 0) throw new Refusal(402, "clone_credit_exhausted");
        JSONObject voice = find(account.voices, body.getString("voice_id"));
        if (voice.optInt("training_left") <= 0 || voice.optString("status").equals("training")) throw new Refusal(409, "voice_not_trainable");
        ByteBuffer wav = ByteBuffer.wrap(Base64.getDecoder().decode(body.getString("audio"))).order(ByteOrder.LITTLE_ENDIAN);
        if (wav.capacity() < 44 || wav.getInt(0) != 0x46464952 || wav.getInt(8) != 0x45564157) throw new Refusal(400, "invalid_audio");
        double seconds = (wav.capacity() - 44) / (double) (wav.getInt(24) * 2);
        if (seconds < 5 || seconds > 61) throw new Refusal(400, "invalid_audio_length");
        voice.put("status", "training");
        account.data.put("clone_reserved", account.data.optInt("clone_reserved") + 1);
        JSONObject job = new JSONObject().put("id", "CLONE-" + (++nextId)).put("voice_id", voice.getString("id"))
            .put("status", "training").put("submitted_ms", System.currentTimeMillis());
        account.clones.add(0, job);
        return job;
    }

    JSONObject openCall(Account account, JSONObject body) throws Exception {
        String voiceId = body.getString("voice_id");
        boolean ready = false;
        for (JSONObject item : voices(account)) {
            ready |= item.getString("id").equals(voiceId) && item.optBoolean("enabled") && item.optString("status").equals("ready");
        }
        if (!ready) throw new Refusal(409, "voice_not_ready");
        if (account.reserved() > 0) throw new Refusal(409, "call_already_open");
        if (account.secondsLeft() <= account.reserved() * 60L) throw new Refusal(402, "quota_exhausted");
        long now = System.currentTimeMillis();
        JSONObject call = new JSONObject().put("id", "CALL-" + (++nextId)).put("started", time(now)).put("started_ms", now)
            .put("seconds", 0).put("status", "open").put("voice_id", voiceId);
        account.usage.add(0, call);
        say("call " + call.getString("id") + " opened for " + account.data.getString("phone"));
        return new JSONObject().put("call_id", call.getString("id"));
    }

    /** Closes an open call and charges its time. */
    synchronized JSONObject stopCall(Account account, String id) throws Exception {
        JSONObject call = find(account.usage, id);
        if (call.getString("status").equals("open")) {
            long seconds = Math.max(1, (System.currentTimeMillis() - call.getLong("started_ms") + 999) / 1000);
            call.put("status", "settled").put("seconds", seconds);
            account.charge(seconds);
            say("call " + id + " settled after " + seconds + " s");
        }
        return call;
    }

    /** Seconds the open call still has before the account's minutes run out. */
    synchronized long secondsLeft(Account account, String callId) throws Exception {
        JSONObject call = find(account.usage, callId);
        return account.secondsLeft() - (System.currentTimeMillis() - call.getLong("started_ms")) / 1000;
    }

    /** A plain tone, as float samples, standing in for a voice. */
    static float[] tone(int hertz, int millis) {
        float[] samples = new float[24 * millis];
        for (int i = 0; i < samples.length; i++) samples[i] = (float) (0.3 * Math.sin(2 * Math.PI * hertz * i / 24_000.0));
        return samples;
    }

    static byte[] wave(float[] samples, int rate) {
        ByteBuffer out = ByteBuffer.allocate(44 + samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        out.putInt(0x46464952).putInt(36 + samples.length * 2).putInt(0x45564157).putInt(0x20746d66).putInt(16)
            .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
            .putInt(0x61746164).putInt(samples.length * 2);
        for (float sample : samples) out.putShort((short) Math.round(sample * 32767));
        return out.array();
    }
}
