/*
 * Starts a service on each template and checks the values its preset gives, and that the enable
 * state, sound mode, saved presets and stored preset path come back at a later start. Each nested
 * service only fills m_SharedPreferences with a store for each of its effects and overrides
 * EnableNotifications with an empty body. controller.destroy between two starts lets a service
 * save its state on destroy before the next one reads it.
 */
package com.priteza.maxxservicebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.priteza.example.ExampleMaxxService;
import com.priteza.maxxservicetemplates.MaxxMAM1Service;
import com.priteza.maxxservicetemplates.MaxxMV3MAM2Service;
import com.priteza.maxxservicetemplates.MaxxMV3Service;
import com.priteza.maxxutil.md5;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

/** A product service on each template starts with its preset loaded, and stops. */
public class TemplateServicesTest extends ServiceTestBase {

    public static class Mam1Service extends MaxxMAM1Service {
        @Override
        protected void InitMaxxSharedPreferences() {
            // One store, for the only effect this service runs.
            m_SharedPreferences.put(MAM1, new MaxxSharedPreferences(this, MAM1));
        }

        @Override
        protected void EnableNotifications(boolean bEnabled) {
        }
    }

    public static class Mv3Service extends MaxxMV3Service {
        @Override
        protected void InitMaxxSharedPreferences() {
            m_SharedPreferences.put(MV3, new MaxxSharedPreferences(this, MV3));
        }

        @Override
        protected void EnableNotifications(boolean bEnabled) {
        }
    }

    public static class Mv3Mam2Service extends MaxxMV3MAM2Service {
        @Override
        protected void InitMaxxSharedPreferences() {
            m_SharedPreferences.put(MAM2, new MaxxSharedPreferences(this, MAM2));
            // Two stores, since this service runs both effects.
            m_SharedPreferences.put(MV3, new MaxxSharedPreferences(this, MV3));
        }

        @Override
        protected void EnableNotifications(boolean bEnabled) {
        }
    }

    /**
     * Sends message 3 and returns the newest data set, code 1.
     */
    private Bundle allValues(String algType) {
        send(3, data("alg_type", algType));
        return last(1);
    }

    @Test
    public void eachTemplateStartsWithItsPresetLoaded() {
        // the speaker (output mode 1) plays; the render preset's values for sound mode 2
        start(ExampleMaxxService.class);
        Bundle mam2 = allValues(MAM2);
        assertEquals(1, mam2.getInt("output_mode"));
        assertEquals(2, mam2.getInt("sound_mode"));
        assertEquals(40, valueOf(mam2, 4), 0);
        assertEquals(50, valueOf(mam2, 7), 0);

        start(Mam1Service.class);
        // Parameter 7 reads 50 for MAM1 too.
        assertEquals(50, valueOf(allValues(MAM1), 7), 0);

        // the capture preset's values for input sound mode 0
        Mv3Service mv3 = start(Mv3Service.class);
        // Parameters 305 and 20 are named so parameter 20 appears in the voice data set.
        send(2, data("alg_type", MV3, "param_array", new int[] {305, 20}, "param_count", 2));
        Bundle voice = allValues(MV3);
        assertEquals(0, voice.getInt("sound_mode"));
        assertEquals(14, valueOf(voice, 20), 0);
        assertTrue(mv3.m_SharedPreferences.get(MV3).GetIsEnabled());

        Mv3Mam2Service both = start(Mv3Mam2Service.class);
        // One handle for each of the two effects.
        assertEquals(2, both.m_mapAlgToHandle.size());
        send(2, data("alg_type", MV3, "param_array", new int[] {20}, "param_count", 1));
        assertEquals(14, valueOf(allValues(MV3), 20), 0);
        // Destroys the last service; the earlier ones stay created.
        controller.destroy();
    }

    @Test
    public void voiceTemplatesStartWithTheStoredEnableStateAndSoundMode() {
        // Both voice templates must read back what the previous service stored.
        for (Class<? extends MaxxService> template : Arrays.asList(Mv3Service.class, Mv3Mam2Service.class)) {
            start(template);
            send(4, data("alg_type", MV3, "enabled", false));
            send(8, data("alg_type", MV3, "sound_mode", 1));
            // Destroying the service ends it before the next start reads the stored state.
            controller.destroy();

            start(template);
            send(42, data("alg_type", MV3));
            assertFalse(last(2).getBoolean("enabled"));
            send(2, data("alg_type", MV3, "param_array", new int[] {20}, "param_count", 1));
            Bundle voice = allValues(MV3);
            assertEquals(1, voice.getInt("sound_mode"));
            // Sound mode 1 gives parameter 20 the value 16, against 14 for sound mode 0.
            assertEquals(16, valueOf(voice, 20), 0);
        }
    }

    @Test
    public void mam1SavesItsPresetOnDestroy() {
        start(Mam1Service.class);
        send(10, data("alg_type", MAM1, "param", 4, "value", 33.0, "output_mode", 1, "sound_mode", 2));
        controller.destroy();

        start(Mam1Service.class);
        assertEquals(33, valueOf(allValues(MAM1), 4), 0);
    }

    @Test
    public void presetIsCopiedOnlyWhenItsMd5Changed() {
        Context context = RuntimeEnvironment.getApplication();
        start(ExampleMaxxService.class);
        // At start the MD5 of the asset default.mps is stored under value_md5_render_mps.
        assertEquals(md5.Md5CalcFromAsset(context, "default.mps"),
                context.getSharedPreferences(MAM2, 0).getString("value_md5_render_mps", null));
        send(10, data("alg_type", MAM2, "param", 4, "value", 33.0, "output_mode", 1, "sound_mode", 2));
        // Message 18 saves 33 into the copied preset.
        send(18, data("alg_type", MAM2));

        // same preset: the saved copy stays
        start(ExampleMaxxService.class);
        assertEquals(33, valueOf(allValues(MAM2), 4), 0);

        // a preset of another MD5: copied over the saved one
        context.getSharedPreferences(MAM2, 0).edit().putString("value_md5_render_mps", "older").commit();
        // A stored MD5 that differs makes the start copy the asset over the saved preset, so
        // parameter 4 is back to 40.
        start(ExampleMaxxService.class);
        assertEquals(40, valueOf(allValues(MAM2), 4), 0);
    }

    @Test
    public void storedPresetPathIsKeptWhileItsFileExists() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        File preset = new File(context.getCacheDir(), "product.mps");
        try (FileWriter writer = new FileWriter(preset)) {
            writer.write("outputmode 1 Speaker\nactive 1 2\nvalue 1 2 0 4 12\n");
        }
        // The stored path points at the cache file, which the start loads: parameter 4 reads 12.
        context.getSharedPreferences(MAM2, 0).edit().putString("value_presets_file", preset.getPath()).commit();
        start(ExampleMaxxService.class);
        assertEquals(12, valueOf(allValues(MAM2), 4), 0);

        assertTrue(preset.delete());
        start(ExampleMaxxService.class);
        // With the file gone, the start stores assets/default.mps as the path and loads it.
        assertEquals("assets/default.mps", context.getSharedPreferences(MAM2, 0).getString("value_presets_file", null));
        assertEquals(40, valueOf(allValues(MAM2), 4), 0);
    }
}
