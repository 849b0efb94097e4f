/*
 * Drives one effect, addressed everywhere by the same literal key, and keeps its settings in that
 * key's preference store. LoadMAM2Effect creates and initialises the effect and, unlike the other
 * templates here, reports each failure to clients as fatal. InitPresetAndEffect refreshes and
 * loads a default preset and a user preset, then applies the stored sound mode. It then restores
 * or clears the per-device custom output modes. Finally it enables either each stored algorithm by
 * name or the whole effect. A failure in any step before the output modes ends it early.
 * MaxxMV3MAM2Service builds on this class.
 */
package com.priteza.maxxservicetemplates;

import android.util.Pair;

import com.priteza.maxxservicebase.MaxxService;
import com.priteza.maxxservicebase.MaxxSharedPreferences;
import com.priteza.maxxutil.MaxxDefines;
import com.priteza.maxxutil.MaxxLogger;

import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

abstract public class MaxxMAM2Service extends MaxxService {
    public MaxxMAM2Service() {

    }

    @Override
    protected void LoadEffects() {
        MaxxLogger.Debug("LoadEffects");

        LoadMAM2Effect();
    }

    public void LoadMAM2Effect() {
        MaxxLogger.Debug("LoadMAM2Effect");
        try {
            // A failed create is logged and sent to clients, but init is still attempted;
            // exceptions are only logged.
            if (!EffectCreate("MaxxMobile2")) {
                MaxxLogger.Error("Failed create MaxxMobile2");
                ClientNotifyErrorOccurred("MaxxMobile2", "fatal error: Failed create MaxxMobile2");
            }
            if (!EffectInit("MaxxMobile2",
                    0,
                    0)) {
                MaxxLogger.Error("Failed init MaxxMobile2");
                ClientNotifyErrorOccurred("MaxxMobile2", "fatal error: Failed init MaxxMobile2");
            }

        } catch (Exception exc) {
            MaxxLogger.Error(exc);
        }
    }

    @Override
    public void onCreate() {
        MaxxLogger.Debug("onCreate");
        super.onCreate();
    }

    @Override
    protected void InitPresetAndEffect() {
        MaxxLogger.Debug("InitPresetAndEffect");
        // Each stage returns early on failure, so later stages run only after the preset is
        // current and loaded.
        if (!UpdatePreset("MaxxMobile2", GetMAM2MPSPath(), GetMAM2KeyName(), GetMAM2Md5())) {
            MaxxLogger.Error("UpdatePreset failed!");
            return;
        }
        // Both paths are fixed literals, default.mps and user.mps in the files directory, rather
        // than values from GetDefaultMpsName or GetDefaultUserMpsName.
        if (!EffectLoadPreset("MaxxMobile2", getFilesDir() + "/default.mps", getFilesDir() + "/user.mps")) {
            MaxxLogger.Error("EffectLoadPreset failed!");
            return;
        }
        int soundMode = m_SharedPreferences.get("MaxxMobile2").GetSoundMode();
        if (MaxxSharedPreferences.SOUND_MODE_NOT_STORED == soundMode) {
            soundMode = MaxxDefines.SOUNDMODE_DEFAULT;
            // The fallback is written back, so later reads return it rather than SOUND_MODE_NOT_STORED.
            m_SharedPreferences.get("MaxxMobile2").SetSoundMode(soundMode);
        }
        // If the mode is rejected the method stops, so no output modes or enable flags are
        // applied.
        if (!EffectSetSoundMode("MaxxMobile2", soundMode)) {
            MaxxLogger.Error("EffectSetSoundMode failed!");
            return;
        }
        // Set custom output mode if keep custom output mode when reboot
        if (!m_SharedPreferences.get("MaxxMobile2").DefaultKeepCustomOutputModeWhenReboot()) {
            // When custom output modes are not to be kept across reboots, every stored device
            // mapping is dropped and none is applied.
            m_SharedPreferences.get("MaxxMobile2").ClearAllCustomOutputModeMapping();
        } else {
            // Maps a device id to a pair of output mode (first) and device name (second), and each
            // entry is pushed to the effect. For example, an entry 3 -> (2, name) calls
            // EffectSetCustomOutputMode with device 3, mode 2 and that name.
            HashMap<Integer, Pair<Integer, String>> customOutputModeAndDeviceName = m_SharedPreferences.get("MaxxMobile2").GetAllCustomOutputModeAndDeviceName();
            for (int deviceID : customOutputModeAndDeviceName.keySet()) {
                EffectSetCustomOutputMode("MaxxMobile2", deviceID, customOutputModeAndDeviceName.get(deviceID).first, customOutputModeAndDeviceName.get(deviceID).second);
            }
        }
        // Enable algorithms
        Set<String> names = m_SharedPreferences.get("MaxxMobile2").getUsedAlgNames();
        // If algorithm names are stored, each named algorithm gets its own stored flag, and a
        // failure is logged while the loop goes on. If none are stored, the whole effect is
        // switched by IsMaxxAudioEnabled under an empty name, and a failure there ends the method
        // before the success log.
        if (names.size() > 0) {
            for (String algName : names) {
                if (!EffectSetEnabled("MaxxMobile2", algName, m_SharedPreferences.get("MaxxMobile2").getAlgEnabled(algName))) {
                    MaxxLogger.Error("EffectSetEnabled " + algName + " failed!");
                }
            }
        } else {
            if (!EffectSetEnabled("MaxxMobile2", "", IsMaxxAudioEnabled())) {
                MaxxLogger.Error("EffectSetEnabled  failed!");
                return;
            }
        }
        MaxxLogger.Info("InitPresetAndEffect successfully");
    }

    @Override
    protected void NotifyClientMaxxServiceRestarting() {
        ClientNotifyErrorOccurred("MaxxMobile2", "fatal error: MediaServer crashed and try to restart MaxxService");
    }

    @Override
    protected boolean isJackSenseEnabled() {
        // Gives true when the key has never been written.
        return m_SharedPreferences.get("MaxxMobile2").getBoolean("value_is_jack_sense_enabled", true);
    }

    @Override
    protected void initEffectJackSenseStatus() {
        // commit writes synchronously before the effect is set, so the stored flag and the effect
        // agree.
        m_SharedPreferences.get("MaxxMobile2").edit().putBoolean("value_is_jack_sense_enabled", true  /*DEFAULT_JACK_SENSE_ENABLE*/).commit();
        EffectSetJackSenseEnabled("MaxxMobile2", true  /*DEFAULT_JACK_SENSE_ENABLE*/);
    }

    @Override
    protected boolean IsMaxxAudioEnabled() {
        // Uses the per-algorithm flag for MAM2 when that name is stored, and otherwise the global
        // enabled flag. For example, names {MAM2} with MAM2 off gives false even when the global
        // flag is on.
        Set<String> names = m_SharedPreferences.get("MaxxMobile2").getUsedAlgNames();
        boolean bRet = true;
        if (names.size() > 0 && names.contains("MAM2")) {
            bRet = m_SharedPreferences.get("MaxxMobile2").getAlgEnabled("MAM2");
            MaxxLogger.Debug("1. IsMaxxAudioEnabled() = " + bRet);
        } else {
            bRet = m_SharedPreferences.get("MaxxMobile2").GetIsEnabled();
            MaxxLogger.Debug("2. IsMaxxAudioEnabled() = " + bRet);
        }
        return bRet;
    }

    protected String GetMAM2MPSPath() {
        return GetDefaultMPSPath("MaxxMobile2", GetDefaultMpsName(), "value_presets_file");
    }

    @Override
    protected String GetDefaultMpsName() {
        return "default.mps";
    }

    @Override
    protected String GetDefaultUserMpsName() {
        return "user.mps";
    }

    protected String GetMAM2KeyName() {
        return "value_md5_render_mps";
    }

    protected String GetMAM2Md5() {
        // Reads the same key that GetMAM2KeyName returns, giving an empty string when nothing is
        // stored.
        return m_SharedPreferences.get("MaxxMobile2").getString("value_md5_render_mps", "");
    }

    protected int GetUserSoundMode() {
        // The default matches the fallback applied in InitPresetAndEffect.
        return m_SharedPreferences.get("MaxxMobile2").getInt("value_sound_mode", MaxxDefines.SOUNDMODE_DEFAULT);
    }

    @Override
    protected void initDefaultGuiParameters() {
        // Same TreeSet approach as the MAM1 template but with another fixed set: thirteen fixed
        // ids, then five per band.
        TreeSet<Integer> guiParams = new TreeSet<Integer>();
        guiParams.add(MaxxDefines.ALG_MAAP_SYSTEM_TYPE);
        guiParams.add(MaxxDefines.ALG_MAAP_MAXX_NR_ACTIVE);
        guiParams.add(MaxxDefines.ALG_MAAP_IVOLUME_ACTIVE);
        guiParams.add(MaxxDefines.ALG_MAAP_MAXX_3D_ACTIVE);
        guiParams.add(MaxxDefines.ALG_MAAP_MAXX_3D_EFFECT);
        guiParams.add(MaxxDefines.ALG_MAAP_EXCITER_ACTIVE);
        guiParams.add(MaxxDefines.ALG_MAAP_EXCITER_WET_GAIN);
        guiParams.add(MaxxDefines.ALG_MAAP_MAXX_HF_ACTIVE);
        guiParams.add(MaxxDefines.ALG_MAAP_MAXX_HF_EFFECT);
        guiParams.add(MaxxDefines.ALG_MAAP_MAXX_BASS_ACTIVE);
        guiParams.add(MaxxDefines.ALG_MAAP_MAXX_BASS_EFFECT);
        guiParams.add(MaxxDefines.ALG_MAAP_CENTER_ACTIVE);
        guiParams.add(MaxxDefines.ALG_MAAP_CENTER_GAIN_CENTER);
        // PEQ2 parameters for each of the 10 bands
        for (int i = 0; i < MaxxDefines.ALG_NUM_OF_PEQ2_BANDS; ++i) {
            guiParams.add(MaxxDefines.calculatePeq2ParameterIndex(i, MaxxDefines.ALG_EQ2_BP_ACTIVE));
            guiParams.add(MaxxDefines.calculatePeq2ParameterIndex(i, MaxxDefines.ALG_EQ2_BP_TYPE));
            guiParams.add(MaxxDefines.calculatePeq2ParameterIndex(i, MaxxDefines.ALG_EQ2_BP_Q));
            guiParams.add(MaxxDefines.calculatePeq2ParameterIndex(i, MaxxDefines.ALG_EQ2_BP_FREQ));
            guiParams.add(MaxxDefines.calculatePeq2ParameterIndex(i, MaxxDefines.ALG_EQ2_BP_GAIN));
        }
        // Registers the set under the same effect key used for loading and preferences.
        mAlgTypeToGuiParameters.put("MaxxMobile2", guiParams);
    }
}
