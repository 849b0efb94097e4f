/*
 * Drives a running ExampleMaxxService through its Messenger and checks both the replies the client
 * collects and the service's fields. Each test starts a fresh service with start, sends bundles
 * built by data under numbered message codes, and reads the newest reply of a given code with
 * last. Some tests call start a second time to show that what the first service stored is read
 * back by the next. A second client, registered with message 0 like the shared one, shows which
 * replies reach every registered client and which reach only the sender.
 */
package com.priteza.maxxservicebase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import com.priteza.example.ExampleMaxxService;

import org.junit.Test;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** What a client asks of a running service, and the answers it gets. */
public class ServiceMessagesTest extends ServiceTestBase {

    /** Counts the smoothing the service asks of the effect. */
    public static class SmoothingService extends ExampleMaxxService {
        /**
         * Raised by each call of EffectSetSmoothingBegin; the smoothing test sets it back to 0
         * after start, so calls made while starting don't count.
         */
        int smoothings;

        @Override
        protected void EffectSetSmoothingBegin(String strAlgType) {
            smoothings++;
            // Passing the call on keeps the effect's behaviour as in ExampleMaxxService, so only
            // the count is added.
            super.EffectSetSmoothingBegin(strAlgType);
        }
    }

    /**
     * Sends message 11 for the given parameters of one output mode and sound mode, with a value
     * array of zeros of the same length, and returns the newest reply of code 24, whose
     * value_array holds the values in the order of parameters, as {4, 7, 10} giving {21, 22, 91}
     * shows.
     */
    private Bundle parameters(int outputMode, int soundMode, int[] parameters) {
        send(11, data("alg_type", MAM2, "param_array", parameters, "value_array", new double[parameters.length],
                "output_mode", outputMode, "sound_mode", soundMode));
        return last(24);
    }

    @Test
    public void clientsRegisterAndGetTheValuesOfTheCurrentModes() {
        start(ExampleMaxxService.class);
        List<Message> otherInbox = new ArrayList<>();
        // A second client whose replies land in otherInbox; message 0 registers it, as start does
        // for client.
        Messenger other = newClient(otherInbox);
        send(other, 0, new Bundle());

        // Message 2 names parameter 303, and the data set that message 3 then returns as code 1
        // holds it next to parameter 4.
        send(2, data("alg_type", MAM2, "param_array", new int[] {303}, "param_count", 1));
        send(3, data("alg_type", MAM2));
        Bundle values = last(1);
        assertEquals(-24, valueOf(values, 303), 0);
        assertEquals(40, valueOf(values, 4), 0);
        assertTrue("only the asking client is answered", otherInbox.isEmpty());

        // A sound mode change reaches every registered client, so other gets one message; after
        // message 1 from other, the next change no longer reaches it and its inbox stays at one.
        send(8, data("alg_type", MAM2, "sound_mode", 3));
        assertEquals(1, otherInbox.size());
        send(other, 1, new Bundle());
        send(8, data("alg_type", MAM2, "sound_mode", 4));
        assertEquals(1, otherInbox.size());
    }

    @Test
    public void effectIsSwitchedCreatedAndReleased() {
        ExampleMaxxService service = start(ExampleMaxxService.class);
        // Message 4 switches the effect off and the reply of code 2 says so; message 42 answers
        // for the alg_name it is given, so NX reads as on while the request without a name still
        // reads as off.
        send(4, data("alg_type", MAM2, "enabled", false));
        assertFalse(last(2).getBoolean("enabled"));
        send(4, data("alg_type", MAM2, "alg_name", "NX", "enabled", true));
        send(42, data("alg_type", MAM2, "alg_name", "NX"));
        assertTrue(last(2).getBoolean("enabled"));
        send(42, data("alg_type", MAM2));
        assertFalse(last(2).getBoolean("enabled"));

        // Message 40 releases the effect and drops its handle; message 41 then answers with code
        // 21, and once message 39 has created the effect again, with code 20.
        send(40, data("alg_type", MAM2));
        assertFalse(service.m_mapAlgToHandle.containsKey(MAM2));
        send(41, data("alg_type", MAM2));
        assertEquals(21, received.get(received.size() - 1).what);
        send(39, data("alg_type", MAM2));
        send(41, data("alg_type", MAM2));
        assertEquals(20, received.get(received.size() - 1).what);

        // the stored flags come back at the next start
        service = start(ExampleMaxxService.class);
        send(42, data("alg_type", MAM2));
        assertFalse(last(2).getBoolean("enabled"));
        // NX is kept in the preference store's set of used names, which is how the new service
        // knows of it.
        assertEquals(new HashSet<>(Arrays.asList("NX")), service.m_SharedPreferences.get(MAM2).getUsedAlgNames());
    }

    @Test
    public void soundOutputAndCustomOutputModes() {
        ExampleMaxxService service = start(ExampleMaxxService.class);
        // Sound mode 3 moves parameter 4 from 40 to 41 in the data set sent back, and the mode is
        // written to the preference store.
        send(8, data("alg_type", MAM2, "sound_mode", 3));
        assertEquals(41, valueOf(last(1), 4), 0);
        assertEquals(3, service.m_SharedPreferences.get(MAM2).GetSoundMode());

        // Output mode 2 brings its own values, 71 for parameter 4, and its name in
        // custom_output_mode_string.
        send(5, data("alg_type", MAM2, "output_mode", 2));
        Bundle values = last(1);
        assertEquals(71, valueOf(values, 4), 0);
        assertEquals("Generic Headphone", values.getString("custom_output_mode_string"));

        // the headphones' values now come from output mode 1
        send(6, data("alg_type", MAM2, "output_mode", 2, "custom_output_mode", 1, "custom_output_mode_string", "Dock"));
        values = last(1);
        // The reply names output mode 1, whose values are now used, and keeps 2 as
        // base_output_mode; parameter 4 reads 41, as it did for output mode 1 under sound mode 3.
        assertEquals(1, values.getInt("output_mode"));
        assertEquals(2, values.getInt("base_output_mode"));
        assertEquals("Dock", values.getString("custom_output_mode_string"));
        assertEquals(41, valueOf(values, 4), 0);
        // Emptied so that last(23) can only find the answer to message 7.
        received.clear();
        send(7, data("alg_type", MAM2));
        Bundle custom = last(23);
        // Message 7 lists the custom output modes as parallel arrays: base mode 2, mapped to 1,
        // named Dock.
        assertArrayEquals(new int[] {2}, custom.getIntArray("output_mode"));
        assertArrayEquals(new int[] {1}, custom.getIntArray("custom_output_mode"));
        assertArrayEquals(new String[] {"Dock"}, custom.getStringArray("custom_output_mode_string"));

        // MAM2 replays the stored custom output modes at the next start
        service = start(ExampleMaxxService.class);
        assertEquals(1, service.m_EffectMode.getCustomOutputMode(2));
        // Output mode 0, given no custom mode, answers 0.
        assertEquals(0, service.m_EffectMode.getCustomOutputMode(0));
    }

    @Test
    public void presetParametersAreSetReadAndReset() {
        start(ExampleMaxxService.class);
        List<Message> otherInbox = new ArrayList<>();
        Messenger other = newClient(otherInbox);
        send(other, 0, new Bundle());

        // Message 10 sets one parameter for output mode 1 and sound mode 2, message 12 two for
        // output mode 2 and sound mode 3; the sender gets no data set, while other gets one
        // message for each, the second carrying 21 and 22.
        send(10, data("alg_type", MAM2, "param", 4, "value", 20.0, "output_mode", 1, "sound_mode", 2));
        send(12, data("alg_type", MAM2, "param_array", new int[] {4, 7}, "value_array", new double[] {21, 22},
                "param_count", 2, "output_mode", 2, "sound_mode", 3));
        assertEquals(0, count(1));
        assertEquals(2, otherInbox.size());
        assertArrayEquals(new double[] {21, 22}, otherInbox.get(1).getData().getDoubleArray("value_array"), 0);

        // Values are kept per pair of modes: parameter 10 was never set and keeps 91 for output 2,
        // sound 3, and parameter 4 still reads 20 for output 1, sound 2.
        Bundle reply = parameters(2, 3, new int[] {4, 7, 10});
        assertTrue(reply.getBoolean("is_jni_success"));
        assertArrayEquals(new double[] {21, 22, 91}, reply.getDoubleArray("value_array"), 0);
        assertEquals(2, reply.getInt("output_mode"));
        assertArrayEquals(new double[] {20}, parameters(1, 2, new int[] {4}).getDoubleArray("value_array"), 0);

        // Message 14 returns parameter 4 of that pair to 71 while 7 keeps 22; message 15 returns
        // only the listed parameter 7 to 81; message 13 returns everything, so parameter 4 for
        // output 1, sound 2 goes from 20 back to 40.
        send(14, data("alg_type", MAM2, "param", 4, "output_mode", 2, "sound_mode", 3));
        assertArrayEquals(new double[] {71, 22}, parameters(2, 3, new int[] {4, 7}).getDoubleArray("value_array"), 0);
        send(15, data("alg_type", MAM2, "param_array", new int[] {7}, "param_count", 1, "output_mode", 2, "sound_mode", 3));
        assertArrayEquals(new double[] {81}, parameters(2, 3, new int[] {7}).getDoubleArray("value_array"), 0);
        send(13, data("alg_type", MAM2));
        assertArrayEquals(new double[] {40}, parameters(1, 2, new int[] {4}).getDoubleArray("value_array"), 0);

        // 999 is not one of the GUI's parameters
        send(12, data("alg_type", MAM2, "param_array", new int[] {4, 999}, "value_array", new double[] {1, 2},
                "param_count", 2, "output_mode", 1, "sound_mode", 2));
        // Message 33 brings parameter 4 back to 40 but leaves 999 at the 2 it was given.
        send(33, data("alg_type", MAM2, "output_mode", 1, "sound_mode", 2));
        assertArrayEquals(new double[] {40, 2}, parameters(1, 2, new int[] {4, 999}).getDoubleArray("value_array"), 0);

        // With must_find_all_params set, the unknown parameter 998 makes the reply report
        // is_jni_success false.
        send(11, data("alg_type", MAM2, "param_array", new int[] {4, 998}, "value_array", new double[2],
                "output_mode", 1, "sound_mode", 2, "must_find_all_params", true));
        assertFalse(last(24).getBoolean("is_jni_success"));
    }

    @Test
    public void smoothingOnlyForSmoothedParametersOfTheCurrentModes() {
        SmoothingService service = start(SmoothingService.class);
        // Only parameter 4 is smoothed; the finally block clears the set again even when an
        // assertion fails.
        service.SetSmoothSet(new HashSet<>(Arrays.asList(4)));
        service.smoothings = 0;
        try {
            // Parameter 7 is not in the set, and output mode 2 is not the current mode, so neither
            // of these two sets begins a smoothing.
            send(10, data("alg_type", MAM2, "param", 7, "value", 1.0, "output_mode", 1, "sound_mode", 2));
            send(10, data("alg_type", MAM2, "param", 4, "value", 1.0, "output_mode", 2, "sound_mode", 2));
            assertEquals(0, service.smoothings);
            // Setting parameter 4 in the current modes (output 1, sound 2) begins one smoothing,
            // resetting it with message 14 a second, and message 32 with smoothing_mode_state 1 a
            // third.
            send(10, data("alg_type", MAM2, "param", 4, "value", 1.0, "output_mode", 1, "sound_mode", 2));
            assertEquals(1, service.smoothings);
            send(14, data("alg_type", MAM2, "param", 4, "output_mode", 1, "sound_mode", 2));
            assertEquals(2, service.smoothings);
            send(32, data("alg_type", MAM2, "smoothing_mode_state", 1));
            assertEquals(3, service.smoothings);
        } finally {
            service.SetSmoothSet(null);
        }
    }

    @Test
    public void presetFilesAreLoadedAndSaved() throws IOException {
        ExampleMaxxService service = start(ExampleMaxxService.class);
        // Loading this file switches to sound mode 3 and gives parameter 4 the value 9.
        File preset = new File(service.getCacheDir(), "night.mps");
        try (FileWriter writer = new FileWriter(preset)) {
            writer.write("outputmode 1 Speaker\nsoundmode 3\nactive 1 3\nvalue 1 3 0 4 9\n");
        }
        // A custom output mode set before loading; after message 16 loads the file, the reply of
        // code 23 lists none.
        send(6, data("alg_type", MAM2, "output_mode", 2, "custom_output_mode", 3, "custom_output_mode_string", "Car"));
        send(16, data("alg_type", MAM2, "mps", preset.getPath()));
        assertEquals(3, service.m_EffectMode.getSoundMode());
        assertEquals(9, valueOf(last(1), 4), 0);
        assertEquals(0, last(23).getIntArray("output_mode").length);
        // The reply of code 11 names default.mps, not the file just loaded.
        send(17, data("alg_type", MAM2));
        assertEquals("default.mps", last(11).getString("mps"));

        // 77 is set, message 18 saves it, 1 overwrites it, and loading default.mps from the files
        // directory brings 77 back, so message 18 writes that file.
        send(10, data("alg_type", MAM2, "param", 4, "value", 77.0, "output_mode", 1, "sound_mode", 3));
        send(18, data("alg_type", MAM2));
        send(10, data("alg_type", MAM2, "param", 4, "value", 1.0, "output_mode", 1, "sound_mode", 3));
        send(16, data("alg_type", MAM2, "mps", service.getFilesDir() + "/default.mps"));
        assertArrayEquals(new double[] {77}, parameters(1, 3, new int[] {4}).getDoubleArray("value_array"), 0);

        // the user preset holds what differs, and comes back over the preset at the next start
        send(10, data("alg_type", MAM2, "param", 7, "value", 5.0, "output_mode", 1, "sound_mode", 3));
        // Message 19 stores the user preset; after the new start parameter 4 reads the 77 saved in
        // default.mps and parameter 7 the 5 kept by the user preset.
        send(19, data("alg_type", MAM2));
        start(ExampleMaxxService.class);
        assertArrayEquals(new double[] {77, 5}, parameters(1, 3, new int[] {4, 7}).getDoubleArray("value_array"), 0);
    }

    @Test
    public void tagsAreSetClearedAndListed() {
        ExampleMaxxService service = start(ExampleMaxxService.class);
        // Orientation tags read as a bit set: 10 is bits 1 and 3 (2 + 8).
        assertEquals(10, service.GetOrientationTags());
        // Message 34 sets tag 2 and the data set echoes it; message 35 clears 2 and sets 8;
        // messages 36 and 37 answer with codes 17 and 18 holding 8 and 2.
        send(34, data("alg_type", MAM2, "tag", 2, "output_mode", 1, "sound_mode", 2));
        assertEquals(2, last(1).getInt("tag"));
        send(35, data("alg_type", MAM2, "tag_disable", 2, "tag", 8, "output_mode", 1, "sound_mode", 2));
        send(36, data("alg_type", MAM2));
        assertEquals(8, last(17).getInt("tag"));
        send(37, data("alg_type", MAM2));
        assertEquals(2, last(18).getInt("tag"));
        send(38, data("alg_type", MAM2));
        // Message 38 answers with the output mode names and their values in the same order.
        Bundle names = last(19);
        assertArrayEquals(new String[] {"Earpiece", "Speaker", "Headphones", "Bluetooth"}, names.getStringArray("output_mode_names"));
        assertArrayEquals(new int[] {0, 1, 2, 3}, names.getIntArray("output_mode_values"));

        // the ini's orientation tags: 1 and 3 for (1, 2), 2 for any output mode with sound mode 3
        send(8, data("alg_type", MAM2, "sound_mode", 3));
        // 4 is bit 2 alone (2 to the power 2).
        assertEquals(4, service.GetOrientationTags());
    }

    @Test
    public void switchesAreStoredAndReported() {
        ExampleMaxxService service = start(ExampleMaxxService.class);
        NotificationManager notifications = service.getSystemService(NotificationManager.class);
        // Messages 20 and 21 store and read one switch; message 22 posts a notification when true
        // and removes it when false; message 23 then answers false with code 4.
        send(20, data("alg_type", MAM2, "enabled", false));
        send(21, data("alg_type", MAM2));
        assertFalse(last(3).getBoolean("enabled"));
        send(22, data("alg_type", MAM2, "enabled", true));
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        send(22, data("alg_type", MAM2, "enabled", false));
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        send(23, data("alg_type", MAM2));
        assertFalse(last(4).getBoolean("enabled"));
        // Messages 1004 and 1005 store and read a switch that turns jack sensing off; 1006 and
        // 1007 store and read another, answered with code 14.
        send(1004, data("alg_type", MAM2, "enabled", false));
        send(1005, data("alg_type", MAM2));
        assertFalse(last(13).getBoolean("enabled"));
        assertFalse(service.m_OutputDetection.isJackSenseEnabled());
        send(1006, data("alg_type", MAM2, "enabled", true));
        send(1007, data("alg_type", MAM2));
        assertTrue(last(14).getBoolean("enabled"));
    }

    @Test
    public void mistakesGetTheAnswersTheCodeMeans() {
        ExampleMaxxService service = start(ExampleMaxxService.class);
        // A negative sound mode is ignored: the mode stays 2 and no data set is sent.
        send(8, data("alg_type", MAM2, "sound_mode", -5));
        assertEquals(2, service.m_EffectMode.getSoundMode());
        assertEquals(0, count(1));

        // An unknown effect name gets code 21, the answer a released effect gets.
        send(41, data("alg_type", "NoSuchEffect"));
        assertEquals(21, received.get(received.size() - 1).what);

        // with the effect released, a sound mode is stored and applied when it is created again
        send(40, data("alg_type", MAM2));
        // With the handle gone, message 11 reports is_jni_success false.
        assertFalse(parameters(1, 2, new int[] {4}).getBoolean("is_jni_success"));
        send(8, data("alg_type", MAM2, "sound_mode", 3));
        assertEquals(2, service.m_EffectMode.getSoundMode());
        send(39, data("alg_type", MAM2));
        assertEquals(3, service.m_EffectMode.getSoundMode());
    }
}
