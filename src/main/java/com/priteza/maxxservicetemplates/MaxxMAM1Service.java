/*
 * Sets up one audio effect under the fixed key ALG_TYPE and keeps its settings in the preference
 * store that m_SharedPreferences holds for that key. LoadMAM1Effect creates and initialises the
 * effect. InitPresetAndEffect then refreshes the preset file, loads it from the files directory,
 * applies the stored enable flag and applies the stored sound mode, stopping at the first step
 * that fails. onDestroy saves the effect's current settings back to default.mps before the base
 * teardown runs. The remaining hooks supply file names, preference keys, the GUI parameter set and
 * the jack-sense default, all under ALG_TYPE.
 */
package com.priteza.maxxservicetemplates;

import com.priteza.maxxservicebase.MaxxService;
import com.priteza.maxxservicebase.MaxxSharedPreferences;
import com.priteza.maxxutil.MaxxDefines;
import com.priteza.maxxutil.MaxxLogger;

import java.io.File;
import java.util.TreeSet;

abstract public class MaxxMAM1Service extends MaxxService {
    /**
     * Every effect, preference and GUI-map call in this class passes this key; if it changes,
     * settings stored under the old key are no longer read.
     */
    final String ALG_TYPE = "MaxxAudio3";
    public MaxxMAM1Service() {

    }

    @Override
    protected void LoadEffects() {
        MaxxLogger.Debug("LoadEffects");
        LoadMAM1Effect();
    }

    public void LoadMAM1Effect() {
        MaxxLogger.Debug("LoadMAM1Effect");
        // Failures are only logged: a failed create still goes on to the init call, and nothing is
        // reported to clients. Exceptions are logged and not rethrown.
        try {

            if (!EffectCreate(ALG_TYPE)) {
                MaxxLogger.Error("Failed create MaxxAudio3");
            }
            if (!EffectInit(ALG_TYPE,
                    0,
                    0)) {
                MaxxLogger.Error("Failed init MaxxAudio3");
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
        // UpdatePreset gets the preset source path, the key that holds its MD5 and the MD5 stored
        // so far, which is an empty string when none is stored. Each later step runs only if the
        // one before returned true, and the first failure is logged by name and ends the method.
        if (UpdatePreset(ALG_TYPE, GetMPSPath(), GetMpsMd5KeyName(), GetMpsMd5())) {
            // This loads files/default.mps, the same file onDestroy saves to, as long as
            // GetDefaultMpsName still returns default.mps.
            if (EffectLoadPreset(ALG_TYPE, getFilesDir() + "/" + GetDefaultMpsName())) {
                if (EffectSetEnabled(ALG_TYPE, IsMaxxAudioEnabled())) {
                    int soundMode = m_SharedPreferences.get(ALG_TYPE).GetSoundMode();

                    if(MaxxSharedPreferences.SOUND_MODE_NOT_STORED == soundMode) {
                        soundMode = MaxxDefines.SOUNDMODE_DEFAULT;
                        // The fallback is written back, so later reads of the stored mode return it
                        // rather than SOUND_MODE_NOT_STORED.
                        m_SharedPreferences.get(ALG_TYPE).SetSoundMode(soundMode);
                    }

                    // m_EffectMode is set only after the effect accepts the mode, so here it
                    // records only an accepted mode.
                    if (EffectSetSoundMode(ALG_TYPE, soundMode)) {
                        MaxxLogger.Debug("onCreate success!");

                        m_EffectMode.setSoundMode(soundMode);
                    }
                    else {
                        MaxxLogger.Error("EffectSetSoundMode failed!");
                    }
                }
                else {
                    MaxxLogger.Error("EffectSetEnabled failed!");
                }
            }
            else {
                MaxxLogger.Error("EffectLoadPreset failed!");
            }
        }
        else {
            MaxxLogger.Error("UpdatePreset failed!");
        }
    }

    @Override
    protected void NotifyClientMaxxServiceRestarting() {
        ClientNotifyErrorOccurred(ALG_TYPE, "fatal error: MediaServer crashed and try to restart MaxxService");

    }

    @Override
    public void onDestroy() {
        // Overwrites default.mps with the effect's current settings, which InitPresetAndEffect
        // loads on the next start. The save result is not checked.
        String userFile = (new File(getFilesDir() + "/default.mps")).getPath();
        EffectSavePreset(ALG_TYPE, userFile);
        super.onDestroy();
    }

    @Override
    protected boolean IsMaxxAudioEnabled() {
        return m_SharedPreferences.get(ALG_TYPE).GetIsEnabled();
    }

    protected String GetMPSPath() {
        // value_presets_file is the preference key passed to GetDefaultMPSPath along with the
        // default file name.
        return GetDefaultMPSPath(ALG_TYPE, GetDefaultMpsName(), "value_presets_file");
    }

    @Override
    protected String GetDefaultMpsName() {
        return "default.mps";
    }

    @Override
    protected String GetDefaultUserMpsName() {
        return "user.mps";
    }

    protected String GetMpsMd5KeyName() {
        return "value_md5_render_mps";
    }

    protected String GetMpsMd5() {
        // Gives an empty string when no MD5 has been stored yet, as on a first start.
        return m_SharedPreferences.get(ALG_TYPE).getString(GetMpsMd5KeyName(), "");
    }

    @Override
    protected void initDefaultGuiParameters() {
        // A TreeSet keeps the parameter ids sorted and drops duplicates, so adding an id twice is
        // harmless.
        TreeSet<Integer> guiParams = new TreeSet<Integer>();
        guiParams.add(MaxxDefines.ALG_MAAP_BYPASS_ALL);
        guiParams.add(MaxxDefines.ALG_MAAP_IVOLUME_ACTIVE);
        guiParams.add(MaxxDefines.ALG_MAAP_MAXX_BASS_ACTIVE);
        guiParams.add(MaxxDefines.ALG_MAAP_MAXX_BASS_EFFECT);
        guiParams.add(MaxxDefines.ALG_MAAP_MAXX_HF_ACTIVE);
        guiParams.add(MaxxDefines.ALG_MAAP_MAXX_HF_EFFECT);
        guiParams.add(MaxxDefines.ALG_MAAP_CENTER_ACTIVE);
        guiParams.add(MaxxDefines.ALG_MAAP_CENTER_GAIN_CENTER);
        guiParams.add(MaxxDefines.ALG_MAAP_CENTER_GAIN_LEFTRIGHT);
        // PEQ2 parameters for each of the 10 bands
        for (int i = 0; i < MaxxDefines.ALG_NUM_OF_PEQ2_BANDS; ++i) {
            // Each band adds five ids from calculatePeq2ParameterIndex, so N bands add up to 5*N
            // entries. For example, 10 bands give up to 50 on top of the nine fixed ids.
            guiParams.add(MaxxDefines.calculatePeq2ParameterIndex(i, MaxxDefines.ALG_EQ2_BP_ACTIVE));
            guiParams.add(MaxxDefines.calculatePeq2ParameterIndex(i, MaxxDefines.ALG_EQ2_BP_TYPE));
            guiParams.add(MaxxDefines.calculatePeq2ParameterIndex(i, MaxxDefines.ALG_EQ2_BP_Q));
            guiParams.add(MaxxDefines.calculatePeq2ParameterIndex(i, MaxxDefines.ALG_EQ2_BP_FREQ));
            guiParams.add(MaxxDefines.calculatePeq2ParameterIndex(i, MaxxDefines.ALG_EQ2_BP_GAIN));
        }
        // Registers the finished set under ALG_TYPE.
        mAlgTypeToGuiParameters.put(ALG_TYPE, guiParams);
    }

    @Override
    protected boolean isJackSenseEnabled() {
        // Gives true when the key has never been written.
        return m_SharedPreferences.get(ALG_TYPE).getBoolean("value_is_jack_sense_enabled", true);
    }

    @Override
    protected void initEffectJackSenseStatus() {
        // commit writes the preference synchronously before the effect is told, so the stored flag
        // and the effect both hold true.
        m_SharedPreferences.get(ALG_TYPE).edit().putBoolean("value_is_jack_sense_enabled", true  /*DEFAULT_JACK_SENSE_ENABLE*/).commit();
        EffectSetJackSenseEnabled(ALG_TYPE, true  /*DEFAULT_JACK_SENSE_ENABLE*/);
    }

}
