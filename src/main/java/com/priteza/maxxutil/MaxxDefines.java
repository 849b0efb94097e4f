/*
 * Holds the shared integer and string constants for output modes, stored preference keys, effect
 * parameter indices with their value ranges, message codes sent to the service and back to the
 * GUI, message-data keys, sound modes, and preset file names and folders. Many parameter indices
 * are built by adding fixed offsets to an earlier constant, so moving a base constant shifts every
 * index chained after it. Three static helpers work on the parametric EQ block.
 * calculatePeq2ParameterIndex turns a band and an in-band offset into a flat index,
 * getPeq2BandIndex and getPeq2BandParameter split an index back into those two parts, and
 * isPeq2Parameter uses both splits to test whether an index lies inside the block.
 */
package com.priteza.maxxutil;

/**
 * Defines for use in application.
 */

public class MaxxDefines {

	/**
	 * Outputmode defines.
	 */
	public final static int OUTPUTMODE_EARPIECE = 0;
	public final static int OUTPUTMODE_SPEAKER = 1;
	public final static int OUTPUTMODE_HEADPHONES = 2;
	public final static int OUTPUTMODE_BLUETOOTH = 3;
	public final static int OUTPUTMODE_EXTERNAL_SPEAKER = 4;
	/**
	 * The six output modes run without gaps from 0 to 5, so a mode added after SCREEN_CAST would
	 * take 6.
	 */
	public final static int OUTPUTMODE_SCREEN_CAST = 5;

	/**
	 * General preference keys.
	 */
	public static final String KEY_PREFERENCE_PRESET_FILE = "value_presets_file";
	public static final String KEY_PREFERENCE_RENDER_PRESET_FILE = "value_render_presets_file";
	public static final String KEY_PREFERENCE_CAPTURE_PRESET_FILE = "value_capture_presets_file";
	/**
	 * The render and capture preset files each have their own MD5 key, so the two checksums are
	 * stored under separate names and never overwrite each other.
	 */
	public static final String KEY_PREFERENCE_MPS_MD5_CAPTURE = "value_md5_capture_mps";
	public static final String KEY_PREFERENCE_MPS_MD5_RENDER = "value_md5_render_mps";
	public static final String KEY_PREFERENCE_CURRENT_ALG_TYPE = "value_current_alg_type";
	public static final String KEY_PREFERENCE_USED_ALG_NAMES = "value_used_alg_names";
	public static final String KEY_PREFERENCE_IS_ENABLED = "value_is_enabled";
	public static final String KEY_PREFERENCE_IS_TCPIP_ENABLED = "value_is_tcpip_enabled";
	public static final String KEY_PREFERENCE_IS_MAXXSENSE_ENABLED = "value_is_maxx_sense_enabled";
	public static final String KEY_PREFERENCE_SOUNDMODE = "value_sound_mode";
	public static final String KEY_PREFERENCE_IS_SHOW_NOTIFICATION = "value_is_show_notification";
	public static final String KEY_PREFERENCE_SENSOR_FUSION_ENABLED = "value_sensor_fusion_enabled";

	/** Mode selectors. */
	public final static int MODE_CURRENT = -1;
	/**
	 * The selectors are negative, so none of them can equal an OUTPUTMODE value from 0 to 5.
	 */
	public final static int MODE_NULL = -2;
	public final static int MODE_ALL = -3;

	/** Alg parameters. */

	public final static int IO_ALL = 0;

	public final static String ALG_NAME_MAM2 = "MAM2"; 
	public final static String ALG_NAME_NX = "NX";

	public final static String ALG_TYPE_MAXXAUDIO3 = "MaxxAudio3"; 
	public final static String ALG_TYPE_MAXXMOBILE2 = "MaxxMobile2"; 
	public final static String ALG_TYPE_MAXXVOICE3PROXY = "MaxxVoice3Proxy";

	/** ALG_PARAMETER: maxxAudio3Proxy. */
	public final static int ALG_MAAP_SYSTEM_TYPE = 0;
	/**
	 * SYSTEM_TYPE, BYPASS_ALL and BALANCE are fixed indices 0, 1 and 3, and BALANCE takes values
	 * from -100 to 100.
	 */
	public final static int ALG_MAAP_BYPASS_ALL = 1;
	public final static int ALG_MAAP_BALANCE = 3;
	public final static int ALG_MAAP_BALANCE_MAX = 100;
	public final static int ALG_MAAP_BALANCE_MIN = -100;


	public final static int BYPASS_MODE_NONE = 0;		// enable application
	public final static int BYPASS_MODE_IF_SOLO = 1;	// bypass if active in solo session
	public final static int BYPASS_MODE_ALWAYS = 2;		// always bypass
	public final static int BYPASS_MODE_IF_CONCERTO = 3;// bypass if active in concerto session


	/**
	 * Each index is chained from the one before it, so the chain resolves to BASS_EFFECT 4,
	 * BASS_ACTIVE 6, HF_EFFECT 7, HF_ACTIVE 9, 3D_EFFECT 10, 3D_ACTIVE 13, IVOLUME_GAIN 14,
	 * IVOLUME_ACTIVE 20, IPEQ_2_ACTIVE 39 and MAXX_NR_ACTIVE 305. ALG_MAAP_BAND_MIN (40) is where
	 * the EQ band block starts. The in-band offsets TYPE through ACTIVE (5 to 9) are the only
	 * offsets that isPeq2Parameter accepts. ALG_NUM_OF_PEQ2_BANDS equals MAXXEQ_NUM_OF_PEQ2_BANDS
	 * (10), but the helpers below read only the MAXXEQ constant.
	 */
	public final static int ALG_MAAP_MAXX_BASS_EFFECT = 4
	,ALG_MAAP_MAXX_BASS_EFFECT_MAX = 100
	,ALG_MAAP_MAXX_BASS_EFFECT_MIN = 0
	,ALG_MAAP_MAXX_BASS_ACTIVE = ALG_MAAP_MAXX_BASS_EFFECT + 2
	,ALG_MAAP_MAXX_HF_EFFECT = ALG_MAAP_MAXX_BASS_ACTIVE + 1
	,ALG_MAAP_MAXX_HF_EFFECT_MAX = 100
	,ALG_MAAP_MAXX_HF_EFFECT_MIN = 0
	,ALG_MAAP_MAXX_HF_ACTIVE = ALG_MAAP_MAXX_HF_EFFECT + 2
	,ALG_MAAP_MAXX_3D_EFFECT = ALG_MAAP_MAXX_HF_ACTIVE + 1
	,ALG_MAAP_MAXX_3D_EFFECT_MAX = 100
	,ALG_MAAP_MAXX_3D_EFFECT_MIN = 0
	,ALG_MAAP_MAXX_3D_ACTIVE = ALG_MAAP_MAXX_3D_EFFECT + 3
	,ALG_MAAP_IVOLUME_GAIN = ALG_MAAP_MAXX_3D_ACTIVE + 1
	,ALG_MAAP_IVOLUME_GAIN_MAX = 20
	,ALG_MAAP_IVOLUME_GAIN_MIN = 0
	,ALG_MAAP_IVOLUME_ACTIVE = ALG_MAAP_IVOLUME_GAIN + 6
	,ALG_MAAP_IPEQ_2_ACTIVE = ALG_MAAP_IVOLUME_ACTIVE + 19
	,ALG_MAAP_MAXX_NR_ACTIVE = ALG_MAAP_IPEQ_2_ACTIVE + 266
	,ALG_MAAP_BAND_MIN = 40
	,ALG_NUM_OF_PEQ2_BANDS = 10
	,ALG_EQ2_BP_TYPE_BELL = 0
	,ALG_EQ2_BP_TYPE_LOW_SHELF = 1
	,ALG_EQ2_BP_TYPE_HIGH_SHELF = 2
	,ALG_EQ2_BP_TYPE_LOW_PASS = 3
	,ALG_EQ2_BP_TYPE_HIGH_PASS = 4
	,ALG_EQ2_BP_TYPE = 5
	,ALG_EQ2_BP_FREQ = 6
	,ALG_EQ2_BP_GAIN = 7
	,ALG_EQ2_BP_Q = 8
	,ALG_EQ2_BP_ACTIVE = 9;

	//Max BassUI
	public final static int ALG_STEP_PER_BAND = 10;    	// for the HT EQ: the interval is 10

	//MaxxEQ
	//Each band has 10 parameters:
	//type,freq,gain,q/s,active
	public final static int MAXXEQ_BAND_PARAMETER_INTERVAL = 10,
	MAXXEQ_NUM_OF_PEQ2_BANDS = 10;

	/**
	 * The method does no range check, so callers must keep nBand within 0 to 9 and nParamType
	 * within 5 to 9. An offset of 10 or more spills into the next band: (0, 15) gives 55, the same
	 * index as (1, 5).
	 */
	public static int calculatePeq2ParameterIndex (int nBand, int nParamType) {
		// Each band takes 10 consecutive indices starting at 40, so band 2 with ALG_EQ2_BP_GAIN
		// (7) gives 2*10 + 40 + 7 = 67.
		return nBand* MAXXEQ_BAND_PARAMETER_INTERVAL + ALG_MAAP_BAND_MIN + nParamType; 
	}

	/**
	 * Decodes the index into band and offset and accepts it only when both fall in range, so the
	 * accepted indices are 45 to 49, 55 to 59, and so on up to 135 to 139. For example, 47 is
	 * accepted, 42 is rejected (offset 2) and 145 is rejected (band 10).
	 */
	public static boolean isPeq2Parameter(int nParameter) {

		// calculate peq2 type by band index	
		int nMaaPBandIndex = getPeq2BandIndex(nParameter);

		// get band parameter
		int nMaaPBandType = getPeq2BandParameter(nParameter);


		// The offset must come first among TYPE to ACTIVE (5 to 9), and the band must then lie
		// within 0 to 9.
		if(nMaaPBandType <= MaxxDefines.ALG_EQ2_BP_ACTIVE && nMaaPBandType >= MaxxDefines.ALG_EQ2_BP_TYPE){
			// check that band index is within valid band indices
			if(nMaaPBandIndex <= MAXXEQ_NUM_OF_PEQ2_BANDS -1 && nMaaPBandIndex >=0){
				return true;
			}	
		}
		return false;
	}

	public static int getPeq2BandParameter(int nParameter) {
		// Taking the remainder of the raw index works only because the base 40 is a multiple of
		// 10; for example, 67 % 10 gives 7, the same as (67 - 40) % 10. A negative index gives a
		// negative remainder in Java and so never passes the 5 to 9 check.
		return nParameter % MaxxDefines.MAXXEQ_BAND_PARAMETER_INTERVAL;
	}

	public static int getPeq2BandIndex(int nParameter) { 
		// Flooring a float quotient sends indices just below the base to band -1. Integer division
		// would truncate (39 - 40) / 10 to 0, and 39 % 10 is 9, so isPeq2Parameter would then
		// accept 39 as band 0.
		int nMaaPBandIndex =  (int) Math.floor((float)(nParameter- MaxxDefines.ALG_MAAP_BAND_MIN)/(float)MaxxDefines.MAXXEQ_BAND_PARAMETER_INTERVAL);

		return nMaaPBandIndex;
	}


	/**
	 * These are offsets from IPEQ_2_ACTIVE (39): SURROUND_UPMIX_ACTIVE 177, CENTER_ACTIVE 150,
	 * CENTER_GAIN_CENTER 151, CENTER_GAIN_LEFTRIGHT 152, SURROUND_UPMIX_EFFECT 179, EXCITER_ACTIVE
	 * 301 and EXCITER_WET_GAIN 303, whose value runs from -60 to 12.
	 */
	public final static int ALG_MAAP_SURROUND_UPMIX_ACTIVE = ALG_MAAP_IPEQ_2_ACTIVE + 138,
	ALG_MAAP_CENTER_ACTIVE = MaxxDefines.ALG_MAAP_IPEQ_2_ACTIVE + 111,
	ALG_MAAP_CENTER_GAIN_CENTER = ALG_MAAP_CENTER_ACTIVE + 1,
	ALG_MAAP_CENTER_GAIN_CENTER_MAX = 100,
	ALG_MAAP_CENTER_GAIN_CENTER_MIN = 0,
	ALG_MAAP_CENTER_GAIN_LEFTRIGHT = ALG_MAAP_CENTER_ACTIVE + 2,
	ALG_MAAP_SURROUND_UPMIX_EFFECT = ALG_MAAP_SURROUND_UPMIX_ACTIVE +2,
	ALG_MAAP_SURROUND_UPMIX_EFFECT_MAX = 100,
	ALG_MAAP_SURROUND_UPMIX_EFFECT_MIN = 0,
	ALG_MAAP_EXCITER_ACTIVE = MaxxDefines.ALG_MAAP_SURROUND_UPMIX_EFFECT + 122,
	ALG_MAAP_EXCITER_WET_GAIN = MaxxDefines.ALG_MAAP_EXCITER_ACTIVE+2,
	ALG_MAAP_EXCITER_WET_GAIN_MAX = 12,
	ALG_MAAP_EXCITER_WET_GAIN_MIN = -60;

	/**
	 * This group starts from the literal 2041 rather than from the earlier chain. It resolves to
	 * ACTIVE 2040, CALIB 2044, ROOM_YAW_OFFSET 2045 (from -180 to 180), GAIN 2046,
	 * ALL_REFLECTIONS_GAIN 2047 and DOWNMIX_BYPASS 2049. MUTE_SOURCE_0 through MUTE_SOURCE_7 fill
	 * 2400 to 2407.
	 */
	public final static int ALG_MAAP_AMBISONICSV2_PRESET = 2041,
	ALG_MAAP_AMBISONICSV2_ACTIVE = ALG_MAAP_AMBISONICSV2_PRESET - 1,
	ALG_MAAP_AMBISONICSV2_CALIB = ALG_MAAP_AMBISONICSV2_ACTIVE + 4,
	ALG_MAAP_AMBISONICSV2_GAIN = ALG_MAAP_AMBISONICSV2_ACTIVE + 6,
	ALG_MAAP_AMBISONICSV2_ROOM_YAW_OFFSET = ALG_MAAP_AMBISONICSV2_GAIN-1,
	ALG_MAAP_AMBISONICSV2_ROOM_YAW_OFFSET_MAX = 180,
	ALG_MAAP_AMBISONICSV2_ROOM_YAW_OFFSET_MIN = -180,
	ALG_MAAP_AMBISONICSV2_ALL_REFLECTIONS_GAIN = ALG_MAAP_AMBISONICSV2_GAIN+1,
	ALG_MAAP_AMBISONICSV2_DOWNMIX_BYPASS = ALG_MAAP_AMBISONICSV2_ALL_REFLECTIONS_GAIN+2,

	ALG_MAAP_AMBISONICSV2_MUTE_SOURCE_0 = ALG_MAAP_AMBISONICSV2_DOWNMIX_BYPASS + 351,
	ALG_MAAP_AMBISONICSV2_MUTE_SOURCE_1 = ALG_MAAP_AMBISONICSV2_MUTE_SOURCE_0 + 1,
	ALG_MAAP_AMBISONICSV2_MUTE_SOURCE_2 = ALG_MAAP_AMBISONICSV2_MUTE_SOURCE_0 + 2,
	ALG_MAAP_AMBISONICSV2_MUTE_SOURCE_3 = ALG_MAAP_AMBISONICSV2_MUTE_SOURCE_0 +3,
	ALG_MAAP_AMBISONICSV2_MUTE_SOURCE_4 = ALG_MAAP_AMBISONICSV2_MUTE_SOURCE_0 + 4,
	ALG_MAAP_AMBISONICSV2_MUTE_SOURCE_5 = ALG_MAAP_AMBISONICSV2_MUTE_SOURCE_0 + 5,
	ALG_MAAP_AMBISONICSV2_MUTE_SOURCE_6 = ALG_MAAP_AMBISONICSV2_MUTE_SOURCE_0 + 6,
	ALG_MAAP_AMBISONICSV2_MUTE_SOURCE_7 = ALG_MAAP_AMBISONICSV2_MUTE_SOURCE_0 +7;



	/**
	 * Message constants.
	 */
	public final static int MSG_TO_SERVICE_REGISTER_MESSENGER = 0;
	public final static int MSG_TO_SERVICE_UNREGISTER_MESSENGER  	= 1;		

	public final static int MSG_TO_SERVICE_REGISTER_CLIENT_DATA_SET = 2;

	public final static int MSG_TO_SERVICE_PRESET_REQUEST_UPDATE_CLIENT = 3;
	public final static int MSG_TO_SERVICE_SET_ENABLED = 4;
	public final static int MSG_TO_SERVICE_SET_OUTPUTMODE = 5;
	public final static int MSG_TO_SERVICE_SET_CUSTOM_OUTPUTMODE = 6;
	public final static int MSG_TO_SERVICE_GET_CUSTOM_OUTPUTMODE = 7;
	public final static int MSG_TO_SERVICE_SET_SOUNDMODE = 8;

	public final static int MSG_TO_SERVICE_PRESET_GET_ACTIVE = 9;
	public final static int MSG_TO_SERVICE_PRESET_SET_PARAMETER = 10;
	public final static int MSG_TO_SERVICE_PRESET_GET_PARAMETER_ARRAY = 11;
	public final static int MSG_TO_SERVICE_PRESET_SET_PARAMETER_ARRAY = 12;
	public final static int MSG_TO_SERVICE_PRESET_RESET_PARAMETER = 14;
	public final static int MSG_TO_SERVICE_PRESET_RESET_PARAMETER_ARRAY = 15;

	/**
	 * Service codes 0 through 45 are each assigned exactly once but are listed out of order (13
	 * sits after 15, and 34 and 35 come before 18), so a new code must be checked against the
	 * whole list.
	 */
	public final static int MSG_TO_SERVICE_RESET_ALL_PARAMETERS = 13; 

	public final static int MSG_TO_SERVICE_SET_MPS = 16;
	public final static int MSG_TO_SERVICE_GET_MPS = 17;

	public final static int MSG_TO_SERVICE_SET_TAG = 34;
	public final static int MSG_TO_SERVICE_SET_TAG_EX = 35;

	public final static int MSG_TO_SERVICE_SAVE_PRESET = 18;
	public final static int MSG_TO_SERVICE_SAVE_USER_PRESET = 19;

	public final static int MSG_TO_SERVICE_SET_MAXXSENSE_ENABLED = 20;
	public final static int MSG_TO_SERVICE_GET_MAXXSENSE_ENABLED = 21;

	public final static int MSG_TO_SERVICE_SET_NOTIFICATION_BAR_ENABLED = 22;
	public final static int MSG_TO_SERVICE_GET_NOTIFICATION_BAR_ENABLED = 23;

	public final static int MSG_TO_SERVICE_SET_MAXXSENSE_DEFAULT_SOUNDMODE = 24;
	public final static int MSG_TO_SERVICE_GET_MAXXSENSE_DEFAULT_SOUNDMODE = 25;

	public final static int MSG_TO_SERVICE_SET_MAXXSENSE_APP = 26;

	public final static int MSG_TO_SERVICE_GET_MAXXSENSE_APPS = 27;

	public final static int MSG_TO_SERVICE_GET_MAXXSENSE_CURRENT_APP = 28;

	public final static int MSG_TO_SERVICE_EXPORT_MAXXSENSE_DATABASE = 29;
	public final static int MSG_TO_SERVICE_IMPORT_MAXXSENSE_DATABASE = 30;

	public final static int MSG_TO_SERVICE_RESET_FACTORY_SETTINGS = 31;

	public final static int MSG_TO_SERVICE_PRESET_RESET_GUI_PARAMETERS = 33;

	public final static int MSG_TO_SERVICE_SMOOTHING = 32;

	public final static int MSG_TO_SERVICE_GET_TAG = 36;
	public final static int MSG_TO_SERVICE_GET_SUPPORTED_TAG = 37;

	public final static int MSG_TO_SERVICE_GET_SUPPORTED_OUTPUT_MODE_NAMES = 38;

	public final static int MSG_TO_SERVICE_CREATE_EFFECT = 39;
	public final static int MSG_TO_SERVICE_RELEASE_EFFECT = 40;

	public final static int MSG_TO_SERVICE_GET_EFFECT_CREATED_STATUS = 41;
	public final static int MSG_TO_SERVICE_GET_ENABLED_STATUS = 42;

	public final static int MSG_TO_SERVICE_SET_HEAD_TRACKER_SOURCE = 43;

	public final static int MSG_TO_SERVICE_CALIBRATE_NX = 44;

	public final static int MSG_TO_SERVICE_ENABLE_SENSOR_FUSION = 45;

	/**
	 * Each code in the 1000 range comes in a pair where GET is the matching SET plus one: TCP/IP
	 * 1000/1001, recording 1002/1003, jack sense 1004/1005 and orientation 1006/1007.
	 */
	public final static int MSG_TO_SERVICE_GET_JACK_SENSE_ENABLED = 1005;
	public final static int MSG_TO_SERVICE_SET_JACK_SENSE_ENABLED = 1004;

	public final static int MSG_TO_SERVICE_GET_RECORDING_ENABLED = 1003;
	public final static int MSG_TO_SERVICE_SET_RECORDING_ENABLED = 1002;

	public final static int MSG_TO_SERVICE_GET_TCPIP_ENABLED = 1001;
	public final static int MSG_TO_SERVICE_SET_TCPIP_ENABLED = 1000;

	public final static int MSG_TO_SERVICE_GET_ORIENTATION_ENABLED = 1007;
	public final static int MSG_TO_SERVICE_SET_ORIENTATION_ENABLED = 1006;


	/**
	 * GUI codes form a numbering of their own that overlaps the service codes; for example,
	 * MSG_TO_GUI_ACK_OK and MSG_TO_SERVICE_REGISTER_MESSENGER both equal 0. A receiver must
	 * therefore know which way a message travels before it can read the code.
	 */
	public final static int MSG_TO_GUI_ACK_OK = 0;
	public final static int MSG_TO_GUI_UPDATE_DATA_SET = 1;
	public final static int MSG_TO_GUI_UPDATE_ENABLED = 2;
	public final static int MSG_TO_GUI_UPDATE_MAXXSENSE_ENABLED = 3;
	public final static int MSG_TO_GUI_UPDATE_NOTIFICATION_BAR_ENABLED = 4;
	public final static int MSG_TO_GUI_UPDATE_TCPIP_ENABLED = 5;
	public final static int MSG_TO_GUI_UPDATE_RECORDING_ENABLED = 6;
	public final static int MSG_TO_GUI_UPDATE_MAXXSENSE_DEFAULT_SOUNDMODE = 7;
	public final static int MSG_TO_GUI_UPDATE_MAXXSENSE_CURRENT_APP = 8;
	public final static int MSG_TO_GUI_UPDATE_MAXXSENSE_REGISTERED_APPS = 9;

	public final static int MSG_TO_GUI_OCCUR_ERROR = 10;

	public final static int MSG_TO_GUI_UPDATE_EFFECT_CREATED = 20;
	public final static int MSG_TO_GUI_UPDATE_EFFECT_RELEASED = 21;

	public final static int MSG_TO_GUI_UPDATE_NX_DATA = 22;

	public final static int MSG_TO_GUI_UPDATE_CUSTOM_OUTPUT_MODE = 23;
	public final static int MSG_TO_GUI_PRESET_GET_PARAMETER_ARRAY_RESPONSE = 24;

	/**
	 * From here the GUI codes are listed in falling order, 19 down to 12.
	 */
	public final static int MSG_TO_GUI_UPDATE_SUPPORTED_OUTPUT_MODE_NAMES = 19;
	public final static int MSG_TO_GUI_UPDATE_SUPPORTED_TAG = 18;

	public final static int MSG_TO_GUI_UPDATE_TAG = 17;
	public final static int MSG_TO_GUI_UPDATE_SUPPORTED_SUBPRESET = 16;

	public final static int MSG_TO_GUI_UPDATE_OUTPUTMDE_NAME = 15;
	public final static int MSG_TO_GUI_UPDATE_ORIENTATION_ENABLED = 14;	
	public final static int MSG_TO_GUI_UPDATE_JACK_SENSE_ENABLED = 13;	
	public final static int MSG_TO_GUI_BLUETOOTH_DEVICE_CHANGED = 12;



	/**
	 * Application internal ErrorMessage data.
	 */	
	public final static String MSG_DATA_STRING_ERROR_STRING = "error_string";
	public final static String MSG_DATA_STRING_FATAL_ERROR_PREFIX = "fatal error:";

	/**
	 * ChangeEvent data.
	 */	
	public final static String MSG_DATA_STRING_MPS = "mps";

	/**
	 * Some internal Messenger data.
	 */	
	public final static boolean MSG_SYNC = true;
	/**
	 * These are plain booleans, so passing MSG_SYNC or MSG_ASYNC is the same as passing true or
	 * false.
	 */
	public final static boolean MSG_ASYNC = false;



	/**
	 * Message data defines.
	 */
	public final static String MSG_DATA_STRING_MAXXSENSE_APP = "maxxsense_app";
	public final static String MSG_DATA_STRING_MAXXSENSE_APPS = "maxxsense_apps";
	public final static String MSG_DATA_STRING_CLEAR_BASE_PRESET = "clear_base_preset";
	public final static String MSG_DATA_STRING_IS_SUBTYPE_COMBINED = "is_subtype_combined";
	public final static String MSG_DATA_STRING_BASE_OUTPUTMODE = "base_output_mode";
	public final static String MSG_DATA_STRING_CUSTOM_OUTPUTMODE = "custom_output_mode";
	public final static String MSG_DATA_STRING_CUSTOM_OUTPUTMODE_STRING = "custom_output_mode_string";
	public final static String MSG_DATA_STRING_ENABLED = "enabled";
	public final static String MSG_DATA_STRING_SOUNDMODE = "sound_mode";
	public final static String MSG_DATA_STRING_OUTPUTMODE = "output_mode";
	public final static String MSG_DATA_STRING_OUTPUTMODE_NAME = "output_mode_name";
	public final static String MSG_DATA_STRING_OUTPUTMODE_NAMES = "output_mode_names";
	public final static String MSG_DATA_STRING_OUTPUTMODE_VALUES = "output_mode_values";
	public final static String MSG_DATA_STRING_OUTPUTMODE_COUNT = "output_mode_count";
	public final static String MSG_DATA_STRING_ALG_TYPE = "alg_type";
	public final static String MSG_DATA_STRING_ALG_NAME = "alg_name";
	public final static String MSG_DATA_STRING_PARAMETER = "param";
	public final static String MSG_DATA_STRING_VALUE = "value";
	public final static String MSG_DATA_STRING_TAG = "tag";
	public final static String MSG_DATA_STRING_TAG_DISABLE = "tag_disable";
	public final static String MSG_DATA_STRING_JNI_SUCCESS = "is_jni_success";
	public final static String MSG_DATA_STRING_MUST_FIND_ALL_PARAMS = "must_find_all_params";
	/**
	 * The array keys are distinct from the single param and value keys, so single-value entries
	 * and array entries never share a key.
	 */
	public final static String MSG_DATA_STRING_PARAMETER_ARRAY = "param_array";
	public final static String MSG_DATA_STRING_VALUE_ARRAY = "value_array";
	public final static String MSG_DATA_STRING_PARAMETER_COUNT = "param_count";
	public final static String MSG_DATA_STRING_SUPPORTED_SUBPRESET = "supported_subpreset";
	/**
	 * This text is the common start of the MASK and NAMES keys below, so a key built by appending
	 * to it can clash with them; for example, "nx_subpreset_" + "mask" equals
	 * MSG_DATA_STRING_NX_SUBTYPE_MASK.
	 */
	public final static String MSG_DATA_STRING_NX_SUBTYPE_ = "nx_subpreset_";
	public final static String MSG_DATA_STRING_NX_SUBTYPE_MASK = "nx_subpreset_mask";
	public final static String MSG_DATA_STRING_NX_SUBTYPE_NAMES = "nx_subpreset_names";
	public final static String MSG_DATA_STRING_SENSOR_FUSION_ENABLED = "sensor_fusion_enabled";
	public final static String MSG_DATA_STRING_HEAD_TRACKER_SOURCE = "head_tracker_source";
	public final static String MSG_DATA_STRING_SMOOTHING_MODE_STATE = "smoothing_mode_state";


	public final static int NO_TAG = 0; // no preset found
	public final static int MAX_TAG_NUMBER = 32; // max is 1<<32

	public static final int SMOOTHING_MODE_STATE_END = 0;
	public static final int SMOOTHING_MODE_STATE_BEGIN = 1;

	public static final int SMOOTHING_MODE_TYPE_AUTO = 0;
	public static final int SMOOTHING_MODE_TYPE_BYPASS = 1;
	public static final int SMOOTHING_MODE_TYPE_OFFLOAD = 2;
	public static final int SMOOTHING_MODE_TYPE_DOUBLE_BUFFERING = 3;

	public static final int SMOOTHING_SLEEP_MS = 60;

	public static final int SOUNDMODE_RINGTONE = 0;
	public static final int SOUNDMODE_SPEECH = 1;
	public static final int SOUNDMODE_MUSIC = 2;
	public static final int SOUNDMODE_MOVIE = 3;
	public static final int SOUNDMODE_GAMING = 4;
	public static final int SOUNDMODE_RECORDING = 5;
	/**
	 * CUSTOM shares the value 5 with RECORDING, so the two can't be told apart by value, and a
	 * Java switch can't list both as cases because duplicate labels don't compile.
	 */
	public static final int SOUNDMODE_CUSTOM = 5;
	public static final int SOUNDMODE_OFF = 6;
	/**
	 * DEFAULT is the same value as MUSIC (2), and OFF at 6 is the highest sound mode.
	 */
	public static final int SOUNDMODE_DEFAULT = 2;

	public static final String MPS_ASSETS_LOCATION = "assets/";
	public static final String MPS_SYSTEM_ETC_LOCATION = "/system/etc/";
	/**
	 * The folder strings end with a slash, so a file name can be appended directly: "/vendor/etc/"
	 * + MPS_RENDER_NAME gives "/vendor/etc/presetoutput.mps". ASSETS is the only relative folder
	 * of the three.
	 */
	public static final String MPS_VENDOR_ETC_LOCATION = "/vendor/etc/";

	public static final String MPS_RENDER_NAME = "presetoutput.mps";
	public static final String MPS_CAPTURE_NAME = "presetinput.mps";
	public static final String MPS_DEFAULT_NAME = "default.mps";
	public static final String USER_MPS_DEFAULT_NAME = "user.mps";

	public static final int SESSION_ALL = 0;

	public static final int FORCE_BYPASS_USECASE_GENERAL = 0;
	public static final int FORCE_BYPASS_USECASE_BLACKLIST = 1;

	/**
	 * Active flags are carried as the doubles 1.0 and 0.0 rather than as booleans.
	 */
	public static final double ALG_PARAMETER_IS_ACTIVE = 1.0;
	public static final double ALG_PARAMETER_IS_INACTIVE = 0.0;

	//NX
	public final static String KEY_PREFERENCE_IS_ORIENTATION_ENABLED ="value_is_orientation_enabled";

	public final static String KEY_PREFERENCE_IS_INPUT_ENABLED ="value_is_input_enabled";
	public final static String KEY_PREFERENCE_IS_BANDWIDTH_EXTENSION_ENABLE ="value_is_bandwidth_extension_enabled";
	public final static String KEY_PREFERENCE_INPUT_SOUNDMODE = "value_input_sound_mode";
	public final static String KEY_PREFERENCE_IS_MAXXNR_ENABLE = "value_is_maxxnr_enabled";
	public final static String KEY_PREFERENCE_CUSTOM_OUTPUT_MODE = "value_custom_output_mode";
	public final static String KEY_PREFERENCE_FORCED_OUTPUT_MODE = "value_forced_output_mode";

	/**
	 * This preference key's text differs from the message-data key "head_tracker_source", so the
	 * two can't stand in for each other.
	 */
	public final static String KEY_PREFERENCE_TRACKER_SOURCE="value_tracker_source";

	/**
	 * Every preference key text begins with "value_" and each is distinct; reusing an existing
	 * text for a new key would make two settings read the same stored value.
	 */
	public final static String KEY_PREFERENCE_IS_JACK_SENSE_ENABLED = "value_is_jack_sense_enabled";

}
