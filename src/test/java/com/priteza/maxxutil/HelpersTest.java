/*
 * Robolectric tests for helpers shared by both sides: INI parsing from the APK asset, a file or a
 * stream; orientation tag lookup built on that config; normalization of parameter values; packing
 * of PEQ2 band and type into one parameter index; MD5 and file copy utilities; and Parcel round
 * trips and cloning of MaxxSenseAppInfo. Expected values such as the "MaxxSense" entry and the tag
 * masks come from the test app's bundled assets.
 */
package com.priteza.maxxutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/** The helpers both sides use. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Writes text into a new file under the app's cache directory and returns that file.
     */
    private File write(String name, String text) throws IOException {
        File file = new File(context.getCacheDir(), name);
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
        return file;
    }

    @Test
    public void iniIsReadFromTheApkAssetAndFromAFile() throws IOException {
        // MaxxConf loads the INI shipped as an asset; a missing section yields the supplied
        // default.
        MaxxConf conf = new MaxxConf(context);
        assertTrue(conf.isLoaded());
        assertEquals("3", conf.getValue("MaxxSense", "com.example.movies", null));
        assertEquals("none", conf.getValue("NoSection", "key", "none"));

        // Lines before any section are dropped, lines starting with ';' or '#' are comments, keys
        // and values are trimmed, and a value keeps any '=' after the first. A repeated [First]
        // header replaces the earlier section, so "key" falls back to its default while "key3" is
        // found, leaving two sections.
        File ini = write("test.ini", "early = dropped\n; comment\n# comment = no\n[First]\n  key = a=b  \nkey2=1\n"
                + "[Second]\nx = 1\n[First]\nkey3 = 3\n");
        MaxxFXIniReader reader = new MaxxFXIniReader(ini.getPath());
        assertEquals(2, reader.getSections().size());
        assertEquals("3", reader.getValue("First", "key3", null));
        assertEquals("gone", reader.getValue("First", "key", "gone"));
        assertEquals(1, reader.getProperties("Second").size());
        assertTrue(reader.getProperties("NoSection").isEmpty());
        // The stream constructor parses the same way as the path constructor.
        try (InputStream in = new ByteArrayInputStream("[S]\nkey = a=b\n".getBytes("UTF-8"))) {
            assertEquals("a=b", new MaxxFXIniReader(in).getValue("S", "key", null));
        }
    }

    @Test
    public void orientationTagsAreLookedUpExactThenAnyOutputThenAnySoundMode() {
        // The masks depend on the asset's entries; a pair that matches nothing gives 0, and a null
        // config gives an empty table.
        MaxxOrientationTagConf tags = new MaxxOrientationTagConf(new MaxxConf(context));
        assertEquals(0b1010, tags.getOrientationTagMask(1, 2));
        assertEquals(0b100, tags.getOrientationTagMask(5, 3));
        assertEquals(0b1, tags.getOrientationTagMask(3, 4));
        assertEquals(0b100, tags.getOrientationTagMask(3, 3));
        assertEquals(0, tags.getOrientationTagMask(0, 0));
        assertTrue(new MaxxOrientationTagConf(null).isEmpty());
    }

    @Test
    public void parametersAreNormalizedOverTheirRange() {
        // normalize maps a value of the given parameter id to its fraction of that parameter's
        // range, and denormalize undoes it; an unknown id throws a RuntimeException carrying
        // ERROR_MSG.
        assertEquals(0.5, MaxxParameter.normalize(303, -24), 1e-9);
        assertEquals(-24, MaxxParameter.denormalize(303, 0.5), 1e-9);
        assertEquals(0.75, MaxxParameter.normalize(3, 50), 1e-9);
        assertEquals(15, MaxxParameter.denormalize(14, 0.75), 1e-9);
        try {
            MaxxParameter.normalize(999, 1);
            fail();
        } catch (RuntimeException e) {
            assertEquals(MaxxParameter.ERROR_MSG, e.getMessage());
        }
    }

    @Test
    public void peq2IndicesRoundTrip() {
        // Every band and every type from ALG_EQ2_BP_TYPE to ALG_EQ2_BP_ACTIVE must survive a round
        // trip through one index, while offsets below ALG_EQ2_BP_TYPE in a band are not PEQ2
        // parameters.
        for (int band = 0; band < MaxxDefines.MAXXEQ_NUM_OF_PEQ2_BANDS; band++) {
            for (int type = MaxxDefines.ALG_EQ2_BP_TYPE; type <= MaxxDefines.ALG_EQ2_BP_ACTIVE; type++) {
                int index = MaxxDefines.calculatePeq2ParameterIndex(band, type);
                assertTrue(MaxxDefines.isPeq2Parameter(index));
                assertEquals(band, MaxxDefines.getPeq2BandIndex(index));
                assertEquals(type, MaxxDefines.getPeq2BandParameter(index));
            }
            for (int offset = 0; offset < MaxxDefines.ALG_EQ2_BP_TYPE; offset++) {
                assertFalse(MaxxDefines.isPeq2Parameter(MaxxDefines.calculatePeq2ParameterIndex(band, offset)));
            }
        }
        // Band 2 with the gain type packs to 67; indices 35 and 145 lie outside the PEQ2 block, so
        // 35 gives band -1.
        assertEquals(67, MaxxDefines.calculatePeq2ParameterIndex(2, MaxxDefines.ALG_EQ2_BP_GAIN));
        assertEquals(-1, MaxxDefines.getPeq2BandIndex(35));
        assertFalse(MaxxDefines.isPeq2Parameter(35));
        assertFalse(MaxxDefines.isPeq2Parameter(145));
    }

    @Test
    public void md5OfAStreamAFileAndAnAsset() throws IOException {
        // The known MD5 of "abc", written as lowercase hex, checks the stream digest.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", md5.Md5CalcStream(new ByteArrayInputStream("abc".getBytes("UTF-8"))));
        File copy = new File(context.getFilesDir(), "copy.mps");
        assertTrue(FS.CopyFileFromAssetsToData(context, "default.mps", copy.getName(), Context.MODE_PRIVATE));
        // A copy of the asset must hash the same as the asset itself, while a missing file hashes
        // to an empty string.
        assertEquals(md5.Md5CalcFromAsset(context, "default.mps"), md5.Md5Calc(copy.getPath()));
        assertEquals("", md5.Md5Calc(new File(context.getCacheDir(), "none").getPath()));
        assertEquals("747741", Version.GetChangeListVersion());
    }

    @Test
    public void filesAreCopiedIntoTheAppsFiles() throws IOException {
        // The copy is compared with the source byte for byte; a missing asset or source file makes
        // the copy return false instead of throwing.
        File source = write("source.txt", "x".repeat(3000));
        assertTrue(FS.CopyFileToData(context, source.getPath(), "copied.txt", Context.MODE_PRIVATE));
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(new File(context.getFilesDir(), "copied.txt").toPath()));
        assertFalse(FS.CopyFileFromAssetsToData(context, "none.mps", "none.mps", Context.MODE_PRIVATE));
        assertFalse(FS.CopyFileToData(context, new File(context.getCacheDir(), "none").getPath(), "none2", Context.MODE_PRIVATE));
    }

    @Test
    public void appInfoTravelsInAParcelAndClones() {
        // Every field is set so that the round trip checks each one.
        MaxxSenseAppInfo info = new MaxxSenseAppInfo();
        info.setPackageName("com.example.music");
        info.setLabel("Music");
        info.setSoundMode(3);
        info.setInBlackList(MaxxSenseAppInfo.IN_BLACKLIST);
        info.setBypassModeInBlackList(2);
        info.setIo(7);
        info.setBypassed(true);
        Parcel parcel = Parcel.obtain();
        info.writeToParcel(parcel, 0);
        // Reading must start from the beginning of the data that was just written.
        parcel.setDataPosition(0);
        MaxxSenseAppInfo copy = MaxxSenseAppInfo.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals("com.example.music", copy.getPackageName());
        assertEquals("Music", copy.getLabel());
        assertEquals(3, copy.getSoundMode());
        // IN_BLACKLIST reads back as 1.
        assertEquals(1, copy.getInBlackList());
        assertEquals(2, copy.getBypassModeInBlackList());
        assertEquals(7, copy.getIo());
        assertTrue(copy.isBypassed());

        // The clone is a separate object, so changing its sound mode leaves the original at 3.
        MaxxSenseAppInfo clone = info.clone();
        assertNotSame(info, clone);
        clone.setSoundMode(1);
        assertEquals(3, info.getSoundMode());
    }
}
