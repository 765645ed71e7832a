package com.valsanex.ancall;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/** The phone's audio output as a rooted phone has it: a track may be sent to the call's uplink. */
@Implements(AudioTrack.class)
public class TelephonyAudioTrack extends ShadowAudioTrack {
    @Implementation
    protected boolean native_setOutputDevice(int deviceId) { return true; }
}
