package com.priteza.maxxutil;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

/**
 * Handles loading the maxx_conf.ini configuration file.
 */
public class MaxxConf {

    private static final String INI_FILE_EXT = ".ini";
    private static final String INI_LOCAL_FILE = "maxx_conf" + INI_FILE_EXT;
    private static final String INI_SYSTEM_ETC = "/system/etc/";
    private static final String INI_VENDOR_ETC = "/vendor/etc/";
    private MaxxFXIniReader m_iniReader;
    private Context mContext;

    /**
     * Constructor, saves context and pulls preferences
     */
    public MaxxConf(Context context) {
        mContext = context;
        // Files are read on the calling thread, once. A file that appears later is not seen by
        // this instance.
        LoadIniPreferences();
    }

    /**
     * Sources are tried in order: /vendor/etc, then /system/etc, then the APK asset. The first one
     * that opens wins, so a vendor file hides the others. If all three fail, m_iniReader stays
     * null and every getter falls back to its default.
     */
    private void LoadIniPreferences() {
        MaxxLogger.Debug("Entry point");
        try {
            // try load the ini from vendor folder
            m_iniReader = new MaxxFXIniReader(INI_VENDOR_ETC + INI_LOCAL_FILE);
            MaxxLogger.Debug("Configuration file \"" + INI_VENDOR_ETC + INI_LOCAL_FILE + "\" found");
        } catch (IOException e) {
            // try load the ini from system folder
            try {
                m_iniReader = new MaxxFXIniReader(INI_SYSTEM_ETC + INI_LOCAL_FILE);
                MaxxLogger.Debug("Configuration file \"" + INI_SYSTEM_ETC + INI_LOCAL_FILE + "\" found");
            } catch (IOException e1) {
                // load the ini file from the APK asset folder
                AssetManager assetManager = mContext.getAssets();
                try {
                    // ACCESS_BUFFER asks for the whole asset to be loaded into memory at once.
                    InputStream ims = assetManager.open(INI_LOCAL_FILE, AssetManager.ACCESS_BUFFER);
                    m_iniReader = new MaxxFXIniReader(ims);
                    MaxxLogger.Debug("Configuration file \"" + INI_LOCAL_FILE + "\" found in APK asset folder");
                } catch (IOException e2) {
                    MaxxLogger.Debug("Configuration file \"" + INI_LOCAL_FILE + "\" not found");
                }
            }
        }
    }

    /**
     * Checks whether ini file was found and loaded.
     *
     * @return true if the file was loaded, otherwise false.
     */
    public boolean isLoaded() {
        return m_iniReader != null;
    }


    /**
     * Returns the iniReader
     *
     * @return iniReader
     */
    public MaxxFXIniReader getIniReader() {
        return m_iniReader;
    }

    /**
     * Returns the value for the sectionName and keyName
     *
     * @param sectionName The section name
     * @param keyName     The Key name
     * @param defaultValue The default return value
     * @return the value found or defaultValue if not found
     */
    public String getValue(String sectionName, String keyName, String defaultValue) {
        if (m_iniReader != null) {
            return m_iniReader.getValue(sectionName, keyName, defaultValue);
        } else {
            return defaultValue;
        }
    }

    /**
     * Returns the properties for the sectionName.
     *
     * @param sectionName The section name
     * @return Properties an empty Properties object if not found.
     */
    public Properties getProperties(String sectionName) {
        // With no file, each call returns a new empty Properties, so edits to it are not kept.
        if (m_iniReader == null) {
            return new Properties();
        }

        return m_iniReader.getProperties(sectionName);
    }

    /**
     * Returns a map with the sections in the ini file
     *
     * @return Map<String, Properties> The map containing properties for several sections.
     */
    public Map<String, Properties> getSections() {
        if (m_iniReader == null) {
            // Same as getProperties: a new empty map on each call when nothing was loaded.
            return new Hashtable<>();
        }

        return m_iniReader.getSections();
    }
}
