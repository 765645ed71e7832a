/*
 * Wraps the platform's HTTP API and the platform.json settings file kept in an app home directory.
 * Instance methods send the bearer token read from saved settings, while static helpers cover
 * login, SMS codes and update checks. All of these go through request, which validates the path,
 * caps the reply size and turns any non-200 reply into a Problem carrying the server's error code.
 * downloadUpdate opens its own connection and streams into copyUpdate, which enforces the declared
 * size and SHA-256. Settings changes load the file fresh, edit keys and call save, all under the
 * class lock.
 */
package com.valsanex.ancall;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.Locale;
import java.util.UUID;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Client for the platform HTTP API and the locally stored platform settings. */
public final class PlatformClient {
    /**
     * VERSION is sent as app_version in every login body.
     */
    public static final String ORIGIN = "https://api.platform.example", SOCKET = "wss://api.platform.example/app/v1/realtime", VERSION = "0.66";
    /**
     * 32 MiB, or 33,554,432 bytes, is the largest size_bytes that Update accepts.
     */
    static final int MAX_APK_BYTES = 32 * 1024 * 1024;
    final String token;

    public PlatformClient(JSONObject platform) throws IOException {
        token = platform.optString("token");
        // optString yields an empty string when no token is stored, which fails the pattern, so a
        // logged-out settings object throws Problem("unauthorized", 401) here.
        if (!token.matches("[A-Za-z0-9_-]{32,128}")) throw new Problem("unauthorized", 401);
    }

    /** Display only a fixed, curated Chinese message for public platform error codes. */
    public static String message(String error) {
        // A null error throws NullPointerException from the switch, so callers must pass a code.
        switch (error) {
            case "invalid_credentials":
                return "账号或密码不正确";
            case "unauthorized":
            case "device_revoked":
                return "登录已失效，请重新登录";
            case "request_rate_exceeded":
            case "rate_limited":
                return "操作过于频繁，请稍后重试";
            case "login_rate_exceeded":
                return "登录尝试过多，请 15 分钟后重试";
            case "quota_exhausted":
                return "通话额度不足，请联系管理员开通";
            case "service_not_configured":
            case "resource_management_not_configured":
                return "平台语音服务尚未启用，请联系管理员";
            case "clone_credit_exhausted":
                return "复刻次数不足，请联系管理员";
            case "voice_not_trainable":
                return "该资源暂无可用训练次数，请联系管理员";
            case "clone_already_pending":
                return "已有复刻任务，请先查看处理结果";
            case "voice_not_ready":
            case "voice_revoked":
                return "所选音色尚未上架或已停用，请重新选择";
            case "voice_not_found":
                return "该音色不属于当前账号";
            case "voice_expired":
                return "音色资源已到期，请联系管理员";
            case "invalid_sms_code":
                return "验证码错误或已失效，请重新获取";
            case "password_requires_12_to_128_characters":
                return "密码需为 12–128 位，不能有首尾空格";
            case "call_already_open":
                return "上一通 AI 会话尚未结束，请稍后重试";
            case "payment_not_configured":
                return "支付宝支付暂未开放，请稍后再来";
            case "sms_not_configured":
                return "短信登录暂未启用，请使用密码登录";
            case "sms_unavailable":
                return "短信认证服务暂不可用，请稍后重试或使用密码登录";
            case "payment_unavailable":
                return "暂时无法确认支付结果，请稍后在我的订单中重试";
            case "payment_expired":
                return "支付时限已过，请查询订单结果后重新选购";
            case "payment_not_pending":
                return "订单已处理，请刷新订单结果";
            case "order_not_closed":
                return "只能删除已关闭的订单，请刷新后重试";
            case "package_changed":
                return "套餐已下架或更新，请刷新后重新选择";
            case "device_already_bound":
                return "账号已绑定另一台手机";
            default:
                // Unknown codes are shown only if they are 1–60 lowercase letters or underscores,
                // so "server_busy" appears in the parentheses while "Bad Code!" is replaced by
                // request_failed.
                String safe = error.matches("[a-z_]{1,60}") ? error : "request_failed";
                return "平台暂时无法完成请求，请稍后重试（" + safe + "）";
        }
    }

    /** Authenticated JSON requests to the platform API. */
    public JSONObject get(String path) throws Exception { return json(path, null, null); }
    /**
     * key becomes the Idempotency-Key header; pass null to send none.
     */
    public JSONObject post(String path, JSONObject body, String key) throws Exception { return json(path, body, key); }
    JSONObject json(String path, JSONObject body, String key) throws Exception {
        // A null body makes this a GET. The reply is capped at 1 MiB (1 << 20 = 1,048,576 bytes)
        // with a 30 s read timeout, and a body that is not a JSON object throws JSONException.
        return new JSONObject(new String(request(path, token, body, key, 1 << 20, 30000), StandardCharsets.UTF_8));
    }

    public byte[] preview(String voiceId) throws Exception {
        // The id passes through identifier before it becomes a path segment; audio replies may be
        // up to 10,000,000 bytes with a 60 s timeout.
        return request("/voices/" + identifier(voiceId) + "/preview", token, null, null, 10_000_000, 60000);
    }
    public static boolean personalVoice(JSONObject voice) {
        // && binds tighter than ||, so the id pattern is consulted only when "kind" is absent:
        // {"id":"VOICE-a1"} counts as personal, but {"kind":"public","id":"VOICE-a1"} does not.
        return "personal".equals(voice.optString("kind")) || !voice.has("kind") && voice.optString("id").matches("VOICE-[A-Za-z0-9_-]+");
    }

    /** Release metadata from the update endpoint, validated on construction. */
    static final class Update {
        final JSONObject data;
        final long id, code, requiredCode, size;
        final int minSdk;
        final String name, notes, hash;
        Update(JSONObject data) throws Exception {
            this.data = data; id = data.getLong("id"); code = data.getLong("version_code");
            requiredCode = data.getLong("required_version_code"); size = data.getLong("size_bytes");
            minSdk = data.getInt("min_sdk"); name = data.getString("version_name"); notes = data.getString("notes");
            hash = data.getString("sha256");
            // Any out-of-range field rejects the whole release. For example, version_code 120 with
            // required_version_code 130 fails because the required version may not exceed the
            // release itself, and min_sdk must lie in 28..100.
            if (id <= 0 || code < 1 || code > 2_100_000_000L || requiredCode < 0 || requiredCode > code
                    || size <= 0 || size > MAX_APK_BYTES || minSdk < 28 || minSdk > 100
                    || !name.matches("[A-Za-z0-9][A-Za-z0-9._+\\-]{0,39}") || notes.length() > 4000
                    || !hash.matches("[0-9a-f]{64}")) throw new IOException("更新信息无效，请稍后重试");
        }
        /**
         * With requiredCode 100, an installed version 99 must update, while version 100 may skip
         * it.
         */
        boolean required(long current) { return current < requiredCode; }
    }
    static Update checkUpdate(long current, int sdk) throws Exception {
        // Sent without a token, with a 64 KiB reply cap and a 15 s timeout.
        JSONObject reply = new JSONObject(new String(request("/updates/latest/" + sdk, null, null, null,
                1 << 16, 15000), StandardCharsets.UTF_8));
        return update(reply, current, sdk);
    }
    static Update update(JSONObject reply, long current, int sdk) throws Exception {
        // getBoolean throws if "available" is missing; false means there is nothing to offer.
        if (!reply.getBoolean("available")) return null;
        Update found = new Update(reply.getJSONObject("release"));
        // The SDK check runs before the version comparison, so an incompatible release throws even
        // when it is not newer than the installed one.
        if (found.minSdk > sdk) throw new IOException("此版本不支持当前 Android 系统");
        // Equal versions count as not newer: current 120 and code 120 return null.
        return found.code > current ? found : null;
    }
    static void downloadUpdate(Update update, File target, IntConsumer progress) throws Exception {
        // A random UUID in the part name keeps concurrent downloads apart, and placing it beside
        // target keeps the final move within one directory.
        File part = new File(target.getParentFile(), target.getName() + "." + UUID.randomUUID() + ".part");
        HttpURLConnection connection = (HttpURLConnection) new URL(ORIGIN + "/app/v1/updates/" + update.id + "/apk").openConnection();
        // Redirects are not followed, so a 3xx reply fails the 200 check below.
        connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(8000); connection.setReadTimeout(20000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("安装包暂不可用，请重新检查更新");
            long contentLength = connection.getContentLengthLong();
            // -1 means the server sent no length; the size is then enforced byte by byte in
            // copyUpdate.
            if (contentLength != -1 && contentLength != update.size) throw new IOException("安装包大小不符，请重新检查更新");
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(part)) {
                copyUpdate(input, output, update, progress);
            }
            // Checked again after the copy so that an interrupt arriving after the last chunk
            // still keeps the file away from target.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("下载已取消");
            Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the part file no longer exists and the delete does nothing;
            // on any failure it removes the partial download.
            connection.disconnect(); Files.deleteIfExists(part.toPath());
        }
    }
    static void copyUpdate(InputStream input, OutputStream output, Update update,
                                   IntConsumer progress) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[16384];
        // shown starts at -1 so the first chunk always reports progress, even 0%.
        long total = 0; int read, shown = -1;
        while ((read = input.read(buffer)) != -1) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("下载已取消");
            total += read;
            // An over-long stream is rejected before the excess chunk is written.
            if (total > update.size) throw new IOException("安装包大小不符，请重新下载");
            output.write(buffer, 0, read); digest.update(buffer, 0, read);
            // Integer percent: for size 1000, a total of 333 gives 33. The callback fires only
            // when the value changes, so at most 101 calls occur.
            int percent = (int) (total * 100 / update.size);
            if (percent != shown) progress.accept(shown = percent);
        }
        StringBuilder hash = new StringBuilder();
        // b & 255 avoids sign extension, giving lowercase two-digit hex that can match the
        // lowercase hash Update already validated.
        for (byte b : digest.digest()) hash.append(String.format(Locale.ROOT, "%02x", b & 255));
        // A stream that ends early (total < size) also fails here.
        if (total != update.size || !hash.toString().equals(update.hash))
            throw new IOException("安装包校验失败，请重新下载");
    }
    public static boolean trainableVoice(JSONObject voice) {
        String training = voice.optString("state"), status = voice.optString("status");
        // A missing "listed" counts as true and a missing training_left as 1. A missing "state"
        // reads as an empty string, which is neither Unknown nor Success, so that voice is not
        // trainable.
        return personalVoice(voice) && voice.optBoolean("listed", true)
                && !status.equals("expired") && !status.equals("submitting") && !status.equals("training")
                && !status.equals("uncertain")
                && (training.equals("Unknown") || training.equals("Success")) && voice.optInt("training_left", 1) > 0;
    }
    static String identifier(String value) {
        // Only 1–80 letters, digits, underscores or hyphens are allowed, so a value cannot add
        // slashes or dots to a URL path. Failure throws IllegalArgumentException, not Problem.
        if (!value.matches("[A-Za-z0-9_-]{1,80}")) throw new IllegalArgumentException("记录编号无效");
        return value;
    }
    static byte[] request(String path, String token, JSONObject body, String idempotency, int limit, int timeout) throws Exception {
        // The path must start with "/" and may hold no query string, dots or percent signs.
        if (!path.matches("/[A-Za-z0-9/_-]+")) throw new IllegalArgumentException("接口路径无效");
        HttpURLConnection connection = (HttpURLConnection) new URL(ORIGIN + "/app/v1" + path).openConnection();
        // The connect timeout is capped at 8 s even when the read timeout is longer.
        connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(Math.min(timeout, 8000)); connection.setReadTimeout(timeout);
        connection.setRequestProperty("Accept", "application/json");
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        if (idempotency != null) connection.setRequestProperty("Idempotency-Key", idempotency);
        try {
            if (body != null) {
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                // Any non-null body, even an empty object, makes the request a POST; otherwise the
                // connection's default GET is used.
                connection.setRequestMethod("POST"); connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setFixedLengthStreamingMode(data.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(data); }
            }
            int code = connection.getResponseCode();
            // Any status other than 200, 201 and 204 included, counts as failure.
            if (code != HttpURLConnection.HTTP_OK) {
                String error = "request_failed";
                try (InputStream errorStream = connection.getErrorStream()) {
                    // Up to 64 KiB of the error body is parsed for its "error" field. Read or
                    // parse failures are swallowed and the code stays request_failed, while the
                    // HTTP status is kept either way.
                    if (errorStream != null) error = new JSONObject(new String(read(errorStream, 1 << 16), StandardCharsets.UTF_8)).optString("error", error);
                } catch (Exception ignored) {}
                throw new Problem(error, code);
            }
            try (InputStream input = connection.getInputStream()) { return read(input, limit); }
        } finally { connection.disconnect(); }
    }
    static byte[] read(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int count;
        while ((count = input.read(buffer)) != -1) {
            // Exactly limit bytes are allowed. With limit 65536 and 60000 held, a further
            // 8192-byte chunk gives 68192 and throws before it is stored.
            if (output.size() + count > limit) throw new IOException("响应过大"); output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    public static synchronized JSONObject load(File home) throws Exception {
        File file = new File(home, "platform.json");
        // A missing file gives an empty object, but a present file with invalid JSON throws.
        return file.isFile() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
    }
    /** Writes to a private temporary file, then atomically replaces platform.json. */
    public static synchronized void save(File home, JSONObject value) throws Exception {
        // The temporary name is fixed, and the class lock keeps two saves in this process from
        // sharing it.
        File file = new File(home, "platform.json"), temporary = new File(home, "platform.json.tmp");
        if (!temporary.exists() && !temporary.createNewFile()) throw new IOException("配置文件无法创建");
        // On '/'-separator systems, read and write access is cleared for everyone and then granted
        // to the owner alone, before any content is written.
        if (File.separatorChar == '/') {
            boolean acl = temporary.setReadable(false, false) && temporary.setWritable(false, false)
                    && temporary.setReadable(true, true) && temporary.setWritable(true, true);
            if (!acl) throw new IOException("配置访问权限无法设置");
        }
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            // sync forces the bytes to disk before the rename, so the replaced file never points
            // at unwritten data.
            output.write(value.toString().getBytes(StandardCharsets.UTF_8)); output.getFD().sync();
        }
        // ATOMIC_MOVE makes readers see either the old or the new file whole; a filesystem that
        // cannot rename atomically throws instead.
        Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }
    /** Imports the legacy doubao.json settings into platform.json and removes the old files. */
    public static synchronized JSONObject migrate(File home) throws Exception {
        JSONObject platform = load(home);
        // The installation id is created once and then kept. login reads it with getString, and in
        // this class only migrate adds it, so migrate must run before login.
        if (!platform.has("installation")) platform.put("installation", UUID.randomUUID().toString());
        File old = new File(home, "doubao.json");
        // Old settings are imported only when no voice has been chosen. An unparsable old file
        // falls back to defaults, but an I/O error while reading it still propagates.
        if (!platform.has("voice_id")) {
            JSONObject previous = new JSONObject();
            if (old.isFile()) try { previous = new JSONObject(new String(Files.readAllBytes(old.toPath()), StandardCharsets.UTF_8)); } catch (JSONException ignored) {}
            platform.put("voice_id", VoiceProtocol.DEFAULT_VOICE)
                    .put("voice_name", "Vivi 2.0")
                    .put("instructions", previous.optString("instructions", VoiceProtocol.DEFAULT_INSTRUCTIONS))
                    .put("owner_name", previous.optString("owner_name"));
        }
        platform.remove("api_key"); platform.remove("voice");
        // The new settings are saved before the old files are deleted, so a failed save leaves the
        // old file in place.
        save(home, platform);
        Files.deleteIfExists(old.toPath());
        Files.deleteIfExists(new File(home, "doubao.json.bak").toPath());
        return platform;
    }
    public static boolean loggedIn(JSONObject platform) {
        try {
            // A missing key, a malformed token or an unparsable ISO offset date-time all yield
            // false, as does an expiry at or before now.
            return platform.optString("token").matches("[A-Za-z0-9_-]{32,128}")
                    && OffsetDateTime.parse(platform.getString("expires")).toInstant().isAfter(Instant.now());
        } catch (Exception ignored) { return false; }
    }
    public static synchronized void saveResponses(File home, String opening, String instructions,
                                                  String closing, String owner) throws Exception {
        JSONObject platform = load(home);
        // Opening, closing and owner are trimmed, while instructions are kept exactly as typed.
        platform.put("opening", opening.trim()).put("instructions", instructions).put("closing", closing.trim())
                .put("owner_name", owner.trim());
        // Runs against the updated settings before save, so if it throws, nothing is written.
        VoiceProtocol.start("CALL-validation", platform);
        save(home, platform);
    }
    public static synchronized void clearLogin(File home) throws Exception {
        JSONObject platform = load(home);
        // Only session and clone keys are removed; installation and the caller's response texts
        // survive logout.
        for (String key : new String[]{"token", "expires", "user_id", "device_id", "phone", "clone_request", "clone_job"}) platform.remove(key);
        platform.put("voice_id", VoiceProtocol.DEFAULT_VOICE).put("voice_name", "Vivi 2.0");
        save(home, platform);
    }
    public static JSONObject login(File home, String phone, String secret, String model, boolean replace) throws Exception {
        // Password login, with sms set to false.
        return login(home, phone, secret, model, replace, false);
    }
    /** Requests an SMS login code for the given phone number. */
    public static JSONObject sendSms(String phone) throws Exception {
        // Unauthenticated POST, with a 64 KiB reply cap and a 15 s timeout.
        return new JSONObject(new String(request("/login/sms/code", null, new JSONObject().put("phone", phone),
            null, 1 << 16, 15000), StandardCharsets.UTF_8));
    }
    /** Logs in with a password or, when {@code sms} is set, with an SMS code, and stores the session. */
    public static JSONObject login(File home, String phone, String secret, String model, boolean replace,
                                   boolean sms) throws Exception {
        // This first load happens outside the lock, so other settings operations are not blocked
        // during the request, which may take up to 15 s.
        JSONObject current = load(home);
        JSONObject body = new JSONObject().put("phone", phone)
                .put(sms ? "code" : "password", secret).put("installation", current.getString("installation"))
                .put("model", model).put("app_version", VERSION).put("replace_device", replace);
        JSONObject reply = new JSONObject(new String(request(sms ? "/login/sms" : "/login", null, body, null,
            1 << 16, 15000), StandardCharsets.UTF_8));
        synchronized (PlatformClient.class) {
            // Reloads under the lock so that settings saved while the request ran are not
            // overwritten.
            current = load(home);
            // A different account, including a first login where no user_id is stored yet, resets
            // the voice and drops clone state from the previous user.
            if (!current.optString("user_id").equals(reply.getString("user_id"))) {
                current.put("voice_id", VoiceProtocol.DEFAULT_VOICE).put("voice_name", "Vivi 2.0");
                current.remove("clone_request");
                current.remove("clone_job");
            }
            // reply.get throws on any missing key before save is reached, so a partial reply
            // leaves the file unchanged.
            for (String key : new String[]{"token", "expires", "user_id", "device_id", "phone"}) current.put(key, reply.get(key));
            save(home, current);
        }
        return reply;
    }
    /**
     * Each check fails with its own Problem, and the later requests are skipped once one fails.
     */
    public void ready(String voiceId) throws Exception {
        JSONObject user = get("/me");
        if (!user.optBoolean("service_ready")) throw new Problem("service_not_configured", 503);
        // remaining must exceed reserved: 10 remaining with 10 reserved is quota_exhausted.
        if (user.getInt("minutes_remaining") <= user.getInt("minutes_reserved")) throw new Problem("quota_exhausted", 402);
        JSONArray voices = get("/voices").getJSONArray("items");
        for (int index = 0; index < voices.length(); index++) {
            JSONObject voice = voices.getJSONObject(index);
            // The voice must be listed, enabled and "ready"; not finding it gives voice_not_ready
            // rather than voice_not_found.
            if (voice.getString("id").equals(voiceId) && voice.optBoolean("enabled")
                    && voice.optString("status").equals("ready")) return;
        }
        throw new Problem("voice_not_ready", 409);
    }
    public void stop(String callId) {
        // Best effort: the empty body makes it a POST, both timeouts become 1 s, and every error
        // is discarded.
        try { request("/calls/" + identifier(callId) + "/stop", token, new JSONObject(), null, 1 << 16, 1000); }
        catch (Exception ignored) {}
    }
    /** Carries the stable platform error code through IOException-based UI boundaries. */
    public static final class Problem extends IOException {
        /**
         * code keeps the raw platform code for program checks, while getMessage returns the
         * display text from message.
         */
        public final String code;
        /**
         * The HTTP status, or a status chosen locally for checks that never reached the server,
         * such as 401 in the constructor.
         */
        public final int status;
        Problem(String code, int status) { super(PlatformClient.message(code)); this.code = code; this.status = status; }
    }
}
