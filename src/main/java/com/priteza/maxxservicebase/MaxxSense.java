/*
 * Maps app package names to sound modes and blacklist bypass modes, then reports which mode
 * applies to the apps currently playing audio. Settings come either from the "MaxxSense" and
 * "BlackList" ini sections (LoadFromIni) or from a prebuilt database file copied into the app's
 * database directory (LoadFromDB). Both paths fill the database through MaxxDBHelper and then
 * rebuild the in-memory map from it. Change detection uses values stored in the SharedPreferences
 * selected by the algorithm type. Once start() has been called, each batch of pids or
 * MaxxSenseData is resolved to packages, checked against stream-type and blacklist bypass rules,
 * reduced to one app, and passed to the listener.
 */
package com.priteza.maxxservicebase;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.util.ArrayMap;
import android.util.Pair;

import com.priteza.maxxutil.FS;
import com.priteza.maxxutil.MaxxDefines;
import com.priteza.maxxutil.MaxxFXIniReader;
import com.priteza.maxxutil.MaxxLogger;
import com.priteza.maxxutil.MaxxSenseAppInfo;
import com.priteza.maxxutil.MaxxSenseData;
import com.priteza.maxxutil.md5;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import junit.framework.Assert;

/**
 * MaxxSense Class for maxx and sense
 */
public class MaxxSense {

    /**
     * Package name to settings, replaced wholesale by MaxxDBHelper.GetMaxxSenseMapping() after
     * every load or import, and updated in place by AddMapping.
     */
    private HashMap<String, MaxxSenseAppInfo> m_mapAppInfo = new HashMap<>();
    /**
     * Process names and labels to ignore when sensing. The empty entry also drops pids for which
     * both lookups failed, since those come back with an empty name and label.
     */
    private HashSet<String> mDefaultSkipAppName = new HashSet<>(
            Arrays.asList("MediaService",
                    "/system/bin/mediaserver",
                    "mediaserver",
                    "com.android.systemui",
                    "system_server",
                    "Android System",
                    ""));

    /**
     * The working skip set, copied from the defaults in the constructor and by
     * RestoreDefaultSkipAppName, so Add/RemoveSkipAppName never touch the defaults.
     */
    private HashSet<String> mSkipAppNames = new HashSet<>();

    /**
     * Gates UpdateActivePids and onMaxxSenseDataUpdate; while false, incoming data is only logged
     * and dropped.
     */
    private boolean m_bStart = false;
    private MaxxService m_Service;

    /**
     * Selects this instance's SharedPreferences in m_Service.m_SharedPreferences and is passed to
     * every listener callback.
     */
    private String mStrAlgType;
    private int mDefaultSoundMode = MaxxDefines.SOUNDMODE_DEFAULT;
    /**
     * Package of the last sensed app; MapNewSetting and AddMapping use it to decide what to
     * report.
     */
    private String mCurrentAppPackageName = "";

    /**
     * An ini load stores both section hashes and writes DEFAULT_MD5, and a database load stores
     * the file's md5 and writes DEFAULT_HASH_CODE. Each path therefore leaves values the other
     * path's check will normally not match, so switching source reloads.
     */
    private static final String KEY_PREFERENCE_MAXXSENSE_HASH_CODE="maxxsense_hash_code";
    private static final String KEY_PREFERENCE_BLACKLIST_HASH_CODE="blacklist_hash_code";
    private static final String KEY_PREFERENCE_MAXXSENSE_DB_MD5="maxxsense_db_md5";
    /**
     * Name of the copy made under Context.getDatabasePath, overwritten on each non-skipped
     * LoadFromDB.
     */
    private static final String MAXXSENSE_DATABASE_FILENAME = "maxxsense.db";
    private static final int DEFAULT_HASH_CODE = 0;
    private static final String DEFAULT_MD5 = "";

    private MaxxDBHelper m_MaxxDBHelper;

    /**
     * Ini section names read by LoadFromIni and loadStreamTypeBypassFromIni.
     */
    private final String PROPERTY_LABEL_MAXXSENSE = "MaxxSense";
    private final String PROPERTY_LABEL_BLACKLIST = "BlackList";
    private final String PROPERTY_LABEL_STREAMTYPE_BLACKLIST = "BlackList_StreamType";


    /*
     Blacklist version, loaded from the "BlackListTag" section of the ini file
     */
    private int mBlacklistTag = 0;
    /**
     * When true, sensed data is grouped by IO and reported per IO; it has no setter here and
     * defaults to false.
     */
    boolean mIsPerIoManagement = false;

    /**
     * Filled by loadStreamTypeBypassFromIni with keys from StreamTypeStringToInt, so every
     * unrecognised stream name lands on key -1.
     */
    private HashMap<Integer/*StreamType*/, Integer/*SENSE_BYPASS_TYPE*/>
            mMapStreamTypeToBlackListType = new HashMap<>();

    /**
     * Receiver of sensing results; while null, results are only logged as warnings.
     */
    private MaxxSenseListener mMaxxSenseListener = null;

    /**
     *  Constructor
     *  @param service MaxxService Service pointer
     *  @param strAlgType Algorithm type
     */
    public MaxxSense(MaxxService service, String strAlgType) {

        MaxxLogger.Debug("MaxxSense");

        m_Service = service;
        mStrAlgType = strAlgType;

        // The helper is built on the application context, so the database outlives any single
        // component context.
        m_MaxxDBHelper = new MaxxDBHelper(m_Service.getApplicationContext());

        // Initialize to default
        RestoreDefaultSkipAppName();
    }

    //get blacklist bypass mode per STREAMTYPE
    public HashMap<Integer, Integer> getStreamTypeBlackListMap() {
        // Returns the live map, so a caller's edits change the bypass decisions in
        // onMaxxSenseDataUpdate.
        return mMapStreamTypeToBlackListType;
    }

    public void setStreamTypeBlackListMap(HashMap<Integer, Integer> in_mapStreamTypeBlackList) {
        // Keeps the caller's map by reference; later loadStreamTypeBypassFromIni calls put entries
        // into that same map.
        mMapStreamTypeToBlackListType = in_mapStreamTypeBlackList;
    }

    /**
     * Return blacklist version
     */
    public int getBlacklistTag() {
        return mBlacklistTag;
    }

    /**
     *
     * @param   iMxfIni MaxxFXIniReader iMxfIni pointer
     *          Load BlackList Version from property file
     */
    public void SetBlacklistTagFromIni(MaxxFXIniReader iMxfIni) {

        // A null reader leaves mBlacklistTag at its current value.
        if (iMxfIni == null) {
            MaxxLogger.Warning("MaxxSense, iniReader is null");
            return;
        }

        Properties properties = iMxfIni.getProperties("BlackListTag");

        if (!properties.containsKey("BlackListTag")) {
            MaxxLogger.Warning("MaxxSense, BlackListTag is null");
            return;
        }

        // A non-numeric value throws NumberFormatException out of this method.
        mBlacklistTag = Integer.valueOf(properties.getProperty("BlackListTag"));
        MaxxLogger.Debug("MaxxSense, mBlacklistTag = " + mBlacklistTag);
    }

    public void setMaxxSenseListener(MaxxSenseListener listener) {
        mMaxxSenseListener = listener;
    }

    private void OnMaxxSenseChanged(String strAlgType, MaxxSenseAppInfo appInfo){

        // Forwards to the listener; without one the result is lost except for the log line.
        if (mMaxxSenseListener != null)
            mMaxxSenseListener.OnMaxxSenseChanged(strAlgType, appInfo);
        else
            MaxxLogger.Warning("MaxxSenseListener is not set");

    }

    private void OnMaxxSenseChanged(String strAlgType, TreeMap<Integer, MaxxSenseAppInfo> mapIoToAppInfo){

        MaxxLogger.Warning("onMaxxSenseChanged for multiple IO is not supported yet.");
    }


    /**
     * Keys are stream type names and values are bypass modes. For example, "MUSIC=2" stores 2
     * under AudioManager.STREAM_MUSIC. Entries are merged into the existing map without clearing
     * it, so a later load overwrites only the stream types it names.
     */
    public void loadStreamTypeBypassFromIni(MaxxFXIniReader iniReader) {

        //load Streamtype blacklist function
        Properties propertiesStreamTypeBLK = iniReader.getProperties(PROPERTY_LABEL_STREAMTYPE_BLACKLIST);
        //List BlackList mode for streamtype function
        MaxxLogger.Debug("Function entry");
        if (propertiesStreamTypeBLK != null) {
            for (Object streamtype : propertiesStreamTypeBLK.keySet()) {
                String strStreamType = (String) streamtype;
                // A non-numeric value throws NumberFormatException and stops the loop, leaving
                // earlier entries in place.
                int iStreamTypeBypassType = Integer.valueOf(propertiesStreamTypeBLK.getProperty(strStreamType));
                MaxxLogger.Debug("MaxxSense, blacklist streamtype:" + strStreamType + "(" + StreamTypeStringToInt(strStreamType) +
                        ") = " + iStreamTypeBypassType);
                mMapStreamTypeToBlackListType.put(StreamTypeStringToInt(strStreamType), iStreamTypeBypassType);
            }
            MaxxLogger.Debug("Loaded blacklist for streamtypes size=" + mMapStreamTypeToBlackListType.size());
        }

    }

    /**
     * Rebuilds the database from the ini sections unless bForce is false and both sections hash to
     * the values stored by the last ini load. The listener is notified only when the database is
     * rebuilt, never on the early return.
     */
    public boolean LoadFromIni(MaxxFXIniReader iniReader, boolean bForce) {

        MaxxLogger.Debug("LoadFromIni");

        if (iniReader == null) {
            MaxxLogger.Error("MaxxSense, iniReader is null");
            return false;
        }

        Properties maxxsenseProperties = iniReader.getProperties(PROPERTY_LABEL_MAXXSENSE);
        Properties blacklistProperties = iniReader.getProperties(PROPERTY_LABEL_BLACKLIST);

        MaxxLogger.Debug("maxxsenseProperties.hashCode() = " + maxxsenseProperties.hashCode());
        MaxxLogger.Debug("blacklistProperties.hashCode() = " + blacklistProperties.hashCode());

        // Both section hashes must match; a change to either section triggers a full rebuild of
        // both.
        if (!bForce &&
                maxxsenseProperties.hashCode() == m_Service.m_SharedPreferences.get(mStrAlgType).getInt(KEY_PREFERENCE_MAXXSENSE_HASH_CODE, DEFAULT_HASH_CODE) &&
                blacklistProperties.hashCode() == m_Service.m_SharedPreferences.get(mStrAlgType).getInt(KEY_PREFERENCE_BLACKLIST_HASH_CODE, DEFAULT_HASH_CODE)
                ) {
            MaxxLogger.Debug("MaxxSense has already init");
            // Nothing changed, so the map is taken from the database an earlier load already
            // wrote.
            m_mapAppInfo = m_MaxxDBHelper.GetMaxxSenseMapping();
            return true;
        }

        // The database and the mapping are cleared before both sections are re-inserted, so nothing
        // from an earlier load remains in them.
        m_MaxxDBHelper.Reset();
        m_mapAppInfo.clear();

        //load maxxsense setting

        if (maxxsenseProperties != null) {
            // Each key is a package name and its value a sound mode. For example, "pkg=3" inserts
            // an entry with sound mode 3 and the label from GetLabel("pkg"). A non-numeric value
            // throws NumberFormatException.
            for (Object packageName : maxxsenseProperties.keySet()) {
                String strPackageName = (String)packageName;
                MaxxLogger.Debug("MaxxSense, packageName = " + strPackageName);

                if(!m_mapAppInfo.containsKey(strPackageName)) {

                    MaxxSenseAppInfo appInfo = new MaxxSenseAppInfo();
                    appInfo.setPackageName(strPackageName);
                    appInfo.setLabel( GetLabel(strPackageName) );
                    appInfo.setSoundMode(Integer.valueOf(maxxsenseProperties.getProperty(strPackageName)));
                    m_MaxxDBHelper.Insert(appInfo);
                }
            }
        }

        //load black list

        if (blacklistProperties != null) {
            for (Object packageName : blacklistProperties.keySet()) {
                String strPackageName = (String)packageName;
                MaxxLogger.Debug("MaxxSense, blacklist packageName = " + strPackageName);

                if(!m_mapAppInfo.containsKey(strPackageName)) {

                    MaxxSenseAppInfo appInfo = new MaxxSenseAppInfo();
                    appInfo.setPackageName(strPackageName);
                    appInfo.setLabel(GetLabel(strPackageName));
                    // Blacklist entries are flagged IN_BLACKLIST and take their bypass mode from
                    // the value; their sound mode is left at the MaxxSenseAppInfo default.
                    appInfo.setInBlackList(MaxxSenseAppInfo.IN_BLACKLIST);
                    appInfo.setBypassModeInBlackList(Integer.valueOf(blacklistProperties.getProperty(strPackageName)));

                    m_MaxxDBHelper.Insert(appInfo);
                }
            }
        }

        // Writing DEFAULT_MD5 makes the next non-forced LoadFromDB see a mismatch and recopy its
        // file. SharedPreferences.apply() writes asynchronously.
        m_Service.m_SharedPreferences.get(mStrAlgType).edit()
                .putString(KEY_PREFERENCE_MAXXSENSE_DB_MD5, DEFAULT_MD5).apply();
        m_Service.m_SharedPreferences.get(mStrAlgType).edit()
                .putInt(KEY_PREFERENCE_MAXXSENSE_HASH_CODE, maxxsenseProperties.hashCode()).apply();
        m_Service.m_SharedPreferences.get(mStrAlgType).edit()
                .putInt(KEY_PREFERENCE_BLACKLIST_HASH_CODE, blacklistProperties.hashCode()).apply();
        // The map is read back from the database, then MapNewSetting reports the new sound mode of
        // the current app.
        m_mapAppInfo = m_MaxxDBHelper.GetMaxxSenseMapping();
        MapNewSetting();

        return true;
    }

    /**
     * Provide a map from stream type string to its corresponding int
     *
     * @param streamTypeStr stream type string from property
     * @return stream type index (non-negative integer), or -1 if unknown
     */

    int StreamTypeStringToInt(String streamTypeStr) {
        // The match is case-sensitive, and a null string throws NullPointerException.
        int streamType;

        // For example, "MUSIC" gives AudioManager.STREAM_MUSIC, while "music" or "MEDIA" falls to
        // the default and gives -1.
        switch (streamTypeStr) {
            case "SYSTEM":
                streamType = AudioManager.STREAM_SYSTEM;
                break;
            case "RING":
                streamType = AudioManager.STREAM_RING;
                break;
            case "MUSIC":
                streamType = AudioManager.STREAM_MUSIC;
                break;
            case "ALARM":
                streamType = AudioManager.STREAM_ALARM;
                break;
            case "NOTIFICATION":
                streamType = AudioManager.STREAM_NOTIFICATION;
                break;
            case "BLUETOOTH_SCO":
                streamType = AudioManager.STREAM_BLUETOOTH_SCO;
                break;
            case "SYSTEM_ENFORCED":
                streamType = AudioManager.STREAM_SYSTEM_ENFORCED;
                break;
            case "DTMF":
                streamType = AudioManager.STREAM_DTMF;
                break;
            case "TTS":
                streamType = AudioManager.STREAM_TTS;
                break;
            case "VOICE_CALL":
                streamType = AudioManager.STREAM_VOICE_CALL;
                break;
            default:
                streamType = -1;
                break;
        }
        return streamType;
    }


    /**
     * Reads strDbFile from the file system rather than from assets.
     */
    public boolean LoadFromDB(String strDbFile, boolean bForce) {
        return LoadFromDB(strDbFile, bForce, false);
    }

    /**
     * Hashes the source file and, unless forced or the md5 differs from the stored one, reuses the
     * existing database. Otherwise it resets the database, copies the file to the app's database
     * path, opens it, records the md5 and notifies the listener. Every early return after the
     * reset reports false.
     */
    public boolean LoadFromDB(String strDbFile, boolean bForce, boolean fromAsset) {
        MaxxLogger.Debug("LoadFromDB() called with: dbPath = [" + strDbFile + "], forceReload = [" + bForce + "], useFileFromAsset = [" + fromAsset + "]");

        String strMd5;
        // This first stream is used up by the md5 calculation, so the copy below opens the source
        // again.
        try (InputStream fIn = getFileInputStream(strDbFile, fromAsset)) {
            strMd5 = md5.Md5CalcStream(fIn);
            // Only a forced call or a changed file reaches Reset; an unchanged file keeps the
            // current database.
            if (bForce || !strMd5.equals(m_Service.m_SharedPreferences.get(mStrAlgType).getString(KEY_PREFERENCE_MAXXSENSE_DB_MD5, DEFAULT_MD5))) {
                m_MaxxDBHelper.Reset();
            } else {
                MaxxLogger.Debug("MaxxSense has already init");
                m_mapAppInfo = m_MaxxDBHelper.GetMaxxSenseMapping();
                return true;
            }
        } catch (IOException ex) {
            MaxxLogger.Error("fail to create FileInputStream for path: " + strDbFile);
            return false;
        }

        Context pContext = m_Service.getApplicationContext();

        // Copy the database file into the app's local database directory
        File pFile = pContext.getDatabasePath(MAXXSENSE_DATABASE_FILENAME);
        try (InputStream fIn = getFileInputStream(strDbFile, fromAsset)) {
            // Overwrites any existing database file at this path. A FileNotFoundException is
            // reported here; a failed copy is logged by CopyStreams.
            try (FileOutputStream fOut = new FileOutputStream(pFile)) {
                if (!FS.CopyStreams(fIn, fOut)) {
                    return false;
                }
            } catch (FileNotFoundException ex) {
                MaxxLogger.Error("fail to create FileOutputStream for path: " + pFile);
                return false;
            }
        } catch (IOException ex) {
            MaxxLogger.Error("fail to create FileInputStream for path: " + strDbFile);
            return false;
        }

        MaxxLogger.Debug("Internal maxxsense db path = " + pFile.getAbsolutePath());

        // The helper is pointed at the copy, not at the source path or asset.
        if (!m_MaxxDBHelper.OpenDatabase(pFile.getAbsolutePath())) {
            MaxxLogger.Error("OpenDatabase fail");
            return false;
        }

        // Storing the md5 lets the next non-forced call skip the copy. Writing DEFAULT_HASH_CODE
        // makes a later LoadFromIni compare its section hashes against that value.
        m_Service.m_SharedPreferences.get(mStrAlgType).edit()
                .putString(KEY_PREFERENCE_MAXXSENSE_DB_MD5, strMd5).apply();
        m_Service.m_SharedPreferences.get(mStrAlgType).edit()
                .putInt(KEY_PREFERENCE_MAXXSENSE_HASH_CODE, DEFAULT_HASH_CODE).apply();
        m_Service.m_SharedPreferences.get(mStrAlgType).edit()
                .putInt(KEY_PREFERENCE_BLACKLIST_HASH_CODE, DEFAULT_HASH_CODE).apply();
        m_mapAppInfo = m_MaxxDBHelper.GetMaxxSenseMapping();
        MapNewSetting();

        return true;
    }

    /**
     * With fromAsset, fileName is resolved through the AssetManager of the application context;
     * otherwise it is a file system path. The caller owns and must close the returned stream.
     */
    private InputStream getFileInputStream(String fileName, boolean fromAsset) throws IOException {
        InputStream inputStream;
        if (fromAsset) {
            AssetManager pManager = m_Service.getApplicationContext().getAssets();
            inputStream = pManager.open(fileName);
            MaxxLogger.Debug("FileInputStream created for ASSET/" + fileName);
        } else {
            File file = new File(fileName);
            inputStream = new FileInputStream(file);
            MaxxLogger.Debug("FileInputStream created for " + fileName);
        }
        return inputStream;
    }

    /**
     * start() and stop() only flip the flag; nothing is cleared or re-sent.
     */
    public void start() { m_bStart = true; }

    public void stop() {
        m_bStart = false;
    }

    public void Import() {
        // The map is reloaded and the listener notified only when the helper reports a successful
        // import.
        if (m_MaxxDBHelper.Import()) {
            m_mapAppInfo = m_MaxxDBHelper.GetMaxxSenseMapping();
            MapNewSetting();
        }
    }

    public void Export() {
        m_MaxxDBHelper.Export();
    }

    /**
     * Builds a fresh info object for the current package and copies only its sound mode from the
     * mapping. Blacklist and bypass fields are not carried over, and an unmapped package keeps the
     * MaxxSenseAppInfo default sound mode.
     */
    private void MapNewSetting() {

        MaxxSenseAppInfo appInfo = new MaxxSenseAppInfo();
        appInfo.setPackageName(mCurrentAppPackageName);
        appInfo.setLabel(GetLabel(mCurrentAppPackageName));
        if (m_mapAppInfo.containsKey(mCurrentAppPackageName)) {
            appInfo.setSoundMode(m_mapAppInfo.get(mCurrentAppPackageName).getSoundMode());
        }

        OnMaxxSenseChanged(mStrAlgType, appInfo);
    }

    public void SetDefaultSoundMode(int iSoundMode) {
        mDefaultSoundMode = iSoundMode;
    }

    public int GetDefaultSoundMode() {
        return mDefaultSoundMode;
    }

    public MaxxSenseAppInfo[] GetMapping() {
        // A snapshot array in HashMap iteration order, which is unspecified.
        return m_mapAppInfo.values().toArray(new MaxxSenseAppInfo[0]);
    }

    /**
     * Writes to the database and the map, storing the caller's object itself, so later changes to
     * it are visible through the map. The listener hears only about the app currently being
     * sensed.
     */
    public void AddMapping(MaxxSenseAppInfo appInfo) {

        m_MaxxDBHelper.Insert(appInfo);
        m_mapAppInfo.put(appInfo.getPackageName(), appInfo);

        if (mCurrentAppPackageName.equals(appInfo.getPackageName())) {
            OnMaxxSenseChanged(mStrAlgType, appInfo);
        }
    }

    /**
     * Builds the entry with a label from GetLabel, then delegates to AddMapping(MaxxSenseAppInfo).
     */
    public void AddMapping(String strAppName, int iSoundMode, int isInBlackList) {

        MaxxSenseAppInfo appInfo = new MaxxSenseAppInfo();
        appInfo.setPackageName(strAppName);
        appInfo.setLabel(GetLabel(strAppName));
        appInfo.setSoundMode(iSoundMode);
        appInfo.setInBlackList(isInBlackList);

        AddMapping(appInfo);
    }

    /**
     * Reads the first iNumActivePid entries of aiActivePid, which must hold at least that many or
     * the loop throws ArrayIndexOutOfBoundsException.
     */
    public void UpdateActivePids(int iNumActivePid, int[] aiActivePid) {

        MaxxLogger.Debug("MaxxSense::UpdateActivePids, size = " + iNumActivePid);

        if (true == m_bStart) {
            HashSet<MaxxSenseData> pidSet = new HashSet<>(iNumActivePid);
            for(int i = 0; i < iNumActivePid; i++){
                pidSet.add(new MaxxSenseData(aiActivePid[i]));
            }
            onMaxxSenseDataUpdate(pidSet);
        }
    }

    /**
     * In per-IO mode, data is grouped by IO, one app is decided per IO and the whole map is
     * reported. Otherwise stream-type bypass modes are attached to each datum and a single app is
     * decided for the whole set.
     */
    public void onMaxxSenseDataUpdate(HashSet<MaxxSenseData> in_dataSet) {

        MaxxLogger.Debug("MaxxSense::onMaxxSenseDataUpdate, size = " + in_dataSet.size());

        if (true == m_bStart) {
            if (mIsPerIoManagement) {
                // TreeMap keeps IOs in ascending order, which firstEntry() below relies on.
                TreeMap<Integer, HashSet<MaxxSenseData>> dataByIoMap = new TreeMap<>();
                for (MaxxSenseData data : in_dataSet) {
                    int io = data.getIo();
                    if (dataByIoMap.containsKey(io)) {
                        dataByIoMap.get(io).add(data);
                    } else  {
                        HashSet<MaxxSenseData> dataSetOnOneIo = new HashSet<>();
                        dataSetOnOneIo.add(data);
                        dataByIoMap.put(io, dataSetOnOneIo);
                    }
                }
                TreeMap<Integer, MaxxSenseAppInfo> appInfoMap = new TreeMap<>();
                for (Map.Entry<Integer, HashSet<MaxxSenseData>> entry : dataByIoMap.entrySet()) {
                    int io = entry.getKey();
                    HashSet<MaxxSenseData> dataSetOnOneIo = entry.getValue();
                    appInfoMap.put(io, decideSensedApp(dataSetOnOneIo));
                }
                // The lowest IO number becomes the current app; an empty data set leaves none.
                mCurrentAppPackageName = appInfoMap.isEmpty() ? "" : appInfoMap.firstEntry().getValue().getPackageName();
                OnMaxxSenseChanged(mStrAlgType, appInfoMap);
            } else {
                // Stream-type bypass modes from mMapStreamTypeToBlackListType are attached in this
                // branch only; data for stream types not in the map keeps its own bypass mode.
                for (MaxxSenseData data : in_dataSet) {
                    if (mMapStreamTypeToBlackListType.containsKey(data.getStreamType()))
                        data.setStreamTypeBypassMode(mMapStreamTypeToBlackListType.get(data.getStreamType()));
                }

                MaxxSenseAppInfo appInfo = decideSensedApp(in_dataSet);
                // decideSensedApp returns a non-null value on each of its paths;
                // AssertionFailedError would be thrown otherwise.
                Assert.assertNotNull(appInfo);
                mCurrentAppPackageName = appInfo.getPackageName();
                OnMaxxSenseChanged(mStrAlgType, appInfo);
            }
        }
    }

    /*
     Bypass modes 0..3: any entry with mode 2 forces bypass; all entries with mode 0 means no bypass;
     mode 3 bypasses only when other entries are present; otherwise all entries with mode 1 bypass.
     */
    private <T> Pair<Boolean, T> shouldBypass(HashMap<Integer, ArrayList<T>> bypassMap) {
        // Every known mode starts at zero so the get() calls below never unbox a null.
        ArrayMap<Integer, Integer> bypassModeCount = new ArrayMap<>();
        bypassModeCount.put(MaxxDefines.BYPASS_MODE_NONE, 0);
        bypassModeCount.put(MaxxDefines.BYPASS_MODE_IF_SOLO, 0);
        bypassModeCount.put(MaxxDefines.BYPASS_MODE_ALWAYS, 0);
        bypassModeCount.put(MaxxDefines.BYPASS_MODE_IF_CONCERTO, 0);
        int totalCount = 0;
        Pair<Boolean, T> bypassInfo;

        if (bypassMap.size() == 0) {
            bypassInfo = Pair.create(false, null);
        } else {
            // Modes outside the four constants are added to both the counts and totalCount. They
            // therefore block the all-NONE and all-IF_SOLO outcomes, and with only such modes
            // present the result is no bypass.
            for (Integer bypassMode : bypassMap.keySet()) {
                int count = bypassMap.get(bypassMode).size();
                bypassModeCount.put(bypassMode, count);
                totalCount +=count;
            }
            // Worked cases: {IF_CONCERTO:1, NONE:1} gives true with the IF_CONCERTO entry;
            // {IF_CONCERTO:1} alone gives false; {IF_SOLO:2} gives true; {IF_SOLO:1, NONE:1} gives
            // false.
            if (bypassModeCount.get(MaxxDefines.BYPASS_MODE_ALWAYS) > 0) {
                // The entry returned is the first in its list, which follows the iteration order
                // of the collection the caller grouped from.
                bypassInfo = Pair.create(true, bypassMap.get(MaxxDefines.BYPASS_MODE_ALWAYS).get(0));
            } else if (bypassModeCount.get(MaxxDefines.BYPASS_MODE_NONE) == totalCount) {
                bypassInfo = Pair.create(false, null);
            } else if (bypassModeCount.get(MaxxDefines.BYPASS_MODE_IF_CONCERTO) != 0) {
                if (totalCount == 1) {
                    bypassInfo = Pair.create(false, null);
                } else {
                    bypassInfo = Pair.create(true, bypassMap.get(MaxxDefines.BYPASS_MODE_IF_CONCERTO).get(0));
                }
            } else {
                if (bypassModeCount.get(MaxxDefines.BYPASS_MODE_IF_SOLO) == totalCount)
                    bypassInfo = Pair.create(true, bypassMap.get(MaxxDefines.BYPASS_MODE_IF_SOLO).get(0));
                else {
                    bypassInfo = Pair.create(false, null);
                }

            }
        }
        return bypassInfo;
    }

    /**
     * Groups the data by the stream-type bypass mode each datum carries and applies the shared
     * rule.
     */
    private Pair<Boolean, MaxxSenseData> shouldBypassByStreamType(HashSet<MaxxSenseData> dataSet) {
        HashMap<Integer, ArrayList<MaxxSenseData>> bypassModes = new HashMap<>();
        for (MaxxSenseData data : dataSet) {
            int bypassMode = data.getStreamTypeBypassMode();
            if (!bypassModes.containsKey(bypassMode)) {
                ArrayList<MaxxSenseData> datums = new ArrayList<>();
                datums.add(data);
                bypassModes.put(bypassMode, datums);
            } else {
                bypassModes.get(bypassMode).add(data);
            }
        }

        return shouldBypass(bypassModes);
    }

    /**
     * Groups the resolved apps by their blacklist bypass mode and applies the same rule as for
     * stream types.
     */
    private Pair<Boolean, MaxxSenseAppInfo> shouldBypassByBlackList(ArrayList<MaxxSenseAppInfo> appInfos) {
        HashMap<Integer, ArrayList<MaxxSenseAppInfo>> bypassModes = new HashMap<>();
        for (MaxxSenseAppInfo appInfo : appInfos) {
            int bypassMode = appInfo.getBypassModeInBlackList();
            if (!bypassModes.containsKey(bypassMode)) {
                ArrayList<MaxxSenseAppInfo> infos = new ArrayList<>();
                infos.add(appInfo);
                bypassModes.put(bypassMode, infos);
            } else {
                bypassModes.get(bypassMode).add(appInfo);
            }
        }

        return shouldBypass(bypassModes);
    }

    private int decideSoundModeByStreamType(HashSet<MaxxSenseData> dataSet) {
        int soundMode = MaxxSenseAppInfo.SOUND_MODE_NOT_DEFINED;
        return soundMode;
    }

    /**
     * Resolves each pid to a package and label, drops those whose name or label is in
     * mSkipAppNames, and builds one entry per remaining datum. Mapped packages are represented by
     * clone() of the stored entry, relabelled with the live label. Unmapped packages get a fresh
     * entry carrying only name and label.
     */
    private ArrayList<MaxxSenseAppInfo> getAppInfosForFrameworkData(HashSet<MaxxSenseData> dataSet) {
        ArrayList<MaxxSenseAppInfo> appInfos = new ArrayList<>();
        for (MaxxSenseData data : dataSet) {
            Pair<String, String> appNameAndLabelPair = GetPackageNameAndLabel(data.getPid());
            String strAppName = appNameAndLabelPair.first;
            String label = appNameAndLabelPair.second;

            if (mSkipAppNames.contains(strAppName) || mSkipAppNames.contains(label)) {
                continue;
            }

            MaxxSenseAppInfo appInfo;
            if(m_mapAppInfo.containsKey(strAppName)){
                appInfo = m_mapAppInfo.get(strAppName).clone();
                appInfo.setLabel(label);
            } else {
                appInfo = new MaxxSenseAppInfo();
                appInfo.setPackageName(strAppName);
                appInfo.setLabel(label);
            }
            MaxxLogger.Debug("Found package " + strAppName + " on IO " + data.getIo());
            appInfos.add(appInfo);
        }

        return appInfos;
    }

    /**
     * Bypass checks come first, by stream type and then by blacklist; if neither applies, one app
     * is chosen and given a sound mode. A stream-type bypass returns a fresh entry with no package
     * name set. A blacklist bypass returns the deciding app's entry marked bypassed.
     */
    protected MaxxSenseAppInfo decideSensedApp(HashSet<MaxxSenseData> dataSet) {
        //decide whether to bypass or not
        MaxxSenseAppInfo appInfo;

        Pair<Boolean, MaxxSenseData> bypassRes = shouldBypassByStreamType(dataSet);
        if (bypassRes.first) {
            appInfo = new MaxxSenseAppInfo();
            MaxxLogger.Debug("BypassByStreamType: " + bypassRes.second.getStreamType()
                    + " mode: " + bypassRes.second.getStreamTypeBypassMode());
            appInfo.setBypassed(true);
        } else {
            // Pid resolution happens only when stream types do not force a bypass.
            ArrayList<MaxxSenseAppInfo> appInfos = getAppInfosForFrameworkData(dataSet);
            Pair<Boolean, MaxxSenseAppInfo> bypassInfo = shouldBypassByBlackList(appInfos);
            if (bypassInfo.first) {
                appInfo = bypassInfo.second;
                MaxxLogger.Debug("BypassByBlackList: " + appInfo.getPackageName() + " mode: " +
                        appInfo.getBypassModeInBlackList());
                appInfo.setBypassed(true);
            } else {
                int soundMode = decideSoundModeByStreamType(dataSet);
                if (MaxxSenseAppInfo.SOUND_MODE_NOT_DEFINED != soundMode) {
                    appInfo = selectSensedApp(appInfos);
                    appInfo.setSoundMode(soundMode);
                    MaxxLogger.Debug("StreamType2SoundMode: " + appInfo.getPackageName() +
                            " soundmode: " + appInfo.getSoundMode());
                } else {
                    appInfo = selectSensedApp(appInfos);
                    if (MaxxSenseAppInfo.SOUND_MODE_NOT_DEFINED == appInfo.getSoundMode()) {

                        // Apps without a defined sound mode, including unmapped ones, fall back to
                        // mDefaultSoundMode.
                        appInfo.setSoundMode(GetDefaultSoundMode());
                        MaxxLogger.Debug("Not in MaxxSense database: " + appInfo.getPackageName() +
                                ", using default soundmode: " + appInfo.getSoundMode());
                    } else {
                        MaxxLogger.Debug("MaxxSense: " + appInfo.getPackageName() +
                                " soundmode: " + appInfo.getSoundMode());
                    }
                }
            }
        }

        return appInfo;
    }

    /**
     * Reads at most 1024 bytes of /proc/<pid>/cmdline. Removing every byte outside printable ASCII
     * drops the NUL separators, so the arguments run together. The part before the first colon is
     * kept; for example, "pkg:remote" becomes "pkg" with label GetLabel("pkg"). Any exception
     * returns the values set so far, initially two empty strings.
     */
    private Pair<String, String> GetPackageNameAndLabelFromProcFs(int pID) {

        String strProcCmd = "";
        String strLabel = "";

        try (FileInputStream pIn = new FileInputStream("/proc/" + pID + "/cmdline")) {

            byte[] pBuf = new byte[1024];
            int iRead = pIn.read(pBuf);
            if(iRead != -1) {

                strProcCmd = new String(pBuf).replaceAll("[^\\x20-\\x7e]", "");

                String[] astrName = strProcCmd.split(":");
                if(astrName != null) {

                    strLabel = GetLabel(astrName[0]);
                    strProcCmd = astrName[0];
                } else {

                    strLabel = GetLabel(strProcCmd);
                }

                MaxxLogger.Debug("find AppInfo for pid " + pID + ", " + strProcCmd + ", " + strLabel);
            }
        } catch (Exception e) {

            MaxxLogger.Debug("could not find AppInfo for pid " + pID);
        }

        return Pair.create(strProcCmd, strLabel);
    }

    /**
     * Looks for pID among the running app processes and takes the first package of the match.
     * GetLabel falls back to its argument, so an empty label here means no process matched or its
     * first package name was empty; only then is /proc consulted.
     */
    private Pair<String, String> GetPackageNameAndLabel(int pID) {

        String strPackageName = "";
        String strLabel = "";

        ActivityManager pActManager = (ActivityManager)m_Service.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = pActManager.getRunningAppProcesses();
        if (runningAppProcesses != null) {

            for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcesses) {

                if (appProcess.pid == pID) {

                    strPackageName = appProcess.pkgList[0];
                    strLabel = GetLabel(appProcess.pkgList[0]);

                    MaxxLogger.Debug("find AppInfo for pid " + pID + ", " + strPackageName + ", " + strLabel);
                    break;
                }
            }
        }

        if(strLabel.equals("")) {

            return GetPackageNameAndLabelFromProcFs(pID);
        }

        return Pair.create(strPackageName, strLabel);
    }

    /**
     * Returns the installed app's label, or the argument itself when the package is not found or
     * the label is null or empty. For example, "mediaserver" with no such package returns
     * "mediaserver".
     */
    private String GetLabel(String strUserNameOrPackageName) {

        String strLabel = "";

        PackageManager pPackageManager = m_Service.getPackageManager();

        try {

            ApplicationInfo pApplicationInfo = pPackageManager.getApplicationInfo(strUserNameOrPackageName, 0);
            CharSequence cs = pPackageManager.getApplicationLabel(pApplicationInfo);
            if((cs != null))
                strLabel = cs.toString();
            else
                strLabel = strUserNameOrPackageName;

            MaxxLogger.Debug("find label for package " + strUserNameOrPackageName + ", " + strLabel);
        } catch (PackageManager.NameNotFoundException e) {

            MaxxLogger.Debug("could not find label for package " + strUserNameOrPackageName);
        }

        if(strLabel.equals(""))
            strLabel = strUserNameOrPackageName;

        return strLabel;
    }

    public void AddSkipAppName(String strSkipAppName) {
        mSkipAppNames.add(strSkipAppName);
    }

    public void RemoveSkipAppName(String strSkipAppName) {
        mSkipAppNames.remove(strSkipAppName);
    }

    /**
     * Returns the live set, so a caller's edits take effect on the next sensing pass.
     */
    public HashSet<String> GetSkipAppNames() {
        return mSkipAppNames;
    }

    public void RestoreDefaultSkipAppName() {
        // A new copy, so later Add/RemoveSkipAppName calls leave the default set unchanged.
        mSkipAppNames = new HashSet<>(GetDefaultSkipAppNames());
    }

    public HashSet<String> GetDefaultSkipAppNames() {
        // Returns the live default set; edits to it change what RestoreDefaultSkipAppName copies.
        return mDefaultSkipAppName;
    }

    /**
     * Takes the first resolved app. Because the list is built by iterating a HashSet, which app
     * comes first is unspecified. An empty list yields a fresh MaxxSenseAppInfo with default
     * fields. Subclasses can override this choice.
     */
    protected MaxxSenseAppInfo selectSensedApp(ArrayList<MaxxSenseAppInfo> appInfos) {
        if (appInfos.size() == 0) return new MaxxSenseAppInfo();
        return appInfos.get(0);
    }

    /**
     * Implemented outside this class and installed through setMaxxSenseListener; both overloads
     * receive the algorithm type this instance was built with.
     */
    interface MaxxSenseListener {

        void OnMaxxSenseChanged(String strAlgType, MaxxSenseAppInfo appInfo);
        void OnMaxxSenseChanged(String strAlgType, TreeMap<Integer, MaxxSenseAppInfo> mapIoToAppInfo);
    }
}
