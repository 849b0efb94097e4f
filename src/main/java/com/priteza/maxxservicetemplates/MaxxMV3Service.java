/*
 * Drives one effect under a proxy key, with its settings in that key's preference store.
 * LoadMV3Effect creates and initialises the effect, logging failures only. InitPresetAndEffect
 * refreshes presetinput.mps, loads it, applies the stored enable flag and then the stored sound
 * mode, stopping at the first failure. Beyond the hooks, it adds a setter for the stored enable
 * flag and getters for two stored modes, value_sound_mode and value_input_sound_mode.
 */
package com.priteza.maxxservicetemplates;

import com.priteza.maxxservicebase.MaxxService;
import com.priteza.maxxutil.MaxxLogger;

abstract public class MaxxMV3Service extends MaxxService {
    public MaxxMV3Service() {

    }

    @Override
    protected void LoadEffects() {
        MaxxLogger.Debug("LoadEffects");

        LoadMV3Effect();
    }

    public void LoadMV3Effect() {
        MaxxLogger.Debug("LoadMV3Effect");
        // A failed create is logged and init is still attempted; exceptions are logged, not
        // rethrown.
        try {

            if (!EffectCreate("MaxxVoice3Proxy")) {
                MaxxLogger.Error("Failed create MaxxVoice3Proxy");
            }
            if (!EffectInit("MaxxVoice3Proxy",
                    0,
                    0)) {
                MaxxLogger.Error("Failed init MaxxVoice3Proxy");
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
        // Each step runs only if the previous one returned true, and the first failure is logged
        // by name.
        if (UpdatePreset("MaxxVoice3Proxy", GetMV3MPSPath(), GetMV3KeyName(), GetMV3Md5())) {
            if (EffectLoadPreset("MaxxVoice3Proxy", getFilesDir() + "/" + GetDefaultMpsName())) {
                if (EffectSetEnabled("MaxxVoice3Proxy", IsMaxxVoiceEnabled())) {
                    // GetUserSoundMode falls back to 0 when no mode is stored, and unlike the MAM
                    // templates no fallback is written back.
                    if (EffectSetSoundMode("MaxxVoice3Proxy", GetUserSoundMode())) {
                        MaxxLogger.Debug("onCreate success!");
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
        ClientNotifyErrorOccurred("MaxxVoice3Proxy", "fatal error: MediaServer crashed and try to restart MaxxService");

    }

    @Override
    protected boolean isJackSenseEnabled() {
        // Gives true when the key has never been written.
        return m_SharedPreferences.get("MaxxVoice3Proxy").getBoolean("value_is_jack_sense_enabled", true);
    }

    @Override
    protected void initEffectJackSenseStatus() {
        // commit writes synchronously before the effect is set, keeping the stored flag and the
        // effect in step.
        m_SharedPreferences.get("MaxxVoice3Proxy").edit().putBoolean("value_is_jack_sense_enabled", true /*DEFAULT_JACK_SENSE_ENABLE*/).commit();
        EffectSetJackSenseEnabled("MaxxVoice3Proxy", true  /*DEFAULT_JACK_SENSE_ENABLE*/);
    }

    @Override
    protected boolean IsMaxxAudioEnabled() {
        return IsMaxxVoiceEnabled();
    }

    protected boolean IsMaxxVoiceEnabled() {
        return m_SharedPreferences.get("MaxxVoice3Proxy").GetIsEnabled();
    }

    protected void SetMaxxVoiceEnabled(boolean bIsEnable) {
        // Writes only the stored flag. The running effect picks it up on the next
        // InitPresetAndEffect or another EffectSetEnabled call.
        m_SharedPreferences.get("MaxxVoice3Proxy").SetIsEnabled(bIsEnable);
    }

    protected String GetMV3MPSPath() {
        return GetDefaultMPSPath("MaxxVoice3Proxy", GetDefaultMpsName(), "value_capture_presets_file");
    }

    @Override
    protected String GetDefaultMpsName() {
        return "presetinput.mps";
    }

    @Override
    protected String GetDefaultUserMpsName() {
        // This template has no user preset, so callers get null.
        return null;
    }

    protected String GetMV3KeyName() {
        return "value_md5_capture_mps";
    }

    protected String GetMV3Md5() {
        return m_SharedPreferences.get("MaxxVoice3Proxy").getString("value_md5_capture_mps", "");
    }

    protected int GetUserSoundMode() {
        // Gives 0 when no mode is stored.
        return m_SharedPreferences.get("MaxxVoice3Proxy").getInt("value_sound_mode", 0);
    }

    protected int GetInputUserSoundMode() {
        // Stored under its own key, separate from value_sound_mode, and gives 0 when absent.
        return m_SharedPreferences.get("MaxxVoice3Proxy").getInt("value_input_sound_mode", 0);
    }

}
