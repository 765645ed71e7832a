/*
 * Drives incoming calls through RoutingService end to end under Robolectric: admission or manual
 * handling, auto-answer, muting, the hand-off of audio to the AI, and the resulting protection
 * record shown in the app. Phone supplies the calls, the telecom requests and the Robolectric
 * audio source. A platform server starts before each test. Phone.until polls until a condition
 * holds and names what it was waiting for. The root process's voice run executes in-process on a
 * thread, and its printed lines are read back through Phone.Output.
 */
package com.valsanex.ancall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telecom.Call;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.PlatformStandIn;

/** Incoming calls from RoutingService to the AI's protection record, the phone played by Robolectric. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TelephonyAudioTrack.class)
public class AiCallTest {
    final Phone phone = new Phone();
    PlatformStandIn platform;

    @Before public void platform() throws Exception {
        platform = PlatformStandIn.start();
        // Every media source reports a 1500 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
    }

    /** The phone keeps no call or audio run from one test to the next. */
    @After public void hangUp() {
        // Static state is reset so that one test's service, audio source or running flag cannot
        // carry into the next.
        ShadowAudioRecord.clearSource();
        RoutingService.instance = null;
        TestService.running = false;
    }

    /** The caller: a tone for the first second of the downlink, then silence. */
    static void callerSpeaksOneSecond() {
        // The counter lives in a one-element array so the anonymous source can update it.
        long[] produced = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                for (int i = offset; i + 1 < offset + size; i += 2, produced[0] += 2) {
                    // produced counts bytes: produced / 2 is the sample index at 16 kHz, and
                    // 32,000 bytes is 16,000 samples, or one second, of a 300 Hz tone at amplitude
                    // 3000.
                    short sample = produced[0] < 32_000 ? (short) (3000 * Math.sin(produced[0] / 2 * 2 * Math.PI * 300 / 16_000)) : 0;
                    buffer[i] = (byte) sample;
                    buffer[i + 1] = (byte) (sample >> 8);
                }
                // Returning an even count keeps a sample from being split between reads.
                return size & ~1;
            }
        });
    }

    /** What TestService does for an owned call: the capture files, then the root process's voice mode, here in-process. */
    static final class RootRun {
        final File downlink;
        final Phone.Output output = new Phone.Output();
        final Thread thread;
        volatile Exception failure;

        RootRun(AppActivity app) throws Exception {
            File capture = new File(app.getFilesDir(), "protection_capture");
            capture.mkdirs();
            downlink = new File(capture, "call-downlink.wav");
            // Empty downlink, .jsonl and .assistant files exist before the voice run starts.
            for (String suffix : new String[]{"", ".jsonl", ".assistant"}) new File(downlink.getPath() + suffix).createNewFile();
            Phone.rootAudio(app);
            String config = new File(app.getFilesDir(), "platform.json").getPath();
            thread = new Thread(() -> {
                // The failure is kept in a volatile field so the test thread sees it after the
                // thread ends.
                try { new VoiceBridge().run(config, downlink.getPath(), false); } catch (Exception e) { failure = e; }
            }, "root-voice");
            thread.start();
        }

        String line(String prefix) {
            // Returns the first captured output line with the prefix, trimmed, or null while no
            // such line exists yet.
            for (String line : output.text().split("\n")) if (line.startsWith(prefix)) return line.trim();
            return null;
        }

        void finish() throws InterruptedException {
            // The run must end before output closes, so no late line is lost.
            Phone.until(() -> !thread.isAlive(), "the end of the voice run");
            output.close();
        }
    }

    /** A logged-in app with its protection switch turned on. */
    static AppActivity protectedPhone() throws Exception {
        AppActivity app = PlatformAccountTest.loggedIn();
        Screens.tap(app, "通话防护");
        Screens.first(app.getWindow().getDecorView(), android.widget.Switch.class).setChecked(true);
        PlatformAccountTest.idle(app);
        // The switch's effect is checked through the saved "enabled" preference in "rules".
        assertTrue(app.getSharedPreferences("rules", 0).getBoolean("enabled", false));
        return app;
    }

    @Test public void aiCallEndsAsAListedRecordWithItsTranscript() throws Exception {
        AppActivity app = protectedPhone();
        RoutingService service = Robolectric.buildService(RoutingService.class).create().get();
        Call call = phone.incoming("13512345678");
        service.onCallAdded(call);
        Phone.until(() -> call.getState() == Call.STATE_ACTIVE, "the platform's admission and auto-answer");
        Phone.until(() -> service.audioOwner != null, "the mute, then the audio owner");
        assertTrue(service.getCallAudioState().isMuted());
        Intent started = shadowOf(app.getApplication()).getNextStartedService();
        while (started != null && !started.getBooleanExtra("ownedCall", false)) started = shadowOf(app.getApplication()).getNextStartedService();
        assertTrue("TestService started for the owned call", started != null);
        RoutingService.Entry entry = service.audioOwner;

        callerSpeaksOneSecond();
        RootRun root = new RootRun(app);
        Phone.until(() -> root.line("CB PLATFORM_CALL ") != null, "the platform call");
        // The record binds to the platform call printed by the voice run before its capture is
        // taken.
        assertTrue(entry.record.bind(root.line("CB PLATFORM_CALL ")));
        entry.captureRecord(false);
        Phone.until(() -> root.line("CB 实时双向语音运行中") != null, "the live session");
        // Only after audioReady does the entry's ai state become "active".
        service.audioReady(entry);
        assertEquals("active", entry.ai);
        File transcript = new File(root.downlink.getPath() + ".jsonl");
        Phone.until(() -> read(transcript).contains("我听到了，请问需要我转告机主什么？"), "the platform's reply");
        // Hanging up ends the voice run, so finish() can wait for the thread.
        call.disconnect();
        root.finish();
        assertNull(String.valueOf(root.failure), root.failure);

        String user = PlatformClient.load(app.getFilesDir()).getString("user_id");
        ProtectionRecord.finish(app, user, entry.record.id, root.downlink);
        // The finished record's .wav holds more than a 44-byte header.
        assertTrue(ProtectionRecord.media(app, user, entry.record.id, ".wav").length() > 44);
        PlatformAccountTest.page(app, "records", "135 1234 5678");
        Screens.tap(app, "135 1234 5678");
        Screens.waitFor(app, "我听到了，请问需要我转告机主什么？");
        assertTrue(Screens.all(app).contains("喂，你好。"));
        assertTrue(read(new File(app.getFilesDir(), "routing.txt")).contains("平台检查通过，已请求自动接听。"));
    }

    @Test public void whitelistedNumberKeepsRingingWithItsNotificationAndScreen() throws Exception {
        AppActivity app = protectedPhone();
        // A rule added in the app makes this number whitelisted.
        app.addRule("13900000001");
        RoutingService service = Robolectric.buildService(RoutingService.class).create().get();
        Call call = phone.incoming("13900000001");
        service.onCallAdded(call);
        // Fifty ticks pass with no telecom request, so the call is still ringing.
        for (int i = 0; i < 50; i++) Phone.tick();
        assertEquals(Call.STATE_RINGING, call.getState());
        assertTrue(phone.requests.isEmpty());
        assertTrue(read(new File(app.getFilesDir(), "routing.txt")).contains("命中白名单，保留人工接听或运营商转移"));
        assertEquals(CallActivity.class.getName(), shadowOf(app.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // A whitelisted call still gets the call screen and exactly one notification.
        assertEquals(1, app.getSystemService(android.app.NotificationManager.class).getActiveNotifications().length);
    }

    @Test public void admissionLeavesCallsManualWhenItCannotDecideSafely() throws Exception {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        RoutingService service = Robolectric.buildService(RoutingService.class).create().get();
        File routing = new File(context.getFilesDir(), "routing.txt");
        // Before the app's first start, CallRules keeps its whitelisted number ringing.
        Call whitelisted = phone.incoming("+86 130 0000 0001");
        service.onCallAdded(whitelisted);
        assertTrue(read(routing), read(routing).contains("命中白名单"));
        phone.end(whitelisted);
        Call loggedOut = phone.incoming("13512345678");
        service.onCallAdded(loggedOut);
        assertTrue(read(routing).contains("平台未登录，保留人工接听。"));
        phone.end(loggedOut);
        // A number that never arrives is retried for 2.5 s, then left to the user.
        Call hidden = phone.incoming(null);
        service.onCallAdded(hidden);
        assertFalse(read(routing).contains("来电号码尚未提供"));
        // Idling 3 s on the main looper passes the 2.5 s retry window.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(3000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(read(routing).contains("来电号码尚未提供，保留人工接听，避免误接白名单。"));
        phone.end(hidden);
        // With an active outgoing call present, the next incoming call is left for the user to
        // handle.
        Call active = phone.call("13611112222", Call.STATE_ACTIVE, Call.Details.DIRECTION_OUTGOING);
        service.onCallAdded(active);
        Call waiting = phone.incoming("13512345678");
        service.onCallAdded(waiting);
        assertTrue(read(routing).contains("已有通话，当前来电保留人工处理。"));
        // None of these cases sends a telecom request.
        assertTrue(phone.requests.isEmpty());
    }

    @Test public void quotaRunningOutMidCallHangsUp() throws Exception {
        AppActivity app = protectedPhone();
        PlatformStandIn.Account account = platform.account(PlatformAccountTest.PHONE);
        // The account is changed for this test only, and the finally block restores it so later
        // tests see the original.
        long[] used = PlatformAccountTest.leave(account, 2);
        try {
            RoutingService service = Robolectric.buildService(RoutingService.class).create().get();
            Call call = phone.incoming("13512345678");
            service.onCallAdded(call);
            Phone.until(() -> service.audioOwner != null, "the AI call");
            RoutingService.Entry entry = service.audioOwner;
            callerSpeaksOneSecond();
            RootRun root = new RootRun(app);
            Phone.until(() -> root.line("CB " + VoiceBridge.QUOTA_EXHAUSTED) != null, "the platform's quota_exhausted");
            // The test forwards the voice run's quota line to the service, which then hangs up and
            // sets ai to "exhausted".
            service.quotaExhausted(entry);
            Phone.until(() -> call.getState() == Call.STATE_DISCONNECTED, "the hang-up");
            root.finish();
            assertEquals("exhausted", entry.ai);
            assertTrue(phone.requests.contains("disconnectCall"));
        } finally {
            PlatformAccountTest.restore(account, used);
        }
    }

    @Test public void takingOverOrSwitchingProtectionOffHandsTheCallBack() throws Exception {
        AppActivity app = protectedPhone();
        RoutingService service = Robolectric.buildService(RoutingService.class).create().get();
        Call call = phone.incoming("13512345678");
        service.onCallAdded(call);
        Phone.until(() -> service.audioOwner != null, "the AI call");
        RoutingService.Entry entry = service.audioOwner;
        CallActivity screen = Robolectric.buildActivity(CallActivity.class).setup().get();
        // Taking over unmutes the call, clears automatic and drops the audio owner.
        Screens.tap(screen, "关闭 AI，自己接听");
        Phone.until(() -> !service.getCallAudioState().isMuted(), "the unmute");
        assertFalse(entry.automatic);
        assertNull(service.audioOwner);
        // Switching protection off while the AI holds a call hands it back and leaves the stop file.
        Call second = phone.incoming("13522223333");
        // The first call is ended before the second is added, so the second is not treated as
        // waiting behind an existing call.
        phone.end(call);
        service.onCallAdded(second);
        Phone.until(() -> service.audioOwner != null, "the second AI call");
        // Turning protection off while the AI holds a call clears automatic, writes the stop file
        // and unmutes.
        ProtectionSettings.setEnabled(app, false);
        assertFalse(service.calls.get(second).automatic);
        assertTrue(new File(app.getFilesDir(), "stop").exists());
        assertFalse(service.getCallAudioState().isMuted());
    }

    @Test public void audioSelfTestEndsInTheRootProcessProbe() throws Exception {
        MainActivity console = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.tap(console, "音频接口自检");
        Intent started = shadowOf(console.getApplication()).getNextStartedService();
        assertTrue(started.getBooleanExtra("probe", false));
        TestService service = Robolectric.buildService(TestService.class, started).create().get();
        service.onStartCommand(started, 0, 1);
        // The run counts as finished once TestService clears its static running flag.
        Phone.until(() -> !TestService.running, "the self-test run");
        File sample = new File(console.getFilesDir(), "sample.mp3");
        try (java.io.InputStream asset = console.getAssets().open("sample.mp3")) {
            // The copied sample has the same byte count as the bundled asset.
            assertEquals(asset.available(), sample.length());
        }
        // The root process needs a rooted phone's app_process; its probe runs here in-process.
        Phone.rootAudio(console);
        Phone.Output output = new Phone.Output();
        try { AudioBridge.probe(sample.getPath()); } finally { output.close(); }
        // The probe prints CB PROBE_OK to the captured output.
        assertTrue(output.text(), output.text().contains("CB PROBE_OK"));
    }

    /**
     * Returns "" on any failure, so a missing file makes contains checks fail instead of throwing.
     */
    static String read(File file) {
        try { return new String(Files.readAllBytes(file.toPath()), "UTF-8"); } catch (Exception e) { return ""; }
    }
}
