/*
 * Tests ExampleMaxxService across its lifecycle. A user switch and a media server death each
 * create a new effect handle and restore the ini values, and stored modes reach the recreated
 * effect. A service that opts in stops itself, and shared memory is handed to an effect over a
 * Unix socket. Recording writes wave files, and effect controls succeed only for a created
 * algorithm type. Robolectric shadows supply the media.player binder's death recipients and the
 * registered receivers.
 */
package com.priteza.maxxservicebase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.ServiceManager;
import android.util.Log;

import com.priteza.example.ExampleMaxxService;
import com.priteza.maxxutil.MaxxAshmemWrapper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;

/** User switch, media server death, stopping on effect off, the subclass controls. */
public class ServiceLifecycleTest extends ServiceTestBase {

    /**
     * Returns true from isTerminateServiceOnEffectOff on a service with two effects.
     */
    public static class TerminatingService extends TemplateServicesTest.Mv3Mam2Service {
        @Override
        protected boolean isTerminateServiceOnEffectOff() {
            return true;
        }
    }

    @Test
    public void userSwitchDestroysAndRecreatesTheState() {
        ExampleMaxxService service = start(ExampleMaxxService.class);
        int handle = service.m_mapAlgToHandle.get(MAM2);
        deliver(service, new Intent(Intent.ACTION_USER_BACKGROUND));
        deliver(service, new Intent(Intent.ACTION_USER_FOREGROUND));
        // Going to the background and back gives a new handle, and param 4 is back at the ini's
        // 40.
        assertNotEquals(handle, (int) service.m_mapAlgToHandle.get(MAM2));
        assertEquals(40, valueOf(requestValues(), 4), 0);
        // the old effect is released, and one receiver and one death link are left
        assertEquals(1, count(21));
        int receivers = 0;
        // Counts the MaxxBroadcastReceiver instances among the registered receivers. Exactly one
        // means the old receiver was unregistered.
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() instanceof MaxxBroadcastReceiver) receivers++;
        }
        assertEquals(1, receivers);
        // Exactly one death recipient on the media.player binder.
        assertEquals(1, shadowOf((Binder) ServiceManager.getService("media.player")).getDeathRecipients().size());
    }

    private Bundle requestValues() {
        send(3, data("alg_type", MAM2));
        return last(1);
    }

    private static void killMediaServer() {
        Binder mediaServer = (Binder) ServiceManager.getService("media.player");
        // Calls binderDied on the first recipient as if the media server had died, then runs the
        // work that was posted.
        shadowOf(mediaServer).getDeathRecipients().get(0).binderDied();
        idle();
    }

    @Test
    public void mediaServerDeathRecreatesTheEffect() {
        ExampleMaxxService service = start(ExampleMaxxService.class);
        int handle = service.m_mapAlgToHandle.get(MAM2);
        killMediaServer();
        // The death produces error reply 10 with this text and one reply 20.
        assertEquals("fatal error: MediaServer crashed and try to restart MaxxService", last(10).getString("error_string"));
        assertEquals(1, count(20));
        assertNotEquals(handle, (int) service.m_mapAlgToHandle.get(MAM2));
        assertEquals(40, valueOf(requestValues(), 4), 0);
    }

    @Test
    public void recreatedEffectIsToldTheStoredModes() {
        start(ExampleMaxxService.class);
        // Stores sound mode 3, then maps output mode 1 to custom mode 2 under the name Dock.
        send(8, data("alg_type", MAM2, "sound_mode", 3));
        send(6, data("alg_type", MAM2, "output_mode", 1, "custom_output_mode", 2, "custom_output_mode_string", "Dock"));
        killMediaServer();
        // the effect's own current modes: output mode 2 in place of 1, sound mode 3
        send(11, data("alg_type", MAM2, "param_array", new int[] {4}, "value_array", new double[1],
                "output_mode", -1, "sound_mode", -1));
        // The value is compared exactly, with zero tolerance.
        assertEquals(71, last(24).getDoubleArray("value_array")[0], 0);
    }

    @Test
    public void serviceThatOptsInStopsWhenTheEffectIsOffAndNoClientIsLeft() {
        TerminatingService service = start(TerminatingService.class);
        send(4, data("alg_type", MV3, "enabled", false));
        controller.unbind();
        // After only MV3 is turned off and the client unbinds, both handles remain.
        assertEquals(2, service.m_mapAlgToHandle.size());

        send(1, new Bundle());
        controller.unbind();
        // After message 1 with an empty bundle and a second unbind, every handle is gone and the
        // service has stopped itself.
        assertTrue(service.m_mapAlgToHandle.isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private static byte[] readToEnd(SocketChannel channel) throws Exception {
        // Reads until the peer closes, so it returns only once the service has closed its end.
        try (InputStream in = Channels.newInputStream(channel)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    @Test
    public void sharedMemoryIsHandedToTheEffectOverALocalSocket() throws Exception {
        ExampleMaxxService service = start(ExampleMaxxService.class);
        File folder = Files.createTempDirectory("maxx").toFile();
        String socket = folder + "/effect";
        MaxxAshmemWrapper memory = new MaxxAshmemWrapper("shm1", 1024);
        // The test plays the effect by listening on a Unix socket under a temporary folder. Each
        // connect and disconnect opens one connection whose bytes are compared exactly.
        try (ServerSocketChannel effect = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            effect.bind(UnixDomainSocketAddress.of(socket));
            service.EffectConnectSharedMemory(MAM2, memory, socket, false, false);
            assertArrayEquals(new byte[] {'S', 'M', 'S', 'M', 0, 4, 0, 0, 4, 0, 0, 0, 's', 'h', 'm', '1'},
                    readToEnd(effect.accept()));
            service.EffectDisconnectSharedMemory(MAM2, memory, socket, false, false);
            assertArrayEquals(new byte[] {(byte) 0xa1, (byte) 0xec, (byte) 0xca, 0x11, 12, 0, 0, 0, 0x11, 0, 0, 0,
                    4, 0, 0, 0, 's', 'h', 'm', '1'}, readToEnd(effect.accept()));
        }

        // the effect's own socket, made for the hand-over and gone after it
        ShadowLog.clear();
        // With the last argument true, the service makes the socket itself. The loop then checks
        // for no error-level logs, and the socket file is gone afterwards.
        service.EffectConnectSharedMemory(MAM2, memory, folder + "/own", false, true);
        service.EffectDisconnectSharedMemory(MAM2, memory, folder + "/own", false, true);
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Any error-level log fails the test with its message.
            assertNotEquals(item.msg, Log.ERROR, item.type);
        }
        assertFalse(new File(folder, "own").exists());
    }

    @Test
    public void recordingWritesWaveFilesWhileOn() throws Exception {
        ExampleMaxxService service = start(ExampleMaxxService.class);
        assertTrue(service.EffectSetRecordingEnabled(MAM2, true));
        File folder = new File(service.getFilesDir(), MaxxService.RECORD_INNER_FOLDER);
        File recording = new File(folder, MaxxService.RECORD_PREFIX + "1_out.wav");
        assertTrue(recording.length() > MaxxService.MIN_WAV_FILE_SIZE);
        assertEquals("RIFF", new String(Files.readAllBytes(recording.toPath()), 0, 4, "US-ASCII"));
        // File.length returns 0 for both an empty and an absent file, so the second file may be
        // either.
        assertEquals(0, new File(folder, MaxxService.RECORD_PREFIX + "2_out.wav").length());

        assertTrue(service.EffectSetRecordingEnabled(MAM2, false));
        // Turning recording off leaves the folder empty.
        assertEquals(0, folder.listFiles().length);
    }

    @Test
    public void effectControlsAnswerForACreatedEffectOnly() {
        ExampleMaxxService service = start(ExampleMaxxService.class);
        // The return value is not checked here.
        service.EffectSetTcpIpEnable(MAM2, true);
        assertTrue(service.EffectAddRemoveSession(MAM2, 7, true));
        assertTrue(service.EffectGetSessionData(MAM2));
        assertTrue(service.EffectCalibrateNx(MAM2));
        assertTrue(service.EffectSetSensorFusionEnabled(MAM2, true));
        assertTrue(service.EffectSetTrackingDataRate(MAM2, 50));
        assertTrue(service.EffectSetForceBypass(MAM2, 0, 0, "MAM2", 0, true));
        // This service created no MAM1 effect, so its controls return false.
        assertFalse(service.EffectCalibrateNx(MAM1));
        assertFalse(service.EffectAddRemoveSession(MAM1, 7, true));
    }
}
