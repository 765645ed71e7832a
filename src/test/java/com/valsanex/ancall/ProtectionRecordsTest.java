/*
 * Builds a finished protection record against the in-process platform, then follows it through the
 * records page: listed, opened with its transcript, selected and deleted. finishedCall opens and
 * stops a platform call, binds and saves a ProtectionRecord for it, writes a downlink WAV and its
 * transcript file, and hands both to ProtectionRecord.finish. The record test relies on a
 * logged-in account from PlatformAccountTest, so its saved session can sign the platform calls.
 */
package com.valsanex.ancall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.PlatformStandIn;

/** Protection records: how a finished AI call is kept, listed, opened and deleted. */
@RunWith(RobolectricTestRunner.class)
public class ProtectionRecordsTest {
    /**
     * PlatformStandIn.start returns the running instance after its first call, so this runs the
     * server once per test process.
     */
    @Before public void platform() throws Exception { PlatformStandIn.start(); }

    /** A call the platform opened and settled, with its downlink and transcript finished into a record. */
    static String finishedCall(AppActivity activity) throws Exception {
        // The client is built from the session that the logged-in activity saved in its files
        // directory.
        PlatformClient client = new PlatformClient(PlatformClient.load(activity.getFilesDir()));
        String callId = client.post("/calls", new JSONObject().put("voice_id", "official-vivi"), null).getString("call_id");
        client.stop(callId);
        String user = PlatformClient.load(activity.getFilesDir()).getString("user_id");
        ProtectionRecord record = new ProtectionRecord();
        // The bind line is "CB PLATFORM_CALL" followed by JSON naming the call and the user.
        assertTrue(record.bind("CB PLATFORM_CALL " + new JSONObject().put("call_id", callId).put("user_id", user)));
        // The duration runs from the second timestamp to the last: 1_700_000_031_000 −
        // 1_700_000_001_000 = 30 000 ms, which the list later shows as 00:30.
        record.capture("13512345678", 1_700_000_000_000L, 1_700_000_001_000L, true, 1_700_000_031_000L);
        record.save(activity);
        File downlink = new File(activity.getFilesDir(), "call-downlink.wav");
        try (FileOutputStream out = new FileOutputStream(downlink)) {
            out.write(Wav.header(32_000, 16_000));
            out.write(new byte[32_000]);
        }
        try (PrintWriter transcript = new PrintWriter(downlink.getPath() + ".jsonl", "UTF-8")) {
            transcript.println(new JSONObject().put("type", "conversation.item.input_audio_transcription.completed")
                .put("item_id", "i1").put("transcript", "我是快递，放门口可以吗").put("ms", 500));
            transcript.println(new JSONObject().put("type", "response.output_text.done")
                .put("response_id", "r1").put("text", "我会转告机主").put("ms", 900));
            // The capture.finished line ends the transcript after the caller's line at 500 ms and
            // the reply at 900 ms.
            transcript.println(new JSONObject().put("type", "capture.finished"));
        }
        ProtectionRecord.finish(activity, user, callId, downlink);
        // finish takes over the downlink file, so it no longer exists at this path.
        assertFalse(downlink.exists());
        return callId;
    }

    @Test public void recordIsListedOpenedWithTranscriptAndDeleted() throws Exception {
        // Every source reports 1500 ms, so the record's audio can be prepared for playback.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        AppActivity activity = PlatformAccountTest.loggedIn();
        String callId = finishedCall(activity);
        PlatformAccountTest.page(activity, "records", "135 1234 5678");
        Screens.tap(activity, "135 1234 5678");
        Screens.waitFor(activity, "我是快递，放门口可以吗");
        assertTrue(Screens.all(activity), Screens.all(activity).contains("我会转告机主"));
        activity.back();
        PlatformAccountTest.page(activity, "records", "编辑");
        Screens.tap(activity, "编辑");
        // The label's date is formatted in the default time zone, as the list shows it, so the
        // match holds in any zone.
        Screens.tap(activity, "选择 135 1234 5678 " + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm")
            .format(new java.util.Date(1_700_000_000_000L)) + " · 通话时长 00:30");
        Screens.tap(activity, "删除（1）");
        PlatformAccountTest.confirm("删除");
        Screens.waitFor(activity, "已删除 1 条防护记录");
        String user = PlatformClient.load(activity.getFilesDir()).getString("user_id");
        // After deletion the record is marked deleted for this user and call, and find no longer
        // returns it.
        assertTrue(ProtectionRecord.deleted(activity, user, callId));
        assertNull(ProtectionRecord.find(activity, user, callId));
    }
}
