/*
 * Tests MaxxSense's app mapping and its sensing of the playing app, against ExampleMaxxService and
 * through the ServiceTestBase helpers send, last and count. The mapping tests check the ini's
 * apps, edits by clients, database export, import and reloads, and factory reset. The sensing
 * tests either write frames into the service's FIFO and wait for a reply, or call
 * onMaxxSenseDataUpdate directly while a listener records each app it is told of. Running
 * processes are faked through Robolectric's ActivityManager shadow so that pids resolve to package
 * names.
 */
package com.priteza.maxxservicebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Parcelable;

import com.priteza.example.ExampleMaxxService;
import com.priteza.maxxutil.MaxxFXIniReader;
import com.priteza.maxxutil.MaxxSenseAppInfo;
import com.priteza.maxxutil.MaxxSenseData;

import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The app mapping, and sensing the playing app through the effect's FIFO. */
public class AppSensingTest extends ServiceTestBase {
    /**
     * Made-up pids, each tied to one package by runningProcesses.
     */
    private static final int MUSIC = 1001, NAVIGATION = 1002, VOICENOTES = 1003, GAME = 1004;

    /**
     * Every app the test listener is told of, in order. The last entry is the latest.
     */
    private final List<MaxxSenseAppInfo> sensed = new ArrayList<>();

    /** The host's running processes, one per package. */
    private static void runningProcesses(ExampleMaxxService service, Object... pidsAndPackages) {
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        // The arguments alternate pid and package. For example, (1001, "com.example.music") makes
        // one process of that name with pid 1001.
        for (int i = 0; i < pidsAndPackages.length; i += 2) {
            String packageName = (String) pidsAndPackages[i + 1];
            processes.add(new ActivityManager.RunningAppProcessInfo(packageName, (Integer) pidsAndPackages[i], new String[] {packageName}));
        }
        shadowOf(service.getSystemService(ActivityManager.class)).setProcesses(processes);
    }

    private static Map<String, MaxxSenseAppInfo> byPackage(Parcelable[] apps) {
        Map<String, MaxxSenseAppInfo> map = new HashMap<>();
        for (Parcelable app : apps) {
            map.put(((MaxxSenseAppInfo) app).getPackageName(), (MaxxSenseAppInfo) app);
        }
        return map;
    }

    private Map<String, MaxxSenseAppInfo> listApps() {
        // Asks for the app list and reads it from the last code 9 reply under "maxxsense_apps".
        send(27, data("alg_type", MAM2));
        return byPackage(last(9).getParcelableArray("maxxsense_apps"));
    }

    /** What the media server does: one frame of (io, pid, session, stream type) records. */
    private void writeFrame(ExampleMaxxService service, int[]... records) throws Exception {
        // Holds 4 bytes for the count plus 16 per record of four ints, little-endian as MaxxFXIPC
        // reads it. One record gives a 20-byte frame.
        ByteBuffer frame = ByteBuffer.allocate(4 + 16 * records.length).order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt(records.length);
        for (int[] record : records) {
            for (int value : record) frame.putInt(value);
        }
        // The number of code 8 replies before the write, so the wait below ends when a new one
        // arrives.
        int before = count(8);
        try (FileOutputStream fifo = new FileOutputStream(service.GetFifoFilePath())) {
            fifo.write(frame.array());
        }
        // Polls up to 200 times at 10 ms, about two seconds, running the main looper each time
        // because the reader posts its update there. If no reply comes, it falls through and the
        // asserts fail.
        for (int i = 0; i < 200 && count(8) == before; i++) {
            Thread.sleep(10);
            idle();
        }
    }

    @Test
    public void appMappingComesFromTheIniAndFromClients() {
        ExampleMaxxService service = start(ExampleMaxxService.class);
        Map<String, MaxxSenseAppInfo> apps = listApps();
        // Five apps come from the ini alone.
        assertEquals(5, apps.size());
        assertEquals(3, apps.get("com.example.movies").getSoundMode());
        assertEquals(2, apps.get("com.example.navigation").getBypassModeInBlackList());
        assertEquals(1, apps.get("com.example.voicenotes").getInBlackList());

        // Sound mode 4 is set with 24, asked for with 25, and read back from reply 7.
        send(24, data("alg_type", MAM2, "sound_mode", 4));
        send(25, data("alg_type", MAM2));
        assertEquals(4, last(7).getInt("sound_mode"));
        MaxxSenseAppInfo podcast = new MaxxSenseAppInfo();
        podcast.setPackageName("com.example.podcast");
        podcast.setSoundMode(1);
        // An app added by a client with 26 appears in the next list.
        send(26, data("alg_type", MAM2, "maxxsense_app", podcast));
        assertEquals(1, listApps().get("com.example.podcast").getSoundMode());
        send(28, data("alg_type", MAM2));
        // No frame has been written in this test, and the app reported after 28 has an empty
        // package name.
        assertEquals("", ((MaxxSenseAppInfo) last(8).getParcelable("maxxsense_app")).getPackageName());

        // exported, then changed, then imported: the next start maps the exported apps
        send(29, data("alg_type", MAM2));
        // This blank app is added after the export, so the import drops it: the 5 ini apps plus
        // podcast make 6.
        send(26, data("alg_type", MAM2, "maxxsense_app", new MaxxSenseAppInfo()));
        send(30, data("alg_type", MAM2));
        start(ExampleMaxxService.class);
        assertEquals(6, listApps().size());

        // factory reset: the ini's apps only, the default sound mode, the ini's parameters
        send(10, data("alg_type", MAM2, "param", 4, "value", 1.0, "output_mode", 1, "sound_mode", 2));
        // After 31, the list is back to the ini's 5 apps, the sound mode reads 2, and param 4
        // reads 40 rather than the 1.0 just set.
        send(31, data("alg_type", MAM2));
        assertEquals(5, listApps().size());
        send(25, data("alg_type", MAM2));
        assertEquals(2, last(7).getInt("sound_mode"));
        send(3, data("alg_type", MAM2));
        assertEquals(40, valueOf(last(1), 4), 0);
    }

    @Test
    public void importedDatabaseIsMappedAtOnce() {
        start(ExampleMaxxService.class);
        send(29, data("alg_type", MAM2));
        MaxxSenseAppInfo movies = new MaxxSenseAppInfo();
        movies.setPackageName("com.example.movies");
        movies.setSoundMode(1);
        send(26, data("alg_type", MAM2, "maxxsense_app", movies));
        send(30, data("alg_type", MAM2));
        assertEquals(3, listApps().get("com.example.movies").getSoundMode());
    }

    @Test
    public void iniAndDatabaseAreReloadedOnlyWhenChanged() throws Exception {
        ExampleMaxxService service = start(ExampleMaxxService.class);
        // From here the test drives MaxxSense directly instead of sending messages.
        MaxxSense sense = service.m_MaxxSense;
        MaxxFXIniReader ini = service.mConf.getIniReader();
        sense.AddMapping("com.example.podcast", 1, 0);
        // With false the added podcast survives. With true it is dropped while the ini's music
        // stays.
        sense.LoadFromIni(ini, false);
        assertTrue(listApps().containsKey("com.example.podcast"));
        sense.LoadFromIni(ini, true);
        assertFalse(listApps().containsKey("com.example.podcast"));
        assertTrue(listApps().containsKey("com.example.music"));

        sense.AddMapping("com.example.podcast", 1, 0);
        sense.Export();
        File database = new File(service.getCacheDir(), "apps.db");
        // Export writes maxxsense.db at the root of external storage. The copy in the cache gives
        // LoadFromDB a path of its own.
        Files.copy(new File(android.os.Environment.getExternalStorageDirectory(), "maxxsense.db").toPath(), database.toPath());
        sense.LoadFromIni(ini, true);
        // The ini reload dropped podcast, and loading the copied file brings it back.
        assertTrue(sense.LoadFromDB(database.getPath(), false));
        assertTrue(listApps().containsKey("com.example.podcast"));
        sense.AddMapping("com.example.radio", 3, 0);
        // The file is unchanged, so a load with false leaves the map as it is and radio stays. A
        // load with true reloads the file and radio goes.
        assertTrue(sense.LoadFromDB(database.getPath(), false));
        assertTrue(listApps().containsKey("com.example.radio"));
        assertTrue(sense.LoadFromDB(database.getPath(), true));
        assertFalse(listApps().containsKey("com.example.radio"));
        // The three-argument overload returns false for a path that does not exist.
        assertFalse(sense.LoadFromDB("none.db", false, true));

        // after a database load the ini is read again
        sense.LoadFromIni(ini, false);
        // Even with false, the map goes back to the ini's apps, so podcast, which came from the
        // database, is gone.
        assertFalse(listApps().containsKey("com.example.podcast"));
    }

    @Test
    public void sensedAppSetsItsSoundModeOrBypassesTheEffect() throws Exception {
        ExampleMaxxService service = start(ExampleMaxxService.class);
        runningProcesses(service, MUSIC, "com.example.music", NAVIGATION, "com.example.navigation", GAME, "com.example.game");
        // Game on the music stream is sensed as com.example.game. Both the effect mode and reply 1
        // then carry sound mode 4.
        writeFrame(service, new int[] {1, GAME, 10, AudioManager.STREAM_MUSIC});
        assertEquals("com.example.game", ((MaxxSenseAppInfo) last(8).getParcelable("maxxsense_app")).getPackageName());
        assertEquals(4, service.m_EffectMode.getSoundMode());
        assertEquals(4, last(1).getInt("sound_mode"));

        // Navigation bypasses the effect and music undoes the bypass with sound mode 2. The same
        // music pid on the notification stream bypasses again, so the stream type counts as well
        // as the app.
        writeFrame(service, new int[] {1, NAVIGATION, 11, AudioManager.STREAM_MUSIC});
        assertTrue(service.mIsBypassed);
        writeFrame(service, new int[] {1, MUSIC, 12, AudioManager.STREAM_MUSIC});
        assertFalse(service.mIsBypassed);
        assertEquals(2, service.m_EffectMode.getSoundMode());
        writeFrame(service, new int[] {1, MUSIC, 12, AudioManager.STREAM_NOTIFICATION});
        assertTrue(service.mIsBypassed);
    }

    private MaxxSense listeningSense(ExampleMaxxService service) {
        MaxxSense sense = service.m_MaxxSense;
        // This replaces the service as listener, so only this test's list records changes. The
        // per-IO overload is ignored.
        sense.setMaxxSenseListener(new MaxxSense.MaxxSenseListener() {
            @Override
            public void OnMaxxSenseChanged(String strAlgType, MaxxSenseAppInfo appInfo) {
                sensed.add(appInfo);
            }

            @Override
            public void OnMaxxSenseChanged(String strAlgType, TreeMap<Integer, MaxxSenseAppInfo> mapIoToAppInfo) {
            }
        });
        return sense;
    }

    private MaxxSenseAppInfo sense(MaxxSense sense, MaxxSenseData... data) {
        sense.onMaxxSenseDataUpdate(new HashSet<>(Arrays.asList(data)));
        // Returns the latest app told of. It throws if the listener has never been called.
        return sensed.get(sensed.size() - 1);
    }

    private static MaxxSenseData playing(int pid, int streamType) {
        // IO 1, with the session equal to the pid, so distinct pids give distinct sessions.
        return new MaxxSenseData(1, pid, pid, streamType);
    }

    @Test
    public void bypassModesOfStreamTypesAndBlacklistedApps() {
        ExampleMaxxService service = start(ExampleMaxxService.class);
        runningProcesses(service, MUSIC, "com.example.music", NAVIGATION, "com.example.navigation",
                VOICENOTES, "com.example.voicenotes", GAME, "com.example.game");
        MaxxSense sense = listeningSense(service);
        int music = AudioManager.STREAM_MUSIC;

        assertFalse(sense(sense, playing(MUSIC, music)).isBypassed());
        // NOTIFICATION: mode 2, always; ALARM: mode 3, only beside other streams
        assertTrue(sense(sense, playing(MUSIC, AudioManager.STREAM_NOTIFICATION)).isBypassed());
        assertFalse(sense(sense, playing(MUSIC, AudioManager.STREAM_ALARM)).isBypassed());
        // Alarm alone is not bypassed, but alarm beside the game on the music stream is.
        assertTrue(sense(sense, playing(MUSIC, AudioManager.STREAM_ALARM), playing(GAME, music)).isBypassed());
        // navigation: mode 2; voice notes: mode 1, only when alone
        assertTrue(sense(sense, playing(NAVIGATION, music), playing(MUSIC, music)).isBypassed());
        assertTrue(sense(sense, playing(VOICENOTES, music)).isBypassed());
        // Voice notes beside music is not bypassed.
        MaxxSenseAppInfo app = sense(sense, playing(VOICENOTES, music), playing(MUSIC, music));
        assertFalse(app.isBypassed());
    }

    @Test
    public void appsAreFoundBySkipListProcFsAndIo() throws Exception {
        ExampleMaxxService service = start(ExampleMaxxService.class);
        runningProcesses(service, MUSIC, "com.example.music", NAVIGATION, "com.example.navigation", GAME, "com.example.game");
        MaxxSense sense = listeningSense(service);
        int music = AudioManager.STREAM_MUSIC;

        // A skipped package is treated as no app: the name is empty and the sound mode is 2.
        sense.AddSkipAppName("com.example.game");
        MaxxSenseAppInfo app = sense(sense, playing(GAME, music));
        assertEquals("", app.getPackageName());
        assertEquals(2, app.getSoundMode());
        // the default skip names hold no added one
        sense.RestoreDefaultSkipAppName();
        // Restoring the defaults removes the added skip, so the game is named again.
        assertEquals("com.example.game", sense(sense, playing(GAME, music)).getPackageName());

        // not a running app: its command line names it
        int self = (int) ProcessHandle.current().pid();
        byte[] commandLine;
        try (FileInputStream in = new FileInputStream("/proc/self/cmdline")) {
            commandLine = in.readAllBytes();
        }
        // The first NUL-separated argument of the command line, from at most 40 bytes read.
        // startsWith allows for the name being cut at that limit.
        String program = new String(commandLine, 0, Math.min(commandLine.length, 40)).split("\0")[0];
        assertTrue(sense(sense, playing(self, music)).getPackageName().startsWith(program));

        // per IO, which the listener is not told of yet: the lowest IO's app becomes the current one
        sense.mIsPerIoManagement = true;
        int told = sensed.size();
        // Two records, on IO 2 and IO 1. The listener's list stays the same size.
        sense.onMaxxSenseDataUpdate(new HashSet<>(Arrays.asList(new MaxxSenseData(2, NAVIGATION, 2, music),
                new MaxxSenseData(1, MUSIC, 1, music))));
        assertEquals(told, sensed.size());
        // Remapping music, the app on IO 1, tells the listener of sound mode 4, which shows music
        // became the current app.
        sense.AddMapping("com.example.music", 4, 0);
        assertEquals(4, sensed.get(told).getSoundMode());
        // no active pid: no current app to tell of a changed mapping
        sense.UpdateActivePids(0, new int[0]);
        sense.AddMapping("com.example.music", 3, 0);
        // After clearing the active pids, a second remap adds nothing beyond the one entry above.
        assertEquals(told + 1, sensed.size());
    }
}
