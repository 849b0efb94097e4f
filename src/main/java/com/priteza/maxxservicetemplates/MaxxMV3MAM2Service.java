/*
 * Extends the MAM2 template with a second effect under a proxy key. LoadEffects first runs the
 * parent's loading and then creates and initialises the proxy effect. InitPresetAndEffect is
 * replaced without calling super, so only the proxy preset is refreshed and loaded, with its own
 * enable flag and sound mode. The parent's output-mode and per-algorithm steps do not run from
 * here. Enable state, jack sense and restart notices all read from or go to the proxy key.
 */
package com.priteza.maxxservicetemplates;

import com.priteza.maxxutil.MaxxLogger;

abstract public class MaxxMV3MAM2Service extends MaxxMAM2Service {
    public MaxxMV3MAM2Service() {

    }

    @Override
    protected void LoadEffects() {
        // super runs first, so the parent's effect is created and initialised before the proxy
        // effect.
        super.LoadEffects();

        MaxxLogger.Debug("LoadEffects");

        LoadMV3Effect();
    }

    public void LoadMV3Effect() {
        MaxxLogger.Debug("LoadMV3Effect");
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
    protected void NotifyClientMaxxServiceRestarting() {
        ClientNotifyErrorOccurred("MaxxVoice3Proxy", "fatal error: MediaServer crashed and try to restart MaxxService");

    }

    @Override
    public void onCreate() {
        MaxxLogger.Debug("onCreate");
        super.onCreate();
    }

    @Override
    protected void InitPresetAndEffect() {
        MaxxLogger.Debug("InitPresetAndEffect");
        // Replaces the MaxxMobile2 initialisation: the one preset of this template is the voice
        // preset, which is updated and loaded with the voice effect's enable state and sound mode.
        if (UpdatePreset("MaxxVoice3Proxy", GetMV3MPSPath(), GetMV3KeyName(), GetMV3Md5())) {
            // If the preset load fails, the enable and mode calls are skipped. Otherwise || stops
            // at the first false, so a failed enable also skips the sound mode, and both failures
            // share one log line. The stored mode falls back to 0, not SOUNDMODE_DEFAULT, and no
            // fallback is written back.
            if (!EffectLoadPreset("MaxxVoice3Proxy", getFilesDir() + "/" + GetDefaultMpsName())) {
                MaxxLogger.Error("EffectLoadPreset failed!");
            } else if (!EffectSetEnabled("MaxxVoice3Proxy", IsMaxxVoiceEnabled())
                    || !EffectSetSoundMode("MaxxVoice3Proxy", m_SharedPreferences.get("MaxxVoice3Proxy").getInt("value_sound_mode", 0))) {
                MaxxLogger.Error("EffectSetEnabled or EffectSetSoundMode failed!");
            }
        }
        else {
            MaxxLogger.Error("UpdatePreset failed!");
        }
    }

    @Override
    protected boolean isJackSenseEnabled() {
        return m_SharedPreferences.get("MaxxVoice3Proxy").getBoolean("value_is_jack_sense_enabled", true);
    }

    @Override
    protected void initEffectJackSenseStatus() {
        m_SharedPreferences.get("MaxxVoice3Proxy").edit().putBoolean("value_is_jack_sense_enabled", true /*DEFAULT_JACK_SENSE_ENABLE*/).commit();
        EffectSetJackSenseEnabled("MaxxVoice3Proxy", true  /*DEFAULT_JACK_SENSE_ENABLE*/);
    }

    @Override
    protected boolean IsMaxxAudioEnabled() {
        // Overrides the parent's per-algorithm lookup, so the enabled state comes only from the
        // proxy key's global flag.
        return IsMaxxVoiceEnabled();
    }

    protected boolean IsMaxxVoiceEnabled() {
        return m_SharedPreferences.get("MaxxVoice3Proxy").GetIsEnabled();
    }

    protected String GetMV3MPSPath() {
        // value_capture_presets_file is the key passed to GetDefaultMPSPath, separate from the
        // parent's value_presets_file.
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

}
