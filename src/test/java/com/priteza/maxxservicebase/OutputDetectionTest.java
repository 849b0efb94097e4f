/*
 * Tests how MaxxOutputDetection maps the audio system's device bits to an output mode, both in the
 * running service and on its own. Each step sets the device with
 * ShadowAudioSystemDevice.setDevice, then signals a route change through a MediaRouter bluetooth
 * route, a USB broadcast or the route.changed intent. The result is read from reply 1's
 * output_mode. A direct detection with a listener checks combinations of several devices.
 */
package com.priteza.maxxservicebase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaRouter;
import android.os.Looper;

import com.priteza.example.ExampleMaxxService;
import com.priteza.maxxutil.MaxxConf;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The output device the music stream plays on, mapped to an output mode. */
public class OutputDetectionTest extends ServiceTestBase {
    /**
     * Single-bit device flags, combined with | when several devices are active at once.
     */
    private static final int EARPIECE = 0x1, SPEAKER = 0x2, HEADPHONE = 0x8, A2DP = 0x80, AUX_DIGITAL = 0x400, DGTL_DOCK = 0x1000, USB_DEVICE = 0x4000;

    private static void idleFor(long millis) {
        // Advances the paused main looper's clock, running delayed tasks that fall due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void routeChangesReachClientsAsANewOutputMode() {
        ExampleMaxxService service = start(ExampleMaxxService.class);
        ShadowAudioSystemDevice.setDevice(A2DP);
        // Adding a bluetooth route with the A2DP device set yields output mode 3.
        shadowOf((MediaRouter) service.getSystemService(Context.MEDIA_ROUTER_SERVICE)).addBluetoothRoute();
        idle();
        assertEquals(3, last(1).getInt("output_mode"));

        ShadowAudioSystemDevice.setDevice(USB_DEVICE);
        deliver(service, new Intent("android.hardware.usb.action.USB_DEVICE_ATTACHED"));
        // After USB broadcasts the test advances 1500 ms, and after route.changed only 500 ms.
        idleFor(1500);
        assertEquals(4, last(1).getInt("output_mode"));

        ShadowAudioSystemDevice.setDevice(HEADPHONE);
        deliver(service, new Intent("com.priteza.maxxaudio.route.changed"));
        idleFor(500);
        assertEquals(2, last(1).getInt("output_mode"));
        // Output mode 2 also brings param 4 to 70.
        assertEquals(70, valueOf(last(1), 4), 0);

        // jack sense off: the output mode stays
        send(1004, data("alg_type", MAM2, "enabled", false));
        // Cleared so that count(1) counts only replies sent after jack sense is turned off.
        received.clear();
        ShadowAudioSystemDevice.setDevice(SPEAKER);
        deliver(service, new Intent("android.hardware.usb.action.USB_DEVICE_DETACHED"));
        idleFor(1500);
        assertEquals(0, count(1));
        // The base output mode is still 2, from the headphone step.
        assertEquals(2, service.m_EffectMode.getBaseOutputMode());
    }

    private static int outputModeOf(MaxxOutputDetection detection, int device) {
        int[] outputMode = new int[1];
        // The lambda stores the reported mode. The array stays 0 if the listener is never called.
        detection.setMaxxOutputDetectionListener(routeInfo -> outputMode[0] = routeInfo.getOutputMode());
        ShadowAudioSystemDevice.setDevice(device);
        detection.updateOutputModeFromAudioSystem();
        return outputMode[0];
    }

    @Test
    public void combinedDevicesTakeTheOutputModeOfHighestPriority() {
        Context context = RuntimeEnvironment.getApplication();
        // Built on the application context, with no service running.
        MaxxOutputDetection detection = new MaxxOutputDetection(context, true, new MaxxConf(context));
        assertEquals(1, outputModeOf(detection, SPEAKER));
        // Speaker with A2DP gives 3.
        assertEquals(3, outputModeOf(detection, SPEAKER | A2DP));
        // No device bits give -1.
        assertEquals(-1, outputModeOf(detection, 0));
        // AUX is an external output; the ini maps the digital dock to output mode 4 and ranks output
        // mode 4 above the earpiece
        assertEquals(4, outputModeOf(detection, AUX_DIGITAL | SPEAKER));
        assertEquals(4, outputModeOf(detection, DGTL_DOCK));
        assertEquals(4, outputModeOf(detection, EARPIECE | USB_DEVICE));
        // Releases the detection once the checks are done.
        detection.uninitialize();
    }
}
