/*
 * Works out which audio output the music stream is playing to and reports it as an output mode
 * plus a display name. The constructor looks up a hidden platform method by reflection, lets the
 * configuration override two static tables (device flag to output mode, output mode to priority),
 * registers for live-audio route events and runs a first detection. Each detection asks the
 * platform for the device mask of the music stream, maps it to a mode, picks a name, and hands the
 * result to the listener when jack sense is on. Route selection, and changes to the selected
 * route, re-run detection until uninitialize removes the callback.
 */
package com.priteza.maxxservicebase;

import android.content.Context;
import android.content.res.Resources;
import android.media.MediaRouter;
import android.media.MediaRouter.RouteGroup;
import android.media.MediaRouter.RouteInfo;

import com.priteza.maxxutil.MaxxConf;
import com.priteza.maxxutil.MaxxDefines;
import com.priteza.maxxutil.MaxxLogger;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;

/*
 * Manage the audio output device detection.
 */
public class MaxxOutputDetection {
	private static final String OUTPUT_RESOURCE_ID_BT = "bluetooth_a2dp_audio_route_name";

    private static final String ANDROID_AUDIO_SYSTEM_PACKAGE_NAME = "android.media.AudioSystem";
	private static final int AUDIO_STREAM_MUSIC = 3;
	private static final int AUDIO_DEVICE_BIT_DEFAULT = 0x40000000;
	/**
	 * Single-bit device flags; the platform may report several OR-ed into one mask, which
	 * getWavesOutputMode resolves by priority.
	 */
	private static final int AUDIO_DEVICE_OUT_EARPIECE = 0x1;
	private static final int AUDIO_DEVICE_OUT_SPEAKER = 0x2;
	private static final int AUDIO_DEVICE_OUT_WIRED_HEADSET = 0x4;
	private static final int AUDIO_DEVICE_OUT_WIRED_HEADPHONE = 0x8;
	private static final int AUDIO_DEVICE_OUT_BLUETOOTH_SCO = 0x10;
	private static final int AUDIO_DEVICE_OUT_BLUETOOTH_SCO_HEADSET = 0x20;
	private static final int AUDIO_DEVICE_OUT_BLUETOOTH_SCO_CARKIT = 0x40;
	private static final int AUDIO_DEVICE_OUT_BLUETOOTH_A2DP = 0x80;
	private static final int AUDIO_DEVICE_OUT_BLUETOOTH_A2DP_HEADPHONES = 0x100;
	private static final int AUDIO_DEVICE_OUT_BLUETOOTH_A2DP_SPEAKER = 0x200;
	private static final int AUDIO_DEVICE_OUT_AUX_DIGITAL = 0x400;	
	private static final int AUDIO_DEVICE_OUT_ANLG_DOCK_HEADSET = 0x800;
	private static final int AUDIO_DEVICE_OUT_DGTL_DOCK_HEADSET = 0x1000;
	private static final int AUDIO_DEVICE_OUT_USB_ACCESSORY = 0x2000;
	private static final int AUDIO_DEVICE_OUT_USB_DEVICE = 0x4000;
	private static final int AUDIO_DEVICE_OUT_REMOTE_SUBMIX = 0x8000;	
	private static final int AUDIO_DEVICE_OUT_DEFAULT = AUDIO_DEVICE_BIT_DEFAULT;
	private static final String OUTPUT_AUX_NAME = "AUX";
	private static final String OUTPUT_DOCK_HEADSET_NAME = "Dock Headset";
	private static final String OUTPUT_USB_AUDIO_NAME = "USB Audio";  
	private static final String OUTPUT_CHROMECAST_AUDIO_NAME = "Chromecast";	
	private static final String OUTPUT_DEFAULT_NAME = "Default";	
	private static final String OUTPUT_EARPIECE_NAME = "Earpiece";
	private static final String OUTPUT_SPEAKER_NAME = "Speaker";
	private static final String OUTPUT_HEADPHONE_NAME = "Headphone";
	private static final String OUTPUT_BLUETOOTH_NAME = "Bluetooth";
	
	/**
	 * Section names passed to MaxxConf.getProperties by the two update...FromMaxxConf methods.
	 */
	private static final String KEY_INI_SECTION_OUTPUT_MODE = "OutputOM";
	private static final String KEY_INI_SECTION_OUTPUT_MODE_PRIORITY = "OutputModePriority";

	/**
	 * A higher number wins when a mask holds several outputs; the minimum sits below every real
	 * priority, so the first matching flag always replaces it.
	 */
	private static final int DEVICE_PRIORITY_MIN = -1;
	private static final int DEVICE_PRIORITY_SCREEN_CAST = 1;
	private static final int DEVICE_PRIORITY_SPEAKER = 2;
	private static final int DEVICE_PRIORITY_BLUETOOTH = 3;
	private static final int DEVICE_PRIORITY_EXTERNAL_SPEAKER = 4;
	private static final int DEVICE_PRIORITY_HEADPHONES = 5;	
	private static final int DEVICE_PRIORITY_EARPIECE = 6;
	
	private Context m_Context = null;
	/**
	 * Gates only the listener notification; detection itself still runs and still updates the
	 * stored mask.
	 */
	private boolean m_isJackSenseEnabled = true;
	/**
	 * Null when the reflection lookup failed, in which case every detection sees -2.
	 */
	private Method m_GetDeviceForStreamMethod = null;
	private Object m_objectReflectAudioSystem;
	
	/**
	 * Last mask read from the platform; -2 is also what getDeviceForStreamType returns when the
	 * query cannot be made or fails.
	 */
	private int m_nDeviceFromAudioSystem = -2;
	
	protected MaxxConf m_MaxxConf = null;
	
	/**
	 * Stays null when there is no configuration object or no such section, and then the built-in
	 * table values are kept.
	 */
	protected Properties m_PropertiedOutputOmFromIni;
	protected Properties m_PropertiedOutputModePriorityFromIni;
	
	private MediaRouter m_MediaRouter;
	
	private OutputModeListener mMaxxOutputDetectionListener = null;


	// Waves output modes are the indices of m_strWavesOutputModeArray
	private static HashMap<Integer, Integer> m_mapAfOutputDevice2OutputMode = new HashMap<Integer, Integer>(){
		{
			// Static and shared by every instance: each constructor writes its configuration
			// overrides here, so the last instance built decides the mapping for all.
			put(AUDIO_DEVICE_OUT_EARPIECE, MaxxDefines.OUTPUTMODE_EARPIECE);
			put(AUDIO_DEVICE_OUT_SPEAKER, MaxxDefines.OUTPUTMODE_SPEAKER);
			put(AUDIO_DEVICE_OUT_WIRED_HEADSET, MaxxDefines.OUTPUTMODE_HEADPHONES);
			put(AUDIO_DEVICE_OUT_WIRED_HEADPHONE, MaxxDefines.OUTPUTMODE_HEADPHONES);
			put(AUDIO_DEVICE_OUT_BLUETOOTH_SCO, MaxxDefines.OUTPUTMODE_HEADPHONES);
			put(AUDIO_DEVICE_OUT_BLUETOOTH_SCO_HEADSET, MaxxDefines.OUTPUTMODE_HEADPHONES);
			put(AUDIO_DEVICE_OUT_BLUETOOTH_SCO_CARKIT, MaxxDefines.OUTPUTMODE_HEADPHONES);
			put(AUDIO_DEVICE_OUT_BLUETOOTH_A2DP, MaxxDefines.OUTPUTMODE_BLUETOOTH);	
			put(AUDIO_DEVICE_OUT_BLUETOOTH_A2DP_HEADPHONES, MaxxDefines.OUTPUTMODE_BLUETOOTH);	
			put(AUDIO_DEVICE_OUT_BLUETOOTH_A2DP_SPEAKER, MaxxDefines.OUTPUTMODE_BLUETOOTH);				
			put(AUDIO_DEVICE_OUT_AUX_DIGITAL, MaxxDefines.OUTPUTMODE_EXTERNAL_SPEAKER);				
			put(AUDIO_DEVICE_OUT_ANLG_DOCK_HEADSET, MaxxDefines.OUTPUTMODE_BLUETOOTH);
			put(AUDIO_DEVICE_OUT_DGTL_DOCK_HEADSET, MaxxDefines.OUTPUTMODE_BLUETOOTH);
			put(AUDIO_DEVICE_OUT_USB_ACCESSORY, MaxxDefines.OUTPUTMODE_EXTERNAL_SPEAKER);
			put(AUDIO_DEVICE_OUT_USB_DEVICE, MaxxDefines.OUTPUTMODE_EXTERNAL_SPEAKER);
			put(AUDIO_DEVICE_OUT_REMOTE_SUBMIX, MaxxDefines.OUTPUTMODE_SCREEN_CAST);
			put(AUDIO_DEVICE_OUT_DEFAULT, MaxxDefines.OUTPUTMODE_BLUETOOTH);							
		}
	};
	
	/**
	 * Static like the device table and overwritten the same way; looked up for each matching flag
	 * in getWavesOutputMode.
	 */
	private static HashMap<Integer, Integer> m_mapOutputMode2Priority = new HashMap<Integer, Integer>(){
		{
			put(MaxxDefines.OUTPUTMODE_EARPIECE, DEVICE_PRIORITY_EARPIECE);
			put(MaxxDefines.OUTPUTMODE_SPEAKER, DEVICE_PRIORITY_SPEAKER);
			put(MaxxDefines.OUTPUTMODE_HEADPHONES, DEVICE_PRIORITY_HEADPHONES);
			put(MaxxDefines.OUTPUTMODE_BLUETOOTH, DEVICE_PRIORITY_BLUETOOTH);
			put(MaxxDefines.OUTPUTMODE_EXTERNAL_SPEAKER, DEVICE_PRIORITY_EXTERNAL_SPEAKER);
			put(MaxxDefines.OUTPUTMODE_SCREEN_CAST, DEVICE_PRIORITY_SCREEN_CAST);
		}
	};
	
	/**
	 * Configuration keys for the device table; updateOutputModeMappingFromMaxxConf pairs entry i
	 * with a fixed device flag, so reordering this array rebinds keys to other devices.
	 */
	private static final String[] m_strOutputOmArray = {
		"AUDIO_DEVICE_OUT_EARPIECE",
		"AUDIO_DEVICE_OUT_SPEAKER",
		"AUDIO_DEVICE_OUT_WIRED_HEADSET",
		"AUDIO_DEVICE_OUT_WIRED_HEADPHONE",
		"AUDIO_DEVICE_OUT_BLUETOOTH_SCO",
		"AUDIO_DEVICE_OUT_BLUETOOTH_SCO_HEADSET",
		"AUDIO_DEVICE_OUT_BLUETOOTH_SCO_CARKIT",
		"AUDIO_DEVICE_OUT_BLUETOOTH_A2DP",
		"AUDIO_DEVICE_OUT_BLUETOOTH_A2DP_HEADPHONES",
		"AUDIO_DEVICE_OUT_BLUETOOTH_A2DP_SPEAKER",
		"AUDIO_DEVICE_OUT_AUX_DIGITAL",
		"AUDIO_DEVICE_OUT_ANLG_DOCK_HEADSET",
		"AUDIO_DEVICE_OUT_DGTL_DOCK_HEADSET",
		"AUDIO_DEVICE_OUT_USB_ACCESSORY",
		"AUDIO_DEVICE_OUT_USB_DEVICE",
		"AUDIO_DEVICE_OUT_REMOTE_SUBMIX",
		"AUDIO_DEVICE_OUT_DEFAULT",
		};
	
	/**
	 * Configuration keys for priorities; the position of each name is used as the output-mode key,
	 * so the order must follow the mode values.
	 */
	private static final String[] m_strWavesOutputModeArray = {
		"OUTPUTMODE_EARPIECE",
		"OUTPUTMODE_SPEAKER",
		"OUTPUTMODE_HEADPHONES",
		"OUTPUTMODE_BLUETOOTH",
		"OUTPUTMODE_EXTERNAL_SPEAKER",
		"OUTPUTMODE_SCREEN_CAST"
		};
	
	/**
	 * Lookups use the raw device value.
	 */
	private static final HashMap<Integer, String> m_mapAfOutputDevice2DeviceName = new HashMap<Integer, String>() {		
		{
			// Only an exact single flag, or the default bit alone, has a name; a mask combining
			// outputs yields null for both name and description.
			put(AUDIO_DEVICE_OUT_EARPIECE, OUTPUT_EARPIECE_NAME);
			put(AUDIO_DEVICE_OUT_SPEAKER, OUTPUT_SPEAKER_NAME);
			put(AUDIO_DEVICE_OUT_WIRED_HEADSET, OUTPUT_HEADPHONE_NAME);
			put(AUDIO_DEVICE_OUT_WIRED_HEADPHONE, OUTPUT_HEADPHONE_NAME);
			put(AUDIO_DEVICE_OUT_BLUETOOTH_SCO, OUTPUT_BLUETOOTH_NAME);
			put(AUDIO_DEVICE_OUT_BLUETOOTH_SCO_HEADSET, OUTPUT_BLUETOOTH_NAME);
			put(AUDIO_DEVICE_OUT_BLUETOOTH_SCO_CARKIT, OUTPUT_BLUETOOTH_NAME);
			put(AUDIO_DEVICE_OUT_BLUETOOTH_A2DP, OUTPUT_BLUETOOTH_NAME);
			put(AUDIO_DEVICE_OUT_BLUETOOTH_A2DP_HEADPHONES, OUTPUT_BLUETOOTH_NAME);
			put(AUDIO_DEVICE_OUT_BLUETOOTH_A2DP_SPEAKER, OUTPUT_BLUETOOTH_NAME);
			put(AUDIO_DEVICE_OUT_AUX_DIGITAL, OUTPUT_AUX_NAME);
			put(AUDIO_DEVICE_OUT_ANLG_DOCK_HEADSET, OUTPUT_DOCK_HEADSET_NAME);
			put(AUDIO_DEVICE_OUT_DGTL_DOCK_HEADSET, OUTPUT_DOCK_HEADSET_NAME);
			put(AUDIO_DEVICE_OUT_USB_ACCESSORY, OUTPUT_USB_AUDIO_NAME);
			put(AUDIO_DEVICE_OUT_USB_DEVICE, OUTPUT_USB_AUDIO_NAME);
			put(AUDIO_DEVICE_OUT_REMOTE_SUBMIX, OUTPUT_CHROMECAST_AUDIO_NAME);
			put(AUDIO_DEVICE_OUT_DEFAULT, OUTPUT_DEFAULT_NAME);
		}
	};
	
	/**
	 * Result holder built fresh for each detection and handed to the listener; this class keeps no
	 * reference to it afterwards.
	 */
	public static class WavesRouteInfo{
		public String getName() {
			return m_strName;
		}

		public void setName(String strName) {
			this.m_strName = strName;
		}

		public String getDescription() {
			return m_strDescription;
		}

		public void setDescription(String strDescription) {
			this.m_strDescription = strDescription;
		}

		public int getOutputMode() {
			return m_nOutputMode;
		}

		public void setOutputMode(int nOutputMode) {
			this.m_nOutputMode = nOutputMode;
		}

		private String m_strName;
		private String m_strDescription;
		private int m_nOutputMode;

		@Override
		public String toString() {
			return getClass().getSimpleName() 
					+ "{ name=" 
					+ getName() 
					+ ", description=" 
					+ getDescription() 
					+ " }";
		}		
	}
	
	/**
	 * Receives each detection result while jack sense is enabled; it is called inside the
	 * synchronized update, so it runs with this object's lock held.
	 */
	interface OutputModeListener{
		public void OnOutputModeUpdated(WavesRouteInfo wavesInfo);
	}
	
	/**
	 * The callback field is assigned by its initializer before this body runs, so it is already
	 * set when registered below. No listener can be set yet, so the first detection at the end
	 * only stores the mask and logs.
	 */
	public MaxxOutputDetection(Context ctx, boolean isJackSenseEnabled, MaxxConf amc){
		MaxxLogger.Debug("Entry point");		
		m_Context = ctx;
		m_isJackSenseEnabled = isJackSenseEnabled;
		m_MaxxConf = amc;		
		
		// Looked up once; a null result leaves every later query at -2.
		m_GetDeviceForStreamMethod = getAudioSystemApi("getDevicesForStream");
	
		// Configuration must be applied before the first detection below so that it already uses
		// the overridden tables.
		updateOutputModeMappingFromMaxxConf();
		updateOutputModePriorityMappingFromMaxxConf();
		
		// CALLBACK_FLAG_UNFILTERED_EVENTS asks for events on routes of every type, not only live
		// audio.
		m_MediaRouter = (MediaRouter)m_Context.getSystemService(Context.MEDIA_ROUTER_SERVICE);
		m_MediaRouter.addCallback(
				MediaRouter.ROUTE_TYPE_LIVE_AUDIO,
				m_MediaRouterCallBack,
				MediaRouter.CALLBACK_FLAG_UNFILTERED_EVENTS);
		
		updateOutputModeFromAudioSystem();
	}

	/**
	 * May be replaced at any time; passing null stops notifications.
	 */
	public void setMaxxOutputDetectionListener(OutputModeListener listener){
		mMaxxOutputDetectionListener = listener;
	}
	
	public void setJackSenseEnabled(boolean isEnable){
		m_isJackSenseEnabled = isEnable;
	}
	
	public boolean isJackSenseEnabled(){
		return m_isJackSenseEnabled;
	}
	
	/**
	 * Only a method taking one int is matched; a failure in Class.forName or getMethod is logged
	 * and gives null. It also replaces the receiver object used by later invocations.
	 */
	private Method getAudioSystemApi(String strMethodName){
		Method methodRet = null;
		try {
			m_objectReflectAudioSystem = new Object();
			Class<?> classAudioSystem = Class.forName(ANDROID_AUDIO_SYSTEM_PACKAGE_NAME);
			methodRet = classAudioSystem.getMethod(strMethodName, int.class);					            
        } 
		catch (Exception e) {
			MaxxLogger.Error(e.toString());
        }
		return methodRet;
	}
	
	/**
	 * Overwrites ioMap[nKey] with the integer stored under strKey, falling back to the current
	 * value so a missing key leaves the entry unchanged; for example, AUDIO_DEVICE_OUT_SPEAKER=3
	 * in the section rebinds the speaker flag to mode 3. A non-numeric value throws
	 * NumberFormatException out to the constructor, and nKey must already be in the map for the
	 * fallback to unbox.
	 */
	private void setMapValue(
			Properties OmProperties,
			String strKey,
			HashMap<Integer, Integer> ioMap,
			int nKey){
		if(null != OmProperties){
			ioMap.put(nKey, 
					Integer.parseInt(
							OmProperties.getProperty(
									strKey,
									Integer.toString(ioMap.get(nKey))
									)
							)
					);			
		}
	}
	
	/**
	 * Each of the 17 device flags is paired with the key at the same index of m_strOutputOmArray;
	 * flags absent from the section keep their current mode.
	 */
	private void updateOutputModeMappingFromMaxxConf(){
		if(m_MaxxConf != null){
			m_PropertiedOutputOmFromIni = m_MaxxConf.getProperties(KEY_INI_SECTION_OUTPUT_MODE);
		}
		
		if(null != m_PropertiedOutputOmFromIni){
			setMapValue(m_PropertiedOutputOmFromIni, 
					m_strOutputOmArray[0],
					m_mapAfOutputDevice2OutputMode, 
					AUDIO_DEVICE_OUT_EARPIECE);		
			setMapValue(m_PropertiedOutputOmFromIni, 
					m_strOutputOmArray[1],
					m_mapAfOutputDevice2OutputMode, 
					AUDIO_DEVICE_OUT_SPEAKER);
			setMapValue(m_PropertiedOutputOmFromIni, 
					m_strOutputOmArray[2],
					m_mapAfOutputDevice2OutputMode, 
					AUDIO_DEVICE_OUT_WIRED_HEADSET);		
			setMapValue(m_PropertiedOutputOmFromIni, 
					m_strOutputOmArray[3],
					m_mapAfOutputDevice2OutputMode, 
					AUDIO_DEVICE_OUT_WIRED_HEADPHONE);
			setMapValue(m_PropertiedOutputOmFromIni, 
					m_strOutputOmArray[4],
					m_mapAfOutputDevice2OutputMode, 
					AUDIO_DEVICE_OUT_BLUETOOTH_SCO);		
			setMapValue(m_PropertiedOutputOmFromIni, 
					m_strOutputOmArray[5],
					m_mapAfOutputDevice2OutputMode, 
					AUDIO_DEVICE_OUT_BLUETOOTH_SCO_HEADSET);
			setMapValue(m_PropertiedOutputOmFromIni, 
					m_strOutputOmArray[6],
					m_mapAfOutputDevice2OutputMode, 
					AUDIO_DEVICE_OUT_BLUETOOTH_SCO_CARKIT);		
			setMapValue(m_PropertiedOutputOmFromIni, 
					m_strOutputOmArray[7],
					m_mapAfOutputDevice2OutputMode, 
					AUDIO_DEVICE_OUT_BLUETOOTH_A2DP);
			setMapValue(m_PropertiedOutputOmFromIni, 
					m_strOutputOmArray[8],
					m_mapAfOutputDevice2OutputMode, 
					AUDIO_DEVICE_OUT_BLUETOOTH_A2DP_HEADPHONES);		
			setMapValue(m_PropertiedOutputOmFromIni, 
					m_strOutputOmArray[9],
					m_mapAfOutputDevice2OutputMode, 
					AUDIO_DEVICE_OUT_BLUETOOTH_A2DP_SPEAKER);
			setMapValue(m_PropertiedOutputOmFromIni, 
					m_strOutputOmArray[10],
					m_mapAfOutputDevice2OutputMode, 
					AUDIO_DEVICE_OUT_AUX_DIGITAL);		
			setMapValue(m_PropertiedOutputOmFromIni, 
					m_strOutputOmArray[11],
					m_mapAfOutputDevice2OutputMode, 
					AUDIO_DEVICE_OUT_ANLG_DOCK_HEADSET);
			setMapValue(m_PropertiedOutputOmFromIni, 
					m_strOutputOmArray[12],
					m_mapAfOutputDevice2OutputMode, 
					AUDIO_DEVICE_OUT_DGTL_DOCK_HEADSET);		
			setMapValue(m_PropertiedOutputOmFromIni, 
					m_strOutputOmArray[13],
					m_mapAfOutputDevice2OutputMode, 
					AUDIO_DEVICE_OUT_USB_ACCESSORY);
			setMapValue(m_PropertiedOutputOmFromIni, 
					m_strOutputOmArray[14],
					m_mapAfOutputDevice2OutputMode, 
					AUDIO_DEVICE_OUT_USB_DEVICE);		
			setMapValue(m_PropertiedOutputOmFromIni, 
					m_strOutputOmArray[15],
					m_mapAfOutputDevice2OutputMode, 
					AUDIO_DEVICE_OUT_REMOTE_SUBMIX);
			setMapValue(m_PropertiedOutputOmFromIni, 
					m_strOutputOmArray[16],
					m_mapAfOutputDevice2OutputMode, 
					AUDIO_DEVICE_OUT_DEFAULT);
		}	
	}
	
	/**
	 * Walks the six mode names and uses each index as the mode key; names missing from the section
	 * keep the built-in priority.
	 */
	private void updateOutputModePriorityMappingFromMaxxConf(){
		if(m_MaxxConf != null){
			m_PropertiedOutputModePriorityFromIni = m_MaxxConf.getProperties(KEY_INI_SECTION_OUTPUT_MODE_PRIORITY);
		}
		
		if(null != m_PropertiedOutputModePriorityFromIni){			
			for(int index = 0; index < m_strWavesOutputModeArray.length; index ++){
				setMapValue(m_PropertiedOutputModePriorityFromIni,
						m_strWavesOutputModeArray[index],
						m_mapOutputMode2Priority, 
						index);
			}
		}
	}
		
	/**
	 * Should be called when done: until then the router holds the callback, which refers to this
	 * instance, and keeps re-running detection.
	 */
	public void uninitialize(){
		m_MediaRouter.removeCallback(m_MediaRouterCallBack);
	}		
	
	/**
	 * Finds the framework string resource by name in the android package and reads it through the
	 * app's resources, which also resolve framework ids. If the name is unknown, getIdentifier
	 * returns 0 and getString throws Resources.NotFoundException.
	 */
	private String getTranslationByResourceIdName(String strResourceIdName){		
		String strTranslation;
		Resources resource = Resources.getSystem();
		int nStringId = resource.getIdentifier(strResourceIdName, "string", "android");
		strTranslation = m_Context.getResources().getString(nStringId);
		
		return strTranslation;
	}
		
	/**
	 * Invokes the reflected method with a plain Object receiver, which Method.invoke ignores only
	 * for static methods; a null method or any failure gives -2.
	 */
	private int getDeviceForStreamType(int nStreamType){
		int nDeviceStreamMusic = -2;
		if(m_GetDeviceForStreamMethod != null){
			try{
				 nDeviceStreamMusic = (Integer) m_GetDeviceForStreamMethod.invoke(m_objectReflectAudioSystem, nStreamType);
			}
			catch(Exception e){
				MaxxLogger.Error(e.toString());
			}
		}
		return nDeviceStreamMusic;
	}
	
	/*
	 * Returns the mapped output mode of the device; for a combination of devices,
	 * the output mode with the highest priority among the contained devices.
	 */
	private int getWavesOutputMode(int nDeviceFromAudioSystem)
	{		
		// Stays -1 when no flag matches, as for a mask of 0.
		int nOutputMode = -1;
		// An exact hit covers a single flag or the default bit alone.
		Integer integerOutputMode = m_mapAfOutputDevice2OutputMode.get(nDeviceFromAudioSystem);		
		if(null != integerOutputMode ){
			nOutputMode = integerOutputMode.intValue();
		}
		else{
        	// Example: for 0x82, speaker (priority 2) and A2DP (bluetooth, 3) match, so bluetooth
        	// wins. With the default tables, -2 matches every flag except earpiece and gives
        	// headphones (5). On a tie the first entry met is kept, and HashMap iteration order is
        	// unspecified.
        	int nHighPriority = DEVICE_PRIORITY_MIN;
        	Set<Entry<Integer, Integer>> set = m_mapAfOutputDevice2OutputMode.entrySet(); 
        	Iterator<Entry<Integer, Integer>> iterator = set.iterator(); 
        	while(iterator.hasNext()) { 
        		Map.Entry<Integer, Integer> entryAfDevice2OutputMode = iterator.next();
        		// A flag counts when it shares a bit with the mask; all keys are positive, so > 0
        		// behaves like != 0.
        		if((entryAfDevice2OutputMode.getKey().intValue() & nDeviceFromAudioSystem) > 0)
			     {
        			if(m_mapOutputMode2Priority.get(entryAfDevice2OutputMode.getValue()) > nHighPriority){
						nHighPriority = m_mapOutputMode2Priority.get(entryAfDevice2OutputMode.getValue());							
        				nOutputMode = entryAfDevice2OutputMode.getValue();							        		
						
					}
			     }
        	}
		}
		return nOutputMode;	
	}
	
	/**
	 * Synchronized because it runs from the constructor and from router callbacks; storing the
	 * mask and calling the listener happen one caller at a time.
	 */
	public synchronized void updateOutputModeFromAudioSystem(){
		MaxxLogger.Debug("Entry point");	
		
		WavesRouteInfo wavesInfo = new WavesRouteInfo();
		// Read before the mask and used only for the bluetooth naming below.
		MediaRouter.RouteInfo selectedRoute =m_MediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO);
        
		m_nDeviceFromAudioSystem = getDeviceForStreamType(AUDIO_STREAM_MUSIC);
        int nOmResult = getWavesOutputMode(m_nDeviceFromAudioSystem);
        
        // Name and description both start as the generic device label, or as null for a combined
        // mask.
        wavesInfo.setName(m_mapAfOutputDevice2DeviceName.get(m_nDeviceFromAudioSystem));
        wavesInfo.setDescription(m_mapAfOutputDevice2DeviceName.get(m_nDeviceFromAudioSystem));
        wavesInfo.setOutputMode(nOmResult);
        // For bluetooth output, take the name and description from the selected route
        if(MaxxDefines.OUTPUTMODE_BLUETOOTH == nOmResult
        		&& null != selectedRoute.getDescription() 
        		&& selectedRoute.getDescription().toString().contains(getTranslationByResourceIdName(OUTPUT_RESOURCE_ID_BT))){
        	// The route data replaces the generic label only when the mode is bluetooth and the
        	// route description contains the localized A2DP route name; because of the && order,
        	// that resource lookup happens only after the first two tests pass.
        	if(null != selectedRoute.getName()){
        		wavesInfo.setName(selectedRoute.getName().toString());
        	}
        	if(null != selectedRoute.getDescription()){
        		wavesInfo.setDescription(selectedRoute.getDescription().toString());
        	}
        }
        
        MaxxLogger.Debug("selectedRoute = " + selectedRoute);
        MaxxLogger.Debug("wavesInfo = " + wavesInfo);
        // Hex keeps combined flags readable, for example 0x82.
        MaxxLogger.Debug("AF device = 0x" + Integer.toHexString(m_nDeviceFromAudioSystem));
        MaxxLogger.Debug("Waves Output Mode = " + nOmResult);   
        
        // Both checks are needed: without a listener there is nothing to call, and with jack sense
        // off the result is computed but dropped.
        if(null != mMaxxOutputDetectionListener){
			if(isJackSenseEnabled()){
				mMaxxOutputDetectionListener.OnOutputModeUpdated(wavesInfo);
			}
		}
	}
	
	/**
	 * Only a selection, or a change to the selected route, triggers detection; every other event
	 * is just logged.
	 */
	private MediaRouter.Callback m_MediaRouterCallBack = new MediaRouter.Callback() {

		@Override
		public void onRouteSelected(MediaRouter router, int type, RouteInfo info) {
			MaxxLogger.Debug(info.toString());
			updateOutputModeFromAudioSystem();
		}

		@Override
		public void onRouteUnselected(MediaRouter router, int type,
				RouteInfo info) {
			// Logged only; detection waits for a selection event.
			MaxxLogger.Debug(info.toString());
			
		}

		@Override
		public void onRouteAdded(MediaRouter router, RouteInfo info) {
			MaxxLogger.Debug(info.toString());
		}

		@Override
		public void onRouteRemoved(MediaRouter router, RouteInfo info) {
			MaxxLogger.Debug(info.toString());
		}

		@Override
		public void onRouteChanged(MediaRouter router, RouteInfo info) {
			MaxxLogger.Debug(info.toString());
			// Reference comparison with the router's current selection filters out changes to
			// other routes.
			if(info == router.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO)){
				updateOutputModeFromAudioSystem();
			}
		}

		@Override
		public void onRouteGrouped(MediaRouter router, RouteInfo info,
				RouteGroup group, int i) {
			MaxxLogger.Debug(info.toString());
		}

		@Override
		public void onRouteUngrouped(MediaRouter router, RouteInfo info,
				RouteGroup group) {
			MaxxLogger.Debug(info.toString());
		}

		@Override
		public void onRouteVolumeChanged(MediaRouter router, RouteInfo info) {		
			MaxxLogger.Debug(info.toString());
		}
	};
		
}
