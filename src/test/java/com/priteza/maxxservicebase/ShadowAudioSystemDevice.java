package com.priteza.maxxservicebase;

import android.media.AudioSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowAudioSystem;

/**
 * The host's part: the audio device that AudioSystem reports for a stream, which Robolectric's own
 * shadow leaves out. Registered for every test in robolectric.properties.
 */
@Implements(value = AudioSystem.class, isInAndroidSdk = false)
public class ShadowAudioSystemDevice extends ShadowAudioSystem {
    public static final int DEVICE_OUT_SPEAKER = 0x2;
    private static int sDevice = DEVICE_OUT_SPEAKER;

    public static void setDevice(int device) {
        sDevice = device;
    }

    @Implementation
    protected static int getDevicesForStream(int stream) {
        return sDevice;
    }

    @Resetter
    public static void resetDevice() {
        sDevice = DEVICE_OUT_SPEAKER;
    }
}
