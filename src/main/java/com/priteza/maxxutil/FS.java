package com.priteza.maxxutil;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FS {
    private static int READ_CHUNK_SIZE = 1024;

    /**
     * Copies an APK asset into the app's private files directory under strDestFile, with nMode
     * passed straight to openFileOutput. Returns false after logging if either stream fails to
     * open or the copy fails.
     */
    public static boolean CopyFileFromAssetsToData(Context cntContext, String strSrcFile, String strDestFile, int nMode) {
        MaxxLogger.Debug("CopyFileFromAssets from " + strSrcFile + " to " + strDestFile);
        // The destination is opened before the asset, so it is created even when the asset
        // cannot be opened.
        try (FileOutputStream foOutput = cntContext.openFileOutput(strDestFile, nMode);
             InputStream isInput = cntContext.getAssets().open(strSrcFile)) {

            return CopyStreams(isInput, foOutput);

        } catch (Exception e) {
            MaxxLogger.Error(e);
            return false;
        }
    }

    public static boolean CopyFileToData(Context cntContext, String strPathToSrcFile, String strDestFile, int nMode) {
        MaxxLogger.Debug("CopyFileToData from " + strPathToSrcFile + " to " + strDestFile);

        try (FileOutputStream foOutput = cntContext.openFileOutput(strDestFile, nMode);
             InputStream isInput = new FileInputStream(strPathToSrcFile)) {

            return CopyStreams(isInput, foOutput);

        } catch (Exception e) {
            MaxxLogger.Error(e);
            return false;
        }
    }

    /**
     * Reads until read() returns -1. Returns false only if a read or write throws. Neither stream
     * is closed here; callers close them.
     */
    public static boolean CopyStreams(InputStream isInput, OutputStream fosOutput) {
        int nReadChunk = 0;
        MaxxLogger.Debug("CopyStreams");
        try {
            byte[] buffer = new byte[READ_CHUNK_SIZE];

            // read until end of stream; a short read does not mean the end
            do {
                nReadChunk = isInput.read(buffer, 0, READ_CHUNK_SIZE);

                // A read may return 0 before the end of the stream, so only positive counts are
                // written.
                if (nReadChunk > 0)
                    fosOutput.write(buffer, 0, nReadChunk);
            } while (nReadChunk != -1);

        } catch (Exception e) {
            MaxxLogger.Error(e);
            return false;
        }
        return true;
    }
}
