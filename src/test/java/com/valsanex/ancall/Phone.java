package com.valsanex.ancall;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.telecom.Call;
import android.telecom.InCallAdapter;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import com.android.internal.telecom.IInCallAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.CallDetailsBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The phone's side of a call, as the telephony stack would play it under Robolectric: calls it
 * delivers, what the app asks of them (answer, reject, hang up, mute, tones), the in-call audio
 * mode and the telephony audio devices the root process looks for.
 */
final class Phone {
    final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    final Handler main = new Handler(Looper.getMainLooper());
    int next;

    /** A call in the given state from a tel: number, or a hidden number when number is null. */
    Call call(String number, int state, int direction) {
        String id = "TC@" + (++next);
        Call[] holder = new Call[1];
        IInCallAdapter telephony = (IInCallAdapter) Proxy.newProxyInstance(IInCallAdapter.class.getClassLoader(),
            new Class<?>[]{IInCallAdapter.class}, (proxy, method, args) -> {
                requests.add(method.getName() + (args != null && args.length > 1 ? " " + args[1] : ""));
                switch (method.getName()) {
                    case "answerCall": main.post(() -> connect(holder[0])); break;
                    case "unholdCall": main.post(() -> state(holder[0], Call.STATE_ACTIVE)); break;
                    case "holdCall": main.post(() -> state(holder[0], Call.STATE_HOLDING)); break;
                    case "rejectCall": case "disconnectCall": main.post(() -> end(holder[0])); break;
                    default: break;
                }
                return method.getReturnType() == boolean.class ? false : null;
            });
        Call call = ReflectionHelpers.callConstructor(Call.class,
            ClassParameter.from(android.telecom.Phone.class, null), ClassParameter.from(String.class, id),
            ClassParameter.from(InCallAdapter.class, new InCallAdapter(telephony)),
            ClassParameter.from(String.class, "com.valsanex.ancall"), ClassParameter.from(int.class, 34));
        holder[0] = call;
        shadowOf(call).setDetails(CallDetailsBuilder.newBuilder()
            .setHandle(number == null ? null : Uri.fromParts("tel", number, null))
            .setCallDirection(direction).setState(state).build());
        shadowOf(call).setState(state);
        return call;
    }

    Call incoming(String number) { return call(number, Call.STATE_RINGING, Call.Details.DIRECTION_INCOMING); }

    void connect(Call call) {
        shadowOf(call).triggerDetailsChanged(CallDetailsBuilder.newBuilder(call.getDetails())
            .setState(Call.STATE_ACTIVE).setConnectTimeMillis(System.currentTimeMillis()).build());
        audio().setMode(AudioManager.MODE_IN_CALL);
        state(call, Call.STATE_ACTIVE);
    }

    static void state(Call call, int state) {
        shadowOf(call).setState(state);
        shadowOf(call).triggerStateChanged(state);
    }

    void end(Call call) {
        audio().setMode(AudioManager.MODE_NORMAL);
        state(call, Call.STATE_DISCONNECTED);
        if (RoutingService.instance != null) RoutingService.instance.onCallRemoved(call);
    }

    static AudioManager audio() { return RuntimeEnvironment.getApplication().getSystemService(AudioManager.class); }

    /** The phone's telephony audio devices, and AudioBridge's handles on them, as the root process has them. */
    static void rootAudio(Context context) {
        AudioDeviceInfo uplink = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_TELEPHONY).build();
        AudioDeviceInfo downlink = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_TELEPHONY).build();
        // The uplink is where the call's audio goes (a sink), the downlink where it comes from.
        ReflectionHelpers.setField(ReflectionHelpers.getField(uplink, "mPort"), "mRole", android.media.AudioPort.ROLE_SINK);
        ReflectionHelpers.setField(ReflectionHelpers.getField(downlink, "mPort"), "mRole", android.media.AudioPort.ROLE_SOURCE);
        shadowOf(audio()).setOutputDevices(Collections.singletonList(uplink));
        shadowOf(audio()).setInputDevices(Collections.singletonList(downlink));
        ShadowAudioTrack.setRoutedDevice(uplink);
        AudioBridge.audio = audio();
        AudioBridge.telecom = context.getSystemService(TelecomManager.class);
        AudioBridge.phone = context.getSystemService(TelephonyManager.class);
        AudioBridge.stop = new File(context.getFilesDir(), "stop");
    }

    /** Runs a piece of the root process and collects the CB lines it prints. */
    static final class Output {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final PrintStream original = System.out;

        Output() { System.setOut(new PrintStream(new TeeStream(bytes, original), true)); }

        synchronized String text() { return bytes.toString(java.nio.charset.StandardCharsets.UTF_8); }

        void close() { System.setOut(original); }
    }

    static final class TeeStream extends java.io.OutputStream {
        final java.io.OutputStream first, second;
        TeeStream(java.io.OutputStream first, java.io.OutputStream second) { this.first = first; this.second = second; }
        @Override public synchronized void write(int b) throws java.io.IOException { first.write(b); second.write(b); }
        @Override public synchronized void write(byte[] b, int off, int len) throws java.io.IOException { first.write(b, off, len); second.write(b, off, len); }
    }

    /** Lets the main looper run until the condition holds. */
    static void until(java.util.function.BooleanSupplier condition, String what) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting for " + what);
            tick();
        }
    }

    /** Lets 20 ms pass, on the wall clock and on Robolectric's, which the app's timers read. */
    static void tick() throws InterruptedException {
        ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        Thread.sleep(20);
    }
}
