/*
 * Runs an Android service that connects client apps to a native audio effect library loaded in the
 * static block. Clients bind and receive a Messenger, then send message codes that HandleMessage
 * dispatches under m_Mutex to the Effect* wrappers around the Jni* native calls. ClientNotify*
 * methods then broadcast the resulting state to every registered client Messenger. Native effects
 * are addressed by integer handles stored per algorithm-type string in m_mapAlgToHandle. The
 * current base output mode, custom output-mode remapping and sound mode are mirrored in an
 * EffectMode object and persisted through per-type MaxxSharedPreferences. A second Handler retries
 * the link to the mediaserver binder and, when that binder dies, recreates the effects with
 * backoff, while subclasses supply effect loading, preferences and preset setup through the
 * abstract hooks that onCreate and createEffect call in a fixed order.
 */
package com.priteza.maxxservicebase;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.format.Time;
import android.util.Pair;

import com.priteza.maxxutil.FS;
import com.priteza.maxxutil.MaxxAshmemWrapper;
import com.priteza.maxxutil.MaxxConf;
import com.priteza.maxxutil.MaxxDefines;
import com.priteza.maxxutil.MaxxFXIniReader;
import com.priteza.maxxutil.MaxxLogger;
import com.priteza.maxxutil.MaxxOrientationTagConf;
import com.priteza.maxxutil.MaxxSenseAppInfo;
import com.priteza.maxxutil.Version;
import com.priteza.maxxutil.md5;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public abstract class MaxxService extends Service implements MaxxFXIPC.Callback, MaxxOutputDetection.OutputModeListener, MaxxSense.MaxxSenseListener {
	/**
	 * Suffixes that CreateRecordingFiles places after the counter in recording file names, giving
	 * names such as recording4_in.wav and recording4_out.wav.
	 */
	private static final String RECORDING_IN_POSTFIX = "_in";
	/**
	 * When recording is turned off, recording files whose length is not above this many bytes are
	 * deleted without being copied to external storage.
	 */
	public static final int MIN_WAV_FILE_SIZE = 48;
	private static final String RECORDING_OUT_POSTFIX = "_out";
	/**
	 * RECORD_INNER_FOLDER under the app files directory holds the recording files; RECORD_PREFIX
	 * starts each file name and is also the prefix path handed to the native recorder.
	 */
	public static final String RECORD_PREFIX = "recording";
	public static final String RECORD_INNER_FOLDER = "RecordFolder";
	/**
	 * Name of the profiling file that createProfilingOutputFile creates in the files directory on
	 * each onCreate and opens for reading and writing to all users.
	 */
	private static final String m_strProfileOutputPath = "WavesProfilingData";
	/**
	 * Service name passed to the hidden ServiceManager.getService lookup to obtain the mediaserver
	 * binder; the death of that binder triggers effect recreation.
	 */
	private static final String m_strMediaServerName = "media.player";
	/**
	 * First four bytes of every packet that EffectDisconnectSharedMemory writes to the unix
	 * socket.
	 */
	public static final byte[] COMMAND_TAG = new byte[] { (byte) 0xa1, (byte) 0xec, (byte) 0xca, (byte) 0x11 };
	/**
	 * Config section that LoadBluetoothDevicesFromConf reads into mPropertiedBluetoothIni.
	 */
	public static final String KEY_INI_SECTION_BLUETOOTH = "BluetoothCustomOutputMode";
	public static final String KEY_BLUETOOTH_DEFAULT_DEVICE_STRING = "Generic BT device";
	/**
	 * Command value written into byte 8 of the disconnect packet; bytes 9 to 11 are set to zero
	 * after it.
	 */
	public static final int CMD_CLOSE_ASHMEM = 0x00000011;
	/**
	 * Four characters copied to the start of the packet that EffectConnectSharedMemory sends.
	 */
	public static final String FDSHMEMTYPE = "SMSM";
	/**
	 * File name that GetFifoFilePath joins to the app files directory.
	 */
	public static final String FIFO_FILE = "wavesfxservicefifo";
	/**
	 * Static, so a value set through setStartedByBootCompleted before any service instance exists
	 * is still seen by onCreate.
	 */
	private static boolean s_bStartedByBootCompleted = false;
    /**
     * Broadcast action registered in RegisterReceivers; HandleIntentReceived schedules a route
     * re-check 500 ms after it arrives.
     */
    private static final String WAVES_ROUTE_CHANGED_BROADCAST = "com.priteza.maxxaudio.route.changed";
    /**
     * Use-case key that OnMaxxSenseChanged adds to or removes from mSetBypassedUseCase.
     */
    private static final String BYPASS_USECASE_MAXXSENSE_BLACKLIST = "bypass_usecase_maxxsense_blacklist";
    /**
     * Delays in milliseconds before MESSAGE_ROUTE_CHANGED is handled: a USB attach or detach waits
     * 1500 ms, the custom route broadcast 500 ms.
     */
    private static final int MESSAGE_DELAY_ROUTE_CHANGED_USB_AUDIO = 1500;
    private static final int MESSAGE_DELAY_ROUTE_CHANGED_FORCE_USED = 500;
    /**
     * Message codes for mHandler only; they are separate from the client message codes that
     * ServiceMessageHandler receives.
     */
    private static final int MESSAGE_ROUTE_CHANGED = 2;
    /**
     * Number of successive quick rebind failures after which HandleBindFailed switches from the
     * short retry delay to the long one.
     */
    private static final int MAX_BIND_MEDIASERVER_COUNTER = 10;
    private static final int MESSAGE_BIND_MEDIASERVER_AND_CREATE_EFFECT = 1;
    private static final int MESSAGE_BIND_MEDIASERVER = 0;
    /**
     * A failure less than this many milliseconds after the previous one counts as a quick repeat.
     */
    private static final int MEDIASERVER_CRASH_PERIOD = 500;
    /**
     * Retry delays in milliseconds: 50 for quick repeats while below the limit, 6000 once the
     * limit is reached.
     */
    private static final int MESSAGE_DELAY_SHORT_PERIOD  = 50;
    private static final int MESSAGE_DELAY_LONG_PERIOD  = 6000;
    /**
     * Static, so the crash counter and the time of the last failure are shared by every instance
     * in the process.
     */
    private static int m_nCounter = 0;
    private static long m_lTimeStamp = 0;
    
	/**
	 * Fallback values that the getBoolean reads below use when a preference key has not been
	 * stored yet.
	 */
	public static final boolean DEFAULT_ORIENTATION_ENABLED = false;
	public static final boolean DEFAULT_JACK_SENSE_ENABLED = true;
	public static final boolean DEFAULT_NOTIFICATION_BAR_ENABLED = true;
	public static final boolean DEFAULT_MAXXSENSE_ENABLED = true;
	public static final boolean DEFAULT_TCPIP_ENABLED = false;

    /**
     * Properties of the Bluetooth custom output-mode section; stays null until a config is loaded.
     */
    protected Properties mPropertiedBluetoothIni;
	/**
	 * Lock that ServiceMessageHandler holds around each client message, so client requests are
	 * handled one at a time.
	 */
	protected Object m_Mutex = new Object();
    protected MaxxFXIPC m_IPC;
	/**
	 * Maps algorithm type to the native handle returned by JniEffectCreate; isEffectCreated tests
	 * only whether the key is present.
	 */
	protected HashMap<String, Integer> m_mapAlgToHandle = new HashMap<String, Integer>();
	/**
	 * Client Messengers registered through MSG_TO_SERVICE_REGISTER_MESSENGER. Broadcasts go to
	 * each entry, and sendMessage(Message) drops an entry whose send throws RemoteException.
	 */
	protected ArrayList<Messenger> m_listClientMessenger = new ArrayList<Messenger>();
    /**
     * Per-algorithm-type preferences filled by the subclass in InitMaxxSharedPreferences. Many
     * methods call get(type) with no null check, so a type must be registered here before clients
     * address it.
     */
    protected HashMap<String, MaxxSharedPreferences> m_SharedPreferences = new HashMap<String, MaxxSharedPreferences>();
    /**
     * onBind returns this Messenger's binder; messages from clients arrive on
     * ServiceMessageHandler.
     */
    protected final Messenger m_ServiceMessenger = new Messenger(new ServiceMessageHandler());
	protected MaxxOutputDetection m_OutputDetection;
	/**
	 * For each algorithm type, the sorted set of parameter ids that clients asked to track;
	 * ClientNotifyAllParametersChange reads values for exactly these ids.
	 */
	protected HashMap<String, TreeSet<Integer>> mAlgTypeToGuiParameters = new HashMap<String, TreeSet<Integer>>();
	/**
	 * createEffect replaces this with a fresh instance, so output mode, sound mode and custom
	 * mappings start from MODE_NULL after every recreation.
	 */
	protected EffectMode m_EffectMode = new EffectMode();
	/**
	 * Last bypass state sent to native code; setBypass calls native code only when the newly
	 * computed state differs from this value.
	 */
	protected boolean mIsBypassed = false;
	protected MaxxConf mConf;
    protected MaxxFXIniReader m_iniReader;
	// parameters that get smoothing applied whenever they change
    protected static Set<Integer> mSmoothSet = new HashSet<Integer>();
	/**
	 * Last app reported to OnMaxxSenseChanged. UpdateMaxxSenseWithLastApp replays it, and it is
	 * sent to clients on request.
	 */
	private MaxxSenseAppInfo mCurrentMaxxSenseAppInfo = new MaxxSenseAppInfo();
	protected MaxxSense m_MaxxSense;
	/**
	 * Use cases that currently ask for forced bypass; bypass is on while this set is not empty.
	 */
	private HashSet<String> mSetBypassedUseCase = new HashSet<String>();
	/**
	 * Set to null when the config has no orientation tag data, which makes GetOrientationTags
	 * return 0.
	 */
	private MaxxOrientationTagConf mMaxxOrientationTagConf = null;
	/**
	 * Death recipient linked to the mediaserver binder; set back to null after a successful
	 * unlink.
	 */
	private MediaServerDeathRecipient m_RecipientDeathHandler = null;
    private IBinder m_MediaServerBinder;
    private Object m_objectReflect;
    private Method m_GetServiceMethod;
	/**
	 * Jack-sense switch last set by EffectSetJackSenseEnabled; getOutputDetectionState reports it.
	 */
	private boolean m_OutputDeviceDetectionEnable = true;
	protected MaxxBroadcastReceiver m_MaxxServiceReceiver;
	/**
	 * Tracks whether the service has been torn down for a background user, so each user-switch
	 * intent acts only once.
	 */
	private boolean m_bIsForegroundUser = true;
	/**
	 * Start id from the last onStartCommand, passed to stopSelf so that a newer start request
	 * keeps the service alive; it is -1 until the first start.
	 */
	protected int m_nStartId = -1;
	/**
	 * Subclass hooks: createEffect calls LoadEffects and then InitPresetAndEffect, and onCreate
	 * calls InitMaxxSharedPreferences before any effect exists.
	 */
	abstract protected void LoadEffects();
	abstract protected void initEffectJackSenseStatus();
	abstract protected boolean IsMaxxAudioEnabled();
	abstract protected boolean isJackSenseEnabled();
	abstract protected String GetDefaultMpsName();
	abstract protected String GetDefaultUserMpsName();
	abstract protected void NotifyClientMaxxServiceRestarting();
	abstract protected void InitMaxxSharedPreferences();
	abstract protected void InitPresetAndEffect();
	abstract protected void EnableNotifications(boolean bEnabled);
	
	/**
	 * Empty hook that onCreate calls before the shared preferences are set up.
	 */
	protected void initDefaultGuiParameters() {
	}
	
    /**
     * Handler bound to the thread that builds the service, used for rebind retries and delayed
     * route checks. Queuing work here moves mediaserver-death handling off the binder thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            MaxxLogger.Debug("Function Entry - MSG: " + msg.what);

            switch (msg.what) {
                // Used after a mediaserver death: on a successful rebind, clients are told the
                // service is restarting and all effects are created again.
                case MESSAGE_BIND_MEDIASERVER_AND_CREATE_EFFECT:
                    if (!BindToMediaServer())
                    {
                    	// HandleBindFailed posts this same message again after a delay, so retries
                    	// continue until a bind succeeds.
                    	HandleBindFailed(true);
                    }
                    else
                    {
                    	NotifyClientMaxxServiceRestarting();
                    	createEffect();
                    }
                    break;

                // Used from onCreate, which creates effects itself, so only the binder link is
                // retried here.
                case MESSAGE_BIND_MEDIASERVER:
                    if (!BindToMediaServer())
                    {
                    	HandleBindFailed(false);
                    }
                    break;
                    
                // Reads the current route from the audio system after a USB or route broadcast;
                // the check is skipped once output detection has been torn down.
                case MESSAGE_ROUTE_CHANGED:
                    if (null != m_OutputDetection) {
                    	m_OutputDetection.updateOutputModeFromAudioSystem();
                   	}
                    break;

                default:
                    MaxxLogger.Error("wrong message " + msg.what);
                    break;
            }
        }
    };

    /**
     * Schedules another bind attempt, with a delay chosen by how fast failures repeat. Trace:
     * after a long quiet gap the counter resets and the retry is posted at 0 ms; if that retry
     * fails within 500 ms the counter becomes 1 and the next wait is 50 ms. Each 50 ms retry is
     * itself a quick repeat, so quick failures one to nine wait 50 ms and the tenth resets the
     * counter and waits 6000 ms.
     */
    private void HandleBindFailed(boolean bNeedToCreateEffect)
    {
    	int nMessage = bNeedToCreateEffect ? MESSAGE_BIND_MEDIASERVER_AND_CREATE_EFFECT : MESSAGE_BIND_MEDIASERVER;
    	long nDelayTimeMillisec;
    	long lTimeNow = System.currentTimeMillis();
    	
    	//If mediaserver died in short time. increase the m_nCounter
    	//If mediaserver died successive and over 10 times in every 500ms, wait 6s and go on .
    	if (lTimeNow - m_lTimeStamp < MEDIASERVER_CRASH_PERIOD) {
    		MaxxLogger.Debug("Lost connection to mediaserver within short period. Does mediaserver keep crashing?");
    		m_nCounter++;
    		if (MAX_BIND_MEDIASERVER_COUNTER > m_nCounter) {
    			nDelayTimeMillisec = MESSAGE_DELAY_SHORT_PERIOD;
    		} else {
    			m_nCounter = 0;
    			nDelayTimeMillisec = MESSAGE_DELAY_LONG_PERIOD;
    		}
    	}
    	else {
    		// We lost connection to old mediaserver, reconnect right away
        	MaxxLogger.Debug("Lost connection to mediaserver. Reconnecting soon.");
        	m_nCounter = 0;
        	nDelayTimeMillisec = 0;
    	}
    	// The stamp is updated on every failure, so the 500 ms window is measured from the
    	// previous failure, not from the first one.
    	m_lTimeStamp = lTimeNow;
    	mHandler.sendEmptyMessageDelayed(nMessage, nDelayTimeMillisec);
    }
    
	/**
	 * Receives client messages on the looper of the thread that constructs the service, and runs
	 * each one while holding m_Mutex.
	 */
	private class ServiceMessageHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			synchronized (m_Mutex) {
				HandleMessage(msg);
			}
		}
	}

	/**
	 * Looks up the mediaserver binder through the hidden ServiceManager.getService using
	 * reflection, then links a death recipient to it. Returns true only when a binder is found and
	 * linkToDeath succeeds; reflection errors are logged and fall through to the null check.
	 * Method.invoke ignores the dummy receiver object because getService is static.
	 */
	private boolean BindToMediaServer()
	{
        boolean bResult = false;

        try {
            m_objectReflect = new Object();
            m_GetServiceMethod = Class.forName("android.os.ServiceManager").getMethod("getService", String.class);
            m_MediaServerBinder = (IBinder) m_GetServiceMethod.invoke(m_objectReflect, m_strMediaServerName);
        } catch (Exception e) {
            MaxxLogger.Error(e.toString());
        }

        if (null != m_MediaServerBinder)
        {
            // A new recipient is made for each bind and keeps the binder it was linked to, so
            // onDestroy can unlink from that same object.
            m_RecipientDeathHandler = new MediaServerDeathRecipient(m_MediaServerBinder);
            try {
                m_MediaServerBinder.linkToDeath(m_RecipientDeathHandler, 0);
                MaxxLogger.Debug("bind mediaserver successfully.");
                bResult = true;
            } catch (RemoteException e) {
                MaxxLogger.Error(e.toString());
            }
        }
        else {
            MaxxLogger.Error("bind mediaserver fail !");
        }
        return bResult;
    }
    
	/**
	 * When conf is null, the previous Bluetooth properties stay in place.
	 */
	private void LoadBluetoothDevicesFromConf(MaxxConf conf) {
		if (conf != null) {
			mPropertiedBluetoothIni = conf
					.getProperties(KEY_INI_SECTION_BLUETOOTH);
		}
	}

	/**
	 * Listener callback from MaxxOutputDetection. It compares against the base mode, not the
	 * custom-mapped one, so a change is detected even when both modes map to the same custom mode.
	 * Only the single hard-coded algorithm type is told to refresh.
	 */
	@Override
	public void OnOutputModeUpdated(MaxxOutputDetection.WavesRouteInfo routeInfo) {
		int nOutputMode = routeInfo.getOutputMode();
		int nOutputModeBeforeChange = m_EffectMode.getBaseOutputMode();
		if (nOutputMode != nOutputModeBeforeChange)
		{
			MaxxLogger.Debug("OnOutputModeUpdated: before/after = " + nOutputModeBeforeChange + " " + nOutputMode);
			m_EffectMode.setOutputMode(nOutputMode);
			ClientNotifyAllParametersChange("MaxxMobile2");
		}
	}

	public boolean getOutputDetectionState() {
        return this.m_OutputDeviceDetectionEnable;
	}

	/**
	 * Holds the detected base output mode, the sound mode, and a map from base output mode to a
	 * custom mode with its display name; getOutputMode and getOutputModeString resolve through
	 * that map. An instance is also passed to JniEffectPresetGetActive and read back afterwards.
	 */
	protected class EffectMode {
		/**
		 * Indexed by base output mode, so only base modes 0 to 4 have a generic name.
		 */
		private final String[] astrGenericDeviceNames = { "Generic Earpiece", "Generic Speaker", "Generic Headphone", "Generic BT device", "Generic External Device" };
		private int m_nBaseOutputMode = MaxxDefines.MODE_NULL;
		private int m_soundMode = MaxxDefines.MODE_NULL;
		private int m_nSubType = -2;
		/**
		 * Key is the base output mode; the value pairs the custom mode with its device name.
		 */
		private HashMap<Integer, Pair<Integer, String>> m_mapCustomOutputMode = new HashMap<Integer, Pair<Integer, String>>();

		EffectMode(){
		}

		public void setSoundMode(int soundMode) {
			m_soundMode = soundMode;
		}

		public int getSoundMode() {
			return m_soundMode;
		}

		public void setOutputMode(int nOutputMode) {
			m_nBaseOutputMode = nOutputMode;
		}

		/**
		 * Returns the given mode unchanged when it has no custom mapping; for example, 3 with no
		 * entry gives 3.
		 */
		public int getCustomOutputMode(int nOutputMode) {
			Pair<Integer, String> pairResult = m_mapCustomOutputMode
					.get(nOutputMode);
			return (pairResult != null) ? pairResult.first : nOutputMode;
		}

		/**
		 * Example: base mode 2 with the entry 2 -> (7, name) returns 7; with no entry it returns
		 * 2.
		 */
		public int getOutputMode() {
			Pair<Integer, String> pairResult = m_mapCustomOutputMode
					.get(m_nBaseOutputMode);

			return (pairResult != null) ? pairResult.first : m_nBaseOutputMode;
		}

		public int getBaseOutputMode() {
			return m_nBaseOutputMode;
		}

		/**
		 * Uses the custom name first, then the generic name for base modes 0 to 4, and otherwise
		 * an empty string. For example, base 1 with no entry gives Generic Speaker, and base 9
		 * gives an empty string.
		 */
		public String getOutputModeString() {
			Pair<Integer, String> pairResult = m_mapCustomOutputMode
					.get(m_nBaseOutputMode);

			return (pairResult != null) ? pairResult.second
					: (m_nBaseOutputMode < astrGenericDeviceNames.length && m_nBaseOutputMode >= 0) ? astrGenericDeviceNames[m_nBaseOutputMode]
							: "";
		}

		/**
		 * Replaces any earlier mapping for the same base mode.
		 */
		public void setCustomOutputMode(int nOutputMode,
				int nCustomOutputMode, String strCustomOutputModeName) {
			m_mapCustomOutputMode.put(nOutputMode, Pair.create(nCustomOutputMode,
					strCustomOutputModeName));
		}

		public void clearCustomOutputMode(int nOutputMode) {

			m_mapCustomOutputMode.remove(nOutputMode);
		}

		public void clearAllCustomOutputMode() {
			m_mapCustomOutputMode.clear();
		}
	}

	/**
	 * Asks the orientation config for a tag mask that matches the current custom-resolved output
	 * mode and sound mode; returns 0 when no orientation config was loaded.
	 */
	protected int GetOrientationTags() {
		int nOrientationTagMask = 0;
		if (mMaxxOrientationTagConf != null)
			nOrientationTagMask = mMaxxOrientationTagConf
					.getOrientationTagMask(m_EffectMode.getOutputMode(),
							m_EffectMode.getSoundMode());
		MaxxLogger.Debug("mask = " + nOrientationTagMask);
		return nOrientationTagMask;
	}

	/**
	 * Stops the service only when the effect is switched off and no client is registered; returns
	 * whether it stopped.
	 */
	protected boolean killServiceIfNeeded() {
		MaxxLogger.Debug("killServiceIfNeeded");
		boolean bResult = false;
		if (!IsMaxxAudioEnabled()&& !hasClient()) {
			terminateSelf();
			bResult = true;
		}
		return bResult;
	}

	/**
	 * Tears down in order: releases the native effects (clients are told about each one), removes
	 * the mediaserver death link, unregisters the receiver, stops output detection, and finally
	 * calls stopSelf with the last start id.
	 */
	protected void terminateSelf() {
		MaxxLogger.Debug("terminateSelf m_nStartId =" + m_nStartId);
		releaseAllEffects();
        if(null != m_RecipientDeathHandler)
        {
            if (m_MediaServerBinder.unlinkToDeath(m_RecipientDeathHandler, 0))
            {
                MaxxLogger.Debug("unbind mediaserver successfully.");
                m_RecipientDeathHandler = null;
            }
        }

        if (m_MaxxServiceReceiver != null){
        	unregisterReceiver(m_MaxxServiceReceiver);
			m_MaxxServiceReceiver = null;
        }
        uninitOuptutDetection();
		stopSelf(m_nStartId);
	}

	/**
	 * The default policy keeps the service alive while the effect is off. A subclass that returns
	 * true also makes effect creation depend on the enabled flag in isNeedToCreateEffect, and
	 * makes onDestroy end the process.
	 */
	protected boolean isTerminateServiceOnEffectOff() {
		return false;
	}

	/**
	 * Returning true makes the system call onRebind for later binds instead of onBind.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		MaxxLogger.Debug("onUnbind");
		if (isTerminateServiceOnEffectOff()) {
			killServiceIfNeeded();
		}
		return true;
	}

	/**
	 * Performs the same cleanup as terminateSelf but unlinks through the binder stored in the
	 * recipient. Under the terminate-on-off policy it ends the whole process after cleanup;
	 * HandleIntentReceived also calls this method directly.
	 */
	@Override
	public void onDestroy() {
		MaxxLogger.Debug("onDestroy");
		super.onDestroy();
		releaseAllEffects();
		if (null != m_RecipientDeathHandler && m_RecipientDeathHandler.getBinder().unlinkToDeath(m_RecipientDeathHandler, 0)) {
			m_RecipientDeathHandler = null;
		}
		if (m_MaxxServiceReceiver != null) {
			unregisterReceiver(m_MaxxServiceReceiver);
			m_MaxxServiceReceiver = null;
		}
		uninitOuptutDetection();
		if (isTerminateServiceOnEffectOff()) {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	/**
	 * Handles the intent before storing the start id. START_STICKY makes the system recreate the
	 * service after it is killed and call this method with a null intent, which
	 * HandleIntentReceived ignores.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		MaxxLogger.Debug("onStartCommand flags:" + flags + " startid: "
				+ startId);
		HandleIntentReceived(intent, flags, startId);
		m_nStartId = startId;
		return START_STICKY;
	}

	/**
	 * Clients reach the service only through this Messenger.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		MaxxLogger.Debug("onBind");
		return m_ServiceMessenger.getBinder();
	}

	/**
	 * Setup order matters. The mediaserver link comes first and, on failure, is retried after 50
	 * ms without creating effects. GUI defaults and preferences come next, because the boot-time
	 * kill check and effect creation both read them. Config, the Bluetooth section and orientation
	 * tags are loaded before createEffect because postEffectInitialize hands mConf to output
	 * detection, and receivers are registered last.
	 */
	@Override
	public void onCreate() {
        MaxxLogger.Debug("CL version "+ Version.GetChangeListVersion());
		super.onCreate();
		createProfilingOutputFile();
        //Register to mediaserver's death
		if(!BindToMediaServer())
            mHandler.sendEmptyMessageDelayed(MESSAGE_BIND_MEDIASERVER, MESSAGE_DELAY_SHORT_PERIOD);

		initDefaultGuiParameters();
		InitMaxxSharedPreferences();
		// When the service was started at boot under the terminate policy, it may stop itself
		// here; the rest of onCreate still runs.
		if (isTerminateServiceOnEffectOff() && isStartedByBootCompleted()) {
			MaxxLogger.Debug("onCreate() is started by BOOT_COMPLETED");
			killServiceIfNeeded();
		}

        mConf = new MaxxConf(getApplicationContext());
		LoadBluetoothDevicesFromConf(mConf);
		mMaxxOrientationTagConf = new MaxxOrientationTagConf(mConf);
		// An empty orientation config is dropped, so later code needs only a null check.
		if (mMaxxOrientationTagConf.isEmpty())
			mMaxxOrientationTagConf = null;
		m_iniReader = mConf.getIniReader();
		
		if (isNeedToCreateEffect())
		{
			createEffect();
		}
		
		RegisterReceivers();
	}

	/**
	 * Creates the profiling file if it is absent, and on every start opens it for reading and
	 * writing to all users, whether or not it was just created.
	 */
	private void createProfilingOutputFile() {
		File profilingOutputFile = new File(getFilesDir().getPath() + "/" + m_strProfileOutputPath);
		if(!profilingOutputFile.exists())
		{
			try {
				profilingOutputFile.createNewFile();
			} catch (IOException e) {
				MaxxLogger.Error(e);
			}
		}
		profilingOutputFile.setWritable(true,false);
		profilingOutputFile.setReadable(true,false);
	}
	
	/**
	 * Runs at the end of createEffect. It builds output detection with the current jack-sense
	 * setting and config, lets the subclass set the jack-sense state, then subscribes this service
	 * and reads the current route.
	 */
	protected void postEffectInitialize() {
    	m_OutputDetection = new MaxxOutputDetection(this, isJackSenseEnabled(), mConf);
    	initEffectJackSenseStatus();
    	
    	initOuptutDetection();
    }
	
	/**
	 * Hook that releaseEffect calls before each native release while any effect handle is still
	 * mapped.
	 */
	protected void preEffectUnInitialize() {
	}
	
	/**
	 * Requires the m_OutputDetection instance created by postEffectInitialize.
	 */
	protected void initOuptutDetection() {
		m_OutputDetection.setMaxxOutputDetectionListener(this);
		m_OutputDetection.updateOutputModeFromAudioSystem();
	}

	/**
	 * Pending route checks are removed first; a MESSAGE_ROUTE_CHANGED that still arrives later
	 * finds null and is skipped.
	 */
	protected void uninitOuptutDetection() {
		if (null != m_OutputDetection) {
			mHandler.removeMessages(MESSAGE_ROUTE_CHANGED);
			m_OutputDetection.uninitialize();
			m_OutputDetection = null;
		}
	}

	protected boolean isStartedByBootCompleted() {
		MaxxLogger.Debug("isStartedByBootCompleted " + s_bStartedByBootCompleted);
		return s_bStartedByBootCompleted;
	}

	/**
	 * Static, so it can be set before any service instance exists.
	 */
	public static void setStartedByBootCompleted(boolean bStartedByBootCompleted) {
		s_bStartedByBootCompleted = bStartedByBootCompleted;
		MaxxLogger.Debug("setStartedByBootCompleted " + s_bStartedByBootCompleted);
	}

	/**
	 * Under the terminate policy, effects are created only when the effect is enabled; under the
	 * default policy, every onCreate creates them.
	 */
	protected boolean isNeedToCreateEffect()
	{
		if (isTerminateServiceOnEffectOff())
		{
			return IsMaxxAudioEnabled();
		}
		else //by default want audio effect, enable by default
		{
			return true;
		}
	}
	
	/**
	 * Unregisters any earlier receiver first, so registering again after a user switch does not
	 * leave two receivers.
	 */
	protected void RegisterReceivers() {
		MaxxLogger.Debug("Entry point");
		if (m_MaxxServiceReceiver != null) {
			unregisterReceiver(m_MaxxServiceReceiver);
		}
		m_MaxxServiceReceiver = new MaxxBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_USER_BACKGROUND);
		intentFilter.addAction(Intent.ACTION_USER_FOREGROUND);
		intentFilter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
		intentFilter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
		intentFilter.addAction(WAVES_ROUTE_CHANGED_BROADCAST);
		registerReceiver(m_MaxxServiceReceiver, intentFilter);
	}
	
	/**
	 * Returns 0 and logs a warning for a type with no created effect; callers still pass that 0 on
	 * to native code.
	 */
	protected int AlgTypeToHandle(String strAlgType){
		int nr;
		if(null != m_mapAlgToHandle.get(strAlgType))
		{
			nr = m_mapAlgToHandle.get(strAlgType);
		}
		else
		{
			nr = 0;
			MaxxLogger.Warning("AlgType to Handle mapping not found.");
		}
		return nr;
	}

	private boolean isEffectCreated(String algType) {
		MaxxLogger.Debug("isEffectCreated " + m_mapAlgToHandle.containsKey(algType));
		return m_mapAlgToHandle.containsKey(algType);
	}

	/**
	 * Stores the handle that native code places in element 0 under the type. A second create for
	 * the same type replaces the earlier handle in the map.
	 */
	protected boolean EffectCreate(String strAlgType) {
		boolean bResult = false;
		MaxxLogger.Debug("EffectCreate type: " + strAlgType);
		try {
			int resultSet[] =  new int[1];
			
			if (JniEffectCreate(resultSet, strAlgType.getBytes()))
			{
				m_mapAlgToHandle.put(strAlgType, resultSet[0]);
				bResult = true;
			}
		} catch (Exception e) {
			MaxxLogger.Error(e);
		}

		return bResult;
	}

	/**
	 * The mapping is removed even when native release returns false, so the type then counts as
	 * not created. If the native call throws, the mapping stays.
	 */
	protected boolean EffectRelease(String strAlgType) {
		MaxxLogger.Debug("EffectRelease type: " + strAlgType);
		boolean bResult = false;
		try {
			bResult = JniEffectRelease(AlgTypeToHandle(strAlgType));
			m_mapAlgToHandle.remove(strAlgType);
			MaxxLogger.Debug("EffectRelease " + strAlgType + " size=" + m_mapAlgToHandle.size());
		} catch (Exception e) {
			MaxxLogger.Error(e);
		}

		return bResult;
	}

	// creates a unix socket server with the given socket file/abstract name
	protected boolean EffectCreateListenUnixSocket(String strAlgType,
			boolean bCreateAbstract, String strSockPath) {
		// bCreateAbstract selects the abstract socket namespace instead of a file path; the path
		// reaches native code as bytes in the default charset.
		MaxxLogger.Debug("EffectCreateListenUnixSocket path: " + strSockPath);
		boolean bResult = false;
		try {
			bResult = JniEffectCreateListenUnixSocket(AlgTypeToHandle(strAlgType),
					bCreateAbstract, strSockPath.getBytes());
		} catch (Exception e) {
			MaxxLogger.Error(e);
		}

		return bResult;
	}

	// closes and destroys a unixsocket server
	protected boolean EffectCloseDestroyUnixSocket(String strAlgType, String strSockPath) {
		MaxxLogger.Debug("EffectCloseDestroyUnixSocket path: "+strSockPath);
		boolean bResult = false;
		try {
			bResult = JniEffectCloseDestroyUnixSocket(AlgTypeToHandle(strAlgType), strSockPath.getBytes());
		} catch (Exception e) {
			MaxxLogger.Error(e);
		}

		return bResult;
	}

	// loads a preset from the specified path
	protected boolean EffectLoadPreset(String strAlgType, String strFileName) {

		// Passes an empty user preset path when only the main preset is loaded.
		return EffectLoadPreset(strAlgType, strFileName, "");
	}

	/**
	 * Both paths go to native code as byte arrays. The handle comes from AlgTypeToHandle, so a
	 * type that was never created sends handle 0.
	 */
	protected boolean EffectLoadPreset(String strAlgType,
			String strFileName, String strUserFileName) {
		MaxxLogger.Debug("EffectLoadPreset mps path: " + strFileName + " user mps path: " + strUserFileName);
		boolean bResult = false;
		try {
			bResult = JniEffectLoadPreset(AlgTypeToHandle(strAlgType),
					strFileName.getBytes(),strUserFileName.getBytes());
		} catch (Exception e) {
			MaxxLogger.Error(e);
		}

		return bResult;
	}

	// saves the current preset to disk at the specified path
	protected boolean EffectSavePreset(String strAlgType, String strFileName) {
		MaxxLogger.Debug("EffectSavePreset path: " + strFileName);
		boolean bResult = false;
		try {
			bResult = JniEffectSavePreset(AlgTypeToHandle(strAlgType), strFileName.getBytes());
		} catch (Exception e) {
			MaxxLogger.Error(e);
		}

		return bResult;
	}

	/**
	 * Same steps as EffectSavePreset, but through the native user-preset save.
	 */
	protected boolean EffectSaveUserPreset(String strAlgType, String strFileName) {
		MaxxLogger.Debug("EffectSaveUserPreset path: " + strFileName);
		boolean bResult = false;
		try {
			bResult = JniEffectSaveUserPreset(AlgTypeToHandle(strAlgType),
					strFileName.getBytes());
		} catch (Exception e) {
			MaxxLogger.Error(e);
		}

		return bResult;
	}

	protected boolean EffectInit(String strAlgType, int nPriority,
			int nSessionID) {
		MaxxLogger.Debug("EffectInit priority:" + nPriority + " sessiond id: "
				+ nSessionID);
		boolean bResult = false;
		try {
			bResult = JniEffectInit(AlgTypeToHandle(strAlgType), nPriority,
					nSessionID);
		} catch (Exception e) {
			MaxxLogger.Error(e);
		}

		return bResult;
	}

	/**
	 * Stores the new state in preferences before anything else, so the stored value changes even
	 * if native code fails. Under the terminate policy, enabling a type that has no effect first
	 * recreates all effects through createEffect. Clients are notified whatever the native result.
	 */
	protected boolean EffectSetEnabled(String strAlgType, boolean bEnable) {
		
		MaxxLogger.Debug("EffectSetEnabled: " + bEnable);
		boolean bResult = false;
		// get(strAlgType) must return a registered preferences object, or this line throws.
		m_SharedPreferences.get(strAlgType).SetIsEnabled(bEnable);
		if(isTerminateServiceOnEffectOff() && bEnable && !isEffectCreated(strAlgType)) {
			createEffect(strAlgType);
		}
		
		try {
			bResult = JniEffectSetEnabled(AlgTypeToHandle(strAlgType), "", bEnable);
		} catch (Exception e) {
			MaxxLogger.Error(e);
		}

		ClientNotifyEnableChanged(strAlgType);
		return bResult;
	}
	
	/**
	 * Variant for one algorithm name: stores the flag under that name, passes the name to native
	 * code and notifies clients with the name included.
	 */
	protected boolean EffectSetEnabled(String strAlgType, String strAlgName, boolean bEnable) {
		
		MaxxLogger.Debug("EffectSetEnabled: " + bEnable);
		boolean bResult = false;
		
		m_SharedPreferences.get(strAlgType).setAlgEnabled(strAlgName, bEnable);
		
		if(isTerminateServiceOnEffectOff() && bEnable && !isEffectCreated(strAlgType)) {
			createEffect(strAlgType);
		}
		
		try {
			bResult = JniEffectSetEnabled(AlgTypeToHandle(strAlgType), strAlgName, bEnable);
		} catch (Exception e) {
			MaxxLogger.Error(e);
		}

		ClientNotifyEnableChanged(strAlgType, strAlgName);
		return bResult;
	}

	/**
	 * Used on start and on mediaserver recreation; clients receive an empty type in the created
	 * notice.
	 */
	private boolean createEffect() {
		return createEffect("");
	}
	
	/**
	 * The type is not passed to LoadEffects or InitPresetAndEffect; it only labels the created
	 * notice. A fresh EffectMode is set before loading, and postEffectInitialize runs last, after
	 * the effects and presets are set up.
	 */
	private boolean createEffect(String strAlgType) {
		MaxxLogger.Debug("createEffect");
		
		m_EffectMode = new EffectMode();
		LoadEffects();
		InitPresetAndEffect();
		ClientNotifyEffectCreated(strAlgType);
		postEffectInitialize();
		return true;
	}

	/**
	 * Loops over a copy of the keys because EffectRelease removes entries from the map while the
	 * loop runs.
	 */
	private boolean releaseAllEffects() {
		MaxxLogger.Debug("function entry");
		boolean bReturnValue = true;
		for (String strAlgType : new ArrayList<String>(m_mapAlgToHandle.keySet())) {
			bReturnValue |= releaseEffect(strAlgType);
		}
		return bReturnValue;
	}
	
	/**
	 * Calls the pre-uninitialize hook while handles remain, releases the effect, and notifies
	 * clients even when the release failed.
	 */
	private boolean releaseEffect(String strAlgType) {
		MaxxLogger.Debug("function entry");

		if (!m_mapAlgToHandle.isEmpty()) {
			preEffectUnInitialize();
		}
		if(!EffectRelease(strAlgType))
			MaxxLogger.Error("EffectRelease failed on " + strAlgType);
		
		ClientNotifyEffectReleased(strAlgType);
		return true;
	}

	/**
	 * These overloads pass null for the algorithm name and for the target Messenger.
	 */
	private void ClientNotifyEnableChanged(String strAlgType) {
		ClientNotifyEnableChanged(strAlgType, null, null);
	}

	private void ClientNotifyEnableChanged(String strAlgType, String strAlgName) {
		ClientNotifyEnableChanged(strAlgType, strAlgName, null);
	}
	
	private void ClientNotifyEnableChanged(String strAlgType, Messenger sender) {
		ClientNotifyEnableChanged(strAlgType, null, sender);
	}
	/**
	 * With a name, reports the stored flag for that name; without one, reports the type's overall
	 * flag. A null sender broadcasts to all clients; otherwise only the sender receives the reply.
	 */
	private void ClientNotifyEnableChanged(String strAlgType, String strAlgName, Messenger sender) {
		
		Bundle paramsBundle = new Bundle();
		if(null != strAlgName){
			paramsBundle.putString("alg_name",strAlgName);
			paramsBundle.putBoolean("enabled", m_SharedPreferences.get(strAlgType).getAlgEnabled(strAlgName));
		}
		else{
			paramsBundle.putBoolean("enabled", m_SharedPreferences.get(strAlgType).GetIsEnabled());
		}
		
		paramsBundle.putString("alg_type", strAlgType);
		Message msg = Message.obtain(null, MaxxDefines.MSG_TO_GUI_UPDATE_ENABLED);
		msg.setData(paramsBundle);
		
		if(null == sender)
			sendMessage(msg);
		else 
			sendMessage(sender,msg);
	}
	
	/**
	 * Answers a status request with a created or a released notice, chosen by whether the type is
	 * in the handle map.
	 */
	private void ClientNotifyEffectCreatedOrReleased(String strAlgType, Messenger sender)
	{
		if (isEffectCreated(strAlgType))
		{
			ClientNotifyEffectCreated(strAlgType, sender);
		}
		else
		{
			ClientNotifyEffectReleased(strAlgType, sender);
		}
	}
	
	/**
	 * Sent only to the sender when one is given, otherwise to every client.
	 */
	private void ClientNotifyEffectCreated(String strAlgType, Messenger sender) {
		Bundle paramsBundle = new Bundle();
		
		paramsBundle.putString("alg_type", strAlgType);
		Message msg = Message.obtain(null, MaxxDefines.MSG_TO_GUI_UPDATE_EFFECT_CREATED);
		msg.setData(paramsBundle);
		
		if(null == sender)
			sendMessage(msg);
		else 
			sendMessage(sender,msg);
	}
	
	private void ClientNotifyEffectCreated(String strAlgType) {
		ClientNotifyEffectCreated(strAlgType, null);
	}
	
	private void ClientNotifyEffectReleased(String strAlgType, Messenger sender) {
		Bundle paramsBundle = new Bundle();
		
		paramsBundle.putString("alg_type", strAlgType);
		Message msg = Message.obtain(null, MaxxDefines.MSG_TO_GUI_UPDATE_EFFECT_RELEASED);
		msg.setData(paramsBundle);
		
		if(null == sender)
			sendMessage(msg);
		else 
			sendMessage(sender,msg);
	}
	
	private void ClientNotifyEffectReleased(String strAlgType) {
		ClientNotifyEffectReleased(strAlgType, null);
	}
	
	/**
	 * Native code reads into effectMode; its output and sound modes are logged only when the call
	 * succeeds.
	 */
	protected boolean EffectPresetGetActive(String strAlgType, EffectMode effectMode) {
		MaxxLogger.Debug("EffectPresetGetActive start");
		boolean bResult = false;
		try {
			bResult = JniEffectPresetGetActive(AlgTypeToHandle(strAlgType),
					effectMode);
		} catch (Exception e) {
			MaxxLogger.Error(e);
		}

		if (bResult) {

			MaxxLogger.Debug("EffectPresetGetActive " + effectMode.getOutputMode() + " "
					+ effectMode.getSoundMode());
		}
		return bResult;
	}
	
	/**
	 * Before the effect exists, only the preference is stored and true is returned, so the mode is
	 * applied at creation. After creation, negative modes return false, an unchanged mode returns
	 * true with no native call, and a change runs inside a smoothing bracket. The local mode, the
	 * preference and the client refresh are updated only on native success.
	 */
	protected boolean EffectSetSoundMode(String strAlgType, int nSoundMode) {
		MaxxLogger.Debug("EffectSetSoundMode:" + nSoundMode);
		boolean bResult = true;
		// in disable case will be set on enable in advance.
		if (!isEffectCreated(strAlgType)) {
			m_SharedPreferences.get(strAlgType).SetSoundMode(nSoundMode);
		} else {
			if (nSoundMode >= 0) {
				if (m_EffectMode.getSoundMode() != nSoundMode) {
					EffectSetSmoothingBegin(strAlgType);
					try {
						bResult = JniEffectSetSoundMode(AlgTypeToHandle(strAlgType), nSoundMode);
					} catch (Exception e) {
						MaxxLogger.Error(e);
					}
					EffectSetSmoothingEnd(strAlgType);
					if (bResult) {
						m_EffectMode.setSoundMode(nSoundMode);
						m_SharedPreferences.get(strAlgType).SetSoundMode(nSoundMode);

						ClientNotifyAllParametersChange(strAlgType);
					}
				}
			} else {
				bResult = false;

				MaxxLogger.Error("EffectSetSoundMode: invalid value " + nSoundMode);
			}
		}
		return bResult;
	}

	/**
	 * Unless forced, returns false when the requested mode already equals the current
	 * custom-resolved mode. The base mode and the forced-output preference are written before the
	 * native call, so they change even if native code fails; clients are refreshed only on
	 * success.
	 */
	protected boolean EffectSetOutputMode(String strAlgType, int nOutputMode, boolean bForce) {
		MaxxLogger.Debug("EffectSetOutputMode:" + nOutputMode);
		boolean bResult = false;

		if (!bForce && m_EffectMode.getOutputMode() == nOutputMode){
			return bResult;
		}
		m_EffectMode.setOutputMode(nOutputMode);
		m_SharedPreferences.get(strAlgType).edit().putInt("value_forced_output_mode", nOutputMode).commit();
		
		EffectSetSmoothingBegin(strAlgType);
		try {
			bResult = JniEffectSetOutputMode(AlgTypeToHandle(strAlgType), nOutputMode);
		} catch (Exception e) {
			MaxxLogger.Error(e);
		}
		EffectSetSmoothingEnd(strAlgType);

		if (bResult) {
			ClientNotifyAllParametersChange(strAlgType);
		}
		return bResult;
	}

	// fills values with the preset values of the given parameters
	// for the given output mode, sound mode and tag
	protected boolean EffectPresetGetParameterArray(String algType, int arrayNr,
			int[] parameter, double[] values, int nOutputMode, int nSoundMode,
			int tag, boolean ignoreSubtype, boolean returnIfNotAllFound) {

		// values must hold at least arrayNr entries; the array is passed to native code and read
		// afterwards by callers, and the return value reports success.
		MaxxLogger.Debug("EffectPresetGetParameterArray: " +
				nOutputMode + " " + nSoundMode );
		boolean bResult = false;
		try {
			bResult = JniEffectPresetGetParameterArray(AlgTypeToHandle(algType), arrayNr, parameter,
					values, nOutputMode, nSoundMode, tag, ignoreSubtype,
					returnIfNotAllFound);
		} catch (Exception e) {
			MaxxLogger.Error(e);
		}

		return bResult;
	}
	
	/**
	 * Passes -1 as the first tag argument and the given tag as the second to the extended native
	 * call; clients get a full refresh only on success.
	 */
	protected boolean EffectSetTag(String algType, int tag, int nOutputMode, int nSoundMode) {
		MaxxLogger.Debug("EffectSetTag:" +
				tag + " " + nOutputMode + " " + nSoundMode);
		boolean bResult = false;
		try {
			bResult = JniEffectSetTagEx(AlgTypeToHandle(algType), -1, tag,
					nOutputMode, nSoundMode);
		} catch (Exception e) {
			MaxxLogger.Error(e);
		}

		if (bResult) {
			ClientNotifyAllParametersChange(algType);
		}
		return bResult;
	}
	
	/**
	 * Clients get a full parameter refresh only when the native call succeeds.
	 */
	protected boolean EffectSetTagEx(String algType, int tag, int enable,
			int nOutputMode, int nSoundMode) {
		MaxxLogger.Debug("EffectSetTagEx:" +
				tag + " " + enable + " " + nOutputMode + " " + nSoundMode);
		boolean bResult = false;
		try {
			bResult = JniEffectSetTagEx(AlgTypeToHandle(algType), tag, enable,
					nOutputMode, nSoundMode);
		} catch (Exception e) {
			MaxxLogger.Error(e);
		}

		if (bResult) {
			ClientNotifyAllParametersChange(algType);
		}
		return bResult;
	}

	/**
	 * Returns 0 when the native call throws, because the output array starts at 0.
	 */
	protected int EffectGetTag(String algType, int nOutputMode, int nSoundMode) {
		MaxxLogger.Debug("EffectGetTag: " +
				nOutputMode + " " + nSoundMode);
		int tag[] = {0};
		try {
			JniEffectGetTag(AlgTypeToHandle(algType), nOutputMode, nSoundMode, tag);
		} catch (Exception e) {
			MaxxLogger.Error(e);
		}

		return tag[0];
	}
	
	/**
	 * Takes the handle straight from the map. For a type that was never created, unboxing null
	 * throws NullPointerException, the catch logs it, and 0 is returned.
	 */
	protected int EffectGetSupportedTag(String algType, int nOutputMode, int nSoundMode) {
		MaxxLogger.Debug("EffectGetTag: " +
				nOutputMode + " " + nSoundMode);
		int tag[] = {0};
		try {
			JniEffectGetSupportedTag(m_mapAlgToHandle.get(algType), nOutputMode, nSoundMode, tag);
		} catch (Exception e) {
			MaxxLogger.Error(e);
		}

		return tag[0];
	}
	
	/**
	 * Handles a missing handle the same way as EffectGetSupportedTag and returns 0 on any failure.
	 */
	protected int EffectGetSupportedOutputModeCount(String algName) {
		MaxxLogger.Debug("EffectGetSupportedOutputModeCount");
		int currentNumberOfOutputModes[] = {0};
		try {
			JniEffectGetSupportedOutputModeCount(m_mapAlgToHandle.get(algName), currentNumberOfOutputModes);
		} catch (Exception e) {
			MaxxLogger.Error(e);
		}

		return currentNumberOfOutputModes[0];
	}
	
	/**
	 * Copies names only when native code returns exactly outputModeNumber of them;
	 * strOutputModeNames must hold that many entries, and outputModeValues is passed to native
	 * code alongside.
	 */
	protected boolean EffectGetSupportedOutputModeNames(String algName, int outputModeNumber, int[] outputModeValues, String[] strOutputModeNames) {
		boolean bResult = false;
		MaxxLogger.Debug("EffectGetSupportedOutputModeNames: ");

		String[] strTmpOutputModeNames = null;

		try {
			strTmpOutputModeNames = (String[]) JniEffectGetSupportedOutputModeNames(
					m_mapAlgToHandle.get(algName), outputModeNumber, outputModeValues);

		} catch (Exception e) {
			MaxxLogger.Error(e);
		}

		if (strTmpOutputModeNames != null && strTmpOutputModeNames.length == outputModeNumber) {
			MaxxLogger.Debug("strTmpOutputModeNames.length = " + strTmpOutputModeNames.length);
			bResult = true;
			for (int i = 0; i < outputModeNumber; i++) {
				strOutputModeNames[i] = strTmpOutputModeNames[i];
				MaxxLogger.Debug("strOutputModeNames[" + i + "] = " + strOutputModeNames[i]);
			}
		}
		return bResult;
	}

	// parameter is the parameter id to set
	// value is the value
	@Deprecated
	protected boolean EffectPresetSetParameter(String strAlgType,
			int parameter, double value, int nOutputMode, int nSoundMode) {
        // The deprecated overloads forward with tag 0 and, where no sender is given, a null
        // sender.
        return EffectPresetSetParameter(strAlgType,parameter, value, nOutputMode, nSoundMode, 0 /*tag*/, null);
	}
	
    @Deprecated
    protected boolean EffectPresetSetParameter(String strAlgType, int parameter, double value, int nOutputMode, int nSoundMode, Messenger sender) {
        return EffectPresetSetParameter(strAlgType, parameter, value, nOutputMode, nSoundMode, 0,/*tag*/ sender);

    }

	protected boolean EffectPresetSetParameter(String strAlgType,
			int parameter, double value, int nOutputMode, int nSoundMode, int nTag) {
		return  EffectPresetSetParameter(strAlgType, parameter,value,
				 nOutputMode,  nSoundMode,  nTag, null);
	}
	
	/**
	 * Wraps one parameter and its value in one-element arrays and uses the array path.
	 */
	protected boolean EffectPresetSetParameter(String strAlgType,
			int parameter, double value, int nOutputMode, int nSoundMode, int nTag, Messenger sender) {

		MaxxLogger.Debug("EffectPresetSetParameter:" +
				parameter + " " + value + " " + nOutputMode
				+ " " + nSoundMode + " " + nTag);
		int[] arrayParam = { parameter };
		double[] arrayVal = { value };


		return EffectPresetSetParameterArray(strAlgType, arrayParam.length,
			arrayParam, arrayVal, nOutputMode, nSoundMode, nTag, sender);
	}
	
	// parameterCount is the number of parameters trying to be set by the function
	// pt contains the ids of the parameters and val the matching values
	@Deprecated
	protected boolean EffectPresetSetParameterArray(String strAlgType,
			int parameterCount, int[] pt, double[] val, int nOutputMode,
			int nSoundMode) {

		return EffectPresetSetParameterArray(strAlgType, parameterCount, pt, val, nOutputMode, nSoundMode, null);
	}
	
	@Deprecated
	protected boolean EffectPresetSetParameterArray(String strAlgType,
			int parameterCount, int[] pt, double[] val, int nOutputMode,
			int nSoundMode, Messenger sender) {

		return EffectPresetSetParameterArray(strAlgType, parameterCount, pt, val, nOutputMode, nSoundMode, 0/*Tag*/, sender);
	}

	protected boolean EffectPresetSetParameterArray(String strAlgType,
			int parameterCount, int[] pt, double[] val, int nOutputMode,
			int nSoundMode, int nTag) {
		return EffectPresetSetParameterArray(strAlgType, parameterCount, pt, val, nOutputMode, nSoundMode, nTag, null);
	}
	
	/**
	 * Smoothing is used only when the change targets the current modes and at least one parameter
	 * is in mSmoothSet. Example: with current sound mode 1, a request for sound mode 1 and a
	 * matching output mode that includes a smoothed parameter is bracketed. A request for sound
	 * mode 2 is not bracketed, unless the current sound mode is MODE_ALL or MODE_CURRENT.
	 * Successful writes are pushed to every client except the sender.
	 */
	protected boolean EffectPresetSetParameterArray(String strAlgType,
			int parameterCount, int[] pt, double[] val, int nOutputMode,
			int nSoundMode, int nTag, Messenger sender) {
		MaxxLogger.Debug("EffectPresetSetParameterArray: " +
				nOutputMode + " " + nSoundMode + " " + nTag);

		boolean bResult = false;
		boolean bSmoothing = false;
		boolean bSmoothSetRelevant = ((m_EffectMode.getSoundMode() == nSoundMode || m_EffectMode.getSoundMode() == MaxxDefines.MODE_ALL || m_EffectMode.getSoundMode() == MaxxDefines.MODE_CURRENT)
										&& (m_EffectMode.getOutputMode() == nOutputMode || m_EffectMode.getOutputMode() == MaxxDefines.MODE_ALL || m_EffectMode.getOutputMode() == MaxxDefines.MODE_CURRENT));
		if (bSmoothSetRelevant) {
			for(int parameter : pt){
				if (mSmoothSet.contains(parameter)){
					bSmoothing = true;
					break;
			    }
			}
		}
		if (bSmoothing) {
			EffectSetSmoothingBegin(strAlgType);
		}

		try {
			bResult = JniEffectPresetSetParameterArray(AlgTypeToHandle(strAlgType),
					parameterCount, pt, val, nOutputMode, nSoundMode, nTag);
		} catch (Exception e) {
			MaxxLogger.Error(e);
		}

		if (bSmoothing) {
			EffectSetSmoothingEnd(strAlgType);
		}

		if (bResult) {

			ClientNotifyParametersChange(strAlgType, pt, val, sender);

		}
		return bResult;
	}

	// resets all parameters to their defaults
	protected boolean EffectPresetResetAllParameters(String strAlgType) {

		// No smoothing is applied here; handleMessageResetAllParameters adds the bracket around
		// this call.
		MaxxLogger.Debug("EffectPresetResetAllParameters");
		boolean bResult = false;

		try {
			bResult = JniEffectResetAllParameters(AlgTypeToHandle(strAlgType));
		} catch (Exception e) {
			MaxxLogger.Error(e);
		}
		if (bResult) {
			ClientNotifyAllParametersChange(strAlgType);
		}
		return bResult;
	}

	// Reset a parameter
	protected boolean EffectPresetResetParameter(String strAlgType,
			int parameter, int nOutputMode, int nSoundMode) {
		// These overloads pass tag 0 and a null sender where those are not given.
		return EffectPresetResetParameter(strAlgType, parameter, nOutputMode, nSoundMode, null);
	}
	
	protected boolean EffectPresetResetParameter(String strAlgType,
			int parameter, int nOutputMode, int nSoundMode, Messenger sender) {
			return  EffectPresetResetParameter(strAlgType, parameter, nOutputMode, nSoundMode, 0, sender);
	}
	
	protected boolean EffectPresetResetParameter(String strAlgType,
			int parameter, int nOutputMode, int nSoundMode, int nTag) {
			return  EffectPresetResetParameter(strAlgType, parameter, nOutputMode, nSoundMode, nTag, null);
	}

	/**
	 * Resets one parameter through the array path with bResetAll set to false.
	 */
	protected boolean EffectPresetResetParameter(String strAlgType,
			int parameter, int nOutputMode, int nSoundMode, int nTag, Messenger sender) {
		MaxxLogger.Debug("EffectPresetResetParameter: " +
				nOutputMode + " " + nSoundMode + " " + nTag );

		int[] arrayParam = { parameter };
		return EffectPresetResetParameterArray(strAlgType, arrayParam.length,
				arrayParam, nOutputMode, nSoundMode, nTag, false, sender);
	}

	protected boolean EffectPresetResetParameterArray(String strAlgType,
			int length, int[] parameter, int nOutputMode, int nSoundMode) {
		return EffectPresetResetParameterArray(strAlgType, length, parameter,
		 nOutputMode, nSoundMode, null);
	}

	protected boolean EffectPresetResetParameterArray(String strAlgType,
			int length, int[] parameter, int nOutputMode, int nSoundMode, Messenger sender) {
		return EffectPresetResetParameterArray(strAlgType, length, parameter,
		 nOutputMode, nSoundMode, 0, false, sender);
	}
	
	protected boolean EffectPresetResetParameterArray(String strAlgType,
			int length, int[] parameter, int nOutputMode, int nSoundMode, int nTag) {
		return EffectPresetResetParameterArray(strAlgType, length, parameter,
		 nOutputMode, nSoundMode, nTag, false, null);
	}
	
 	protected boolean EffectPresetResetParameterArray(String strAlgType,
			int length, int[] parameter, int nOutputMode, int nSoundMode, int nTag, boolean bResetAll) {
		return EffectPresetResetParameterArray(strAlgType, length, parameter,
		 nOutputMode, nSoundMode, nTag, bResetAll, null);
	}
 	

	/**
	 * Unlike a set, a successful reset sends the full tracked parameter list to every client, the
	 * requester included, since the reset values are not returned by the native call.
	 */
	protected boolean EffectPresetResetParameterArray(String strAlgType,
			int length, int[] parameter, int nOutputMode, int nSoundMode, int nTag, boolean bResetAll, Messenger sender) {
		boolean bResult = false;
		MaxxLogger.Debug("EffectPresetResetParameterArray: " +
				nOutputMode + " " + nSoundMode + " " + nTag);
		
		try {
			bResult = JniEffectPresetResetParameterArray(AlgTypeToHandle(strAlgType), length,
					parameter, nOutputMode, nSoundMode, nTag, bResetAll);
		} catch (Exception e) {
			MaxxLogger.Error(e);
		}
		
		if (bResult) {
			ClientNotifyAllParametersChange(strAlgType);
		}
		
		return bResult;
	}

	/**
	 * Returns false at once if nOutputMode already resolves to nCustomOutputMode; a mode with no
	 * entry resolves to itself, so mapping 2 to 2 does nothing then. Smoothing brackets the native
	 * call only when the remapped mode is the current base mode, and only then do clients get a
	 * parameter refresh. Local and stored mappings change on success, while the custom-mapping
	 * notice is sent either way.
	 */
	protected boolean EffectSetCustomOutputMode(String strAlgType, int nOutputMode,
			int nCustomOutputMode,String strMappedDeviceName) {
		MaxxLogger.Debug("EffectSetCustomOutputMode() called with: " + "algType = [" + strAlgType + "], outputMode = ["
				+ nOutputMode + "], nCustomOutputMode = [" + nCustomOutputMode + "], strMappedDeviceName = [" + strMappedDeviceName + "]");
		if (m_EffectMode.getCustomOutputMode(nOutputMode) == nCustomOutputMode){
			return false;
		}

		boolean bResult = false;
		if (m_EffectMode.getBaseOutputMode() == nOutputMode)
			EffectSetSmoothingBegin(strAlgType);
		try {
			bResult = JniEffectSetCustomOutputMode(AlgTypeToHandle(strAlgType), nOutputMode,
					nCustomOutputMode);
		} catch (Exception e) {
			MaxxLogger.Error(e);
		}
		if (m_EffectMode.getBaseOutputMode() == nOutputMode)
			EffectSetSmoothingEnd(strAlgType);
		
		if (bResult) {
			m_EffectMode.setCustomOutputMode(nOutputMode, nCustomOutputMode,strMappedDeviceName);
			m_SharedPreferences.get(strAlgType).SetCustomOutputMode(nOutputMode,
					nCustomOutputMode, strMappedDeviceName);

			if (m_EffectMode.getBaseOutputMode() == nOutputMode)
				ClientNotifyAllParametersChange(strAlgType);
		}

		ClientNotifyCustomOutputUpdate(strAlgType);
		return bResult;
	}

	/**
	 * Compatible for older usage that should not use anymore
	 */
	@Deprecated
	protected boolean EffectSetCustomOutputMode(String strAlgType, int nOutputMode,
													   int nCustomOutputMode) {
		// Older form that passes an empty device name.
		return EffectSetCustomOutputMode(strAlgType, nOutputMode, nCustomOutputMode, "");
	}

	/**
	 * Resolves a preset path. A stored path is reused if it still exists, checked in the asset
	 * listing for assets/ paths and on the file system otherwise. If it does not, the method
	 * searches /vendor/etc, then /system/etc, then the asset root, and stores the result. Example:
	 * a stored path whose file was deleted leads to the search; if nothing is found, null is both
	 * stored and returned.
	 */
	protected String GetDefaultMPSPath(String strAlgType, String fileName,
									   String strMPSName) {
		String strResult = null;
		String strMPSPath = m_SharedPreferences.get(strAlgType).getString(
				strMPSName, null);

		if (strMPSPath != null) {
			// Asset paths are checked by name in the root asset listing, since they have no file
			// on disk.
			if (strMPSPath.equals("assets/" + fileName)) {
				try {
					if (!Arrays.asList(getAssets().list("")).contains(fileName)) {
						strMPSPath = null;
					}
				} catch (IOException e) {
					strMPSPath = null;
				}
			} else {
				if (!(new File(strMPSPath)).exists()) {
					strMPSPath = null;
				}
			}
		}

		if (strMPSPath == null) {
			// try to get from general system or assets dir
			try {
				if ((new File("/vendor/etc/" + fileName)).exists()) {
					strResult = "/vendor/etc/" + fileName;
				} else if ((new File("/system/etc/" + fileName)).exists()) {
					strResult = "/system/etc/" + fileName;
				} else {
					if (Arrays.asList(getAssets().list("")).contains(fileName))
						strResult = "assets/" + fileName;
					else {
						MaxxLogger.Error("Could not find mps");
					}
				}
			} catch (Exception e) {
				MaxxLogger.Error(e);
			}
			m_SharedPreferences.get(strAlgType).edit()
					.putString(strMPSName, strResult).commit();
		} else {
			strResult = strMPSPath;
		}

		return strResult;
	}

	/**
	 * Copies the source preset into the files directory under GetDefaultMpsName when its MD5
	 * differs from strMd5PreferenceMps or the internal copy is missing. It then empties the user
	 * preset file and stores the new MD5 under strMPSMD5Name. Returns false if the source is
	 * missing or any step throws.
	 */
	protected boolean UpdatePreset(String strAlgType, String strFileName,
			String strMPSMD5Name, String strMd5PreferenceMps) {
		MaxxLogger.Debug("UpdatePreset: " + strFileName);
		boolean bSuccess = true;
		InputStream isForMd5 = null;
		InputStream isForCopy = null;

		try {
			if (strFileName.startsWith("assets/")) {
				AssetManager mgr = getAssets();
				String strNoPathName = strFileName.substring("assets/"
						.length());
				if (Arrays.asList(mgr.list("")).contains(strNoPathName)) {
					// Two streams are opened because hashing reads the first to its end; the
					// second feeds the copy.
					isForMd5 = mgr.open(strNoPathName);
					isForCopy = mgr.open(strNoPathName);
				} else {
					isForMd5 = null;
					isForCopy = null;
				}
			} else {
				File f = new File(strFileName);
				if (f.exists()) {
					isForMd5 = new FileInputStream(f);
					isForCopy = new FileInputStream(f);
				} else {
					isForMd5 = null;
					isForCopy = null;
				}
			}

			if (isForMd5 != null) {
				String strMd5 = md5.Md5CalcStream(isForMd5);

				File internal = new File(getFilesDir() + "/"
						+ GetDefaultMpsName());

				// copy the preset when its md5 differs from the stored one or the internal copy is missing
				boolean bUpdatePreset = !(strMd5.equals(strMd5PreferenceMps)) || !(internal
						.exists());
				if (bUpdatePreset ) {
					// A false result from FS.CopyStreams becomes an IOException, which is caught
					// below, so the method returns false and the MD5 is not stored.
					try (FileOutputStream out = openFileOutput(GetDefaultMpsName(),
							Context.MODE_WORLD_READABLE
									| Context.MODE_WORLD_WRITEABLE)) {
						if (!FS.CopyStreams(isForCopy, out)) {
							throw new IOException("Mps copy failed");
						}
					}
					String strUserPreset = GetDefaultUserMpsName();
					// Opening and closing the user preset file truncates it to zero length, so old
					// user values do not carry over to a new preset.
					if(null != strUserPreset)
					{
						FileOutputStream outUserMps  = openFileOutput(strUserPreset,
																Context.MODE_WORLD_READABLE
																| Context.MODE_WORLD_WRITEABLE);
						outUserMps.close();
					}
					// The MD5 is stored only after a successful copy, so a failed copy is tried
					// again on the next call.
					m_SharedPreferences.get(strAlgType).edit()
							.putString(strMPSMD5Name, strMd5).apply();
				}
			} else {
				MaxxLogger.Error("Mps not found!");
				bSuccess = false;
			}
		} catch (Exception e) {
			MaxxLogger.Error(e);
			bSuccess = false;
		}
		// clean
		if (isForMd5 != null) {
			try {
				isForMd5.close();
			} catch (IOException e) {
				MaxxLogger.Error(e);
			}
		}
		if (isForCopy != null) {
			try {
				isForCopy.close();
			} catch (IOException e) {
				MaxxLogger.Error(e);
			}
		}

		return bSuccess;
	}

	// IPC Callbacks
	@Override
	public boolean IPCEffectOpenClientPipe(byte[] aFileName) {
		// The IPC callbacks act on the one hard-coded algorithm type; a failed pipe open is also
		// reported to clients as an error message.
		boolean bResult = EffectOpenClientPipe("MaxxMobile2", aFileName);
		if (!bResult) {
			String strErrorMsg = "fatal error:EffectOpenClientPipe fail, Maxxsense does not work";
			ClientNotifyErrorOccurred("MaxxMobile2", strErrorMsg);
		}
		return bResult;
	}

	@Override
	public boolean IPCEffectCreateClientPipe(byte[] aFileName) {
		boolean bResult = EffectCreateClientPipe("MaxxMobile2", aFileName);
		if (!bResult) {
			String strErrorMsg = "fatal error:IPCEffectCreateClientPipe fail, Maxxsense does not work";
			ClientNotifyErrorOccurred("MaxxMobile2", strErrorMsg);
		}
		return bResult;
	}

	@Override
	public boolean IPCEffectCloseClientPipe() {
		return EffectCloseClientPipe("MaxxMobile2");
	}

	/**
	 * Full path of the FIFO file inside the app files directory.
	 */
	@Override
	public String GetFifoFilePath() {
		return getFilesDir().getPath() + "/" + FIFO_FILE;
	}

	/**
	 * Ignores a null app. Otherwise it records the app and adds or removes the blacklist bypass
	 * use case. When the app is not bypassed, value_is_maxx_sense_enabled is true and a package
	 * name is present, it applies the app's sound mode, or the default sound mode when the app
	 * defines none. Clients are told about the current app in both branches.
	 */
	@Override
	public void OnMaxxSenseChanged(String strAlgType, MaxxSenseAppInfo maxxSenseApp) {
		if(null != maxxSenseApp){
			mCurrentMaxxSenseAppInfo = maxxSenseApp;
			boolean bMaxxSenseEnabled = m_SharedPreferences.get(strAlgType).getBoolean("value_is_maxx_sense_enabled", DEFAULT_MAXXSENSE_ENABLED);
			MaxxLogger.Debug("OnMaxxSenseChanged, bMaxxSenseEnabled = " + bMaxxSenseEnabled + ", getPackageName() = " + maxxSenseApp.getPackageName() + ", getInBlackList() = " + maxxSenseApp.getInBlackList());
			MaxxLogger.Debug("OnMaxxSenseChanged, bMaxxSenseEnabled = " + bMaxxSenseEnabled + ", appInfo.getPackageName() = " + maxxSenseApp.getPackageName());
			if(maxxSenseApp.isBypassed()){
				setBypass(true, BYPASS_USECASE_MAXXSENSE_BLACKLIST);
			}
			else{
				setBypass(false, BYPASS_USECASE_MAXXSENSE_BLACKLIST);
				if(bMaxxSenseEnabled && !maxxSenseApp.getPackageName().equals(""))
				{
					int nSoundMode = maxxSenseApp.getSoundMode();
					// Needs m_MaxxSense whenever the app's sound mode is undefined.
					nSoundMode = (nSoundMode == MaxxSenseAppInfo.SOUND_MODE_NOT_DEFINED) ? m_MaxxSense.GetDefaultSoundMode() : nSoundMode;
					EffectSetSoundMode(strAlgType, nSoundMode);
				}
			}
			ClientNotifyCurrentAppChanged(strAlgType, mCurrentMaxxSenseAppInfo);
		}
	}

	/**
	 * The multi-IO variant only logs a warning and changes nothing.
	 */
	@Override
	public void OnMaxxSenseChanged(String strAlgType, TreeMap<Integer, MaxxSenseAppInfo> mapIoToAppInfo) {
		MaxxLogger.Warning("onMaxxSenseChanged for multiple IO is not supported yet.");
	}


	/**
	 * Synchronized on the service object, not on m_Mutex. Example: adding a use case to an empty
	 * set turns bypass on with one native call; adding it again changes nothing; removing it turns
	 * bypass off with one more native call.
	 */
	protected synchronized void setBypass(boolean bShouldBypass, String strUseCase){
		MaxxLogger.Debug("setBypass=" + bShouldBypass + " useCase=" + strUseCase);
		setBypassUseCase(bShouldBypass, strUseCase);
		boolean bShouldBypassNewState = shouldBypass();
		if(bShouldBypassNewState != mIsBypassed){

			mIsBypassed = bShouldBypassNewState;
			EffectSetForceBypass("MaxxMobile2", MaxxDefines.IO_ALL, MaxxDefines.SESSION_ALL, "MAM2", MaxxDefines.FORCE_BYPASS_USECASE_BLACKLIST, bShouldBypassNewState);
		}
	}

	private boolean shouldBypass(){
		return !mSetBypassedUseCase.isEmpty();
	}

	private void setBypassUseCase(boolean bShouldBypass, String strUseCase) {
		if(bShouldBypass)
			mSetBypassedUseCase.add(strUseCase);
		else
			mSetBypassedUseCase.remove(strUseCase);
	}


	/**
	 * Writes default.mps into the files directory.
	 */
	protected boolean SavePreset(String strAlgType) {
		return EffectSavePreset(strAlgType, new File(getFilesDir() + "/default.mps").getPath());
	}

	protected boolean SaveUserPreset(String strAlgType) {
		return EffectSaveUserPreset(strAlgType, new File(getFilesDir() + "/user.mps").getPath());
	}

	/**
	 * Replays the last app through OnMaxxSenseChanged, so a changed setting takes effect at once.
	 */
	protected void UpdateMaxxSenseWithLastApp(String strAlgType) {
		OnMaxxSenseChanged(strAlgType, mCurrentMaxxSenseAppInfo);
	}
	
	/**
	 * The same Messenger registered twice appears twice in the list and receives each broadcast
	 * twice; unregistering removes one entry.
	 */
	private void handleMessageRegisterClientListener(Message msg) {
		MaxxLogger.Debug("handleMessageRegisterClientListener");
		Messenger sender = msg.replyTo;
		m_listClientMessenger.add(sender);
	}

	private void handleMessageUnRegisterClientListener(Message msg) {
		MaxxLogger.Debug("handleMessageUnRegisterClientListener");
		Messenger sender = msg.replyTo;
		m_listClientMessenger.remove(sender);
	}

	protected boolean hasClient(){
		return !m_listClientMessenger.isEmpty();
	}
	
	/**
	 * Merges the first param_count ids into the type's tracked set; the TreeSet drops duplicates
	 * and keeps the ids sorted. A missing array leaves the set unchanged.
	 */
	private void handleMessageRegisterClientDataSet(Message msg) {
		MaxxLogger.Debug("handleMessageRegisterClientDataSet");
		Bundle bundle = msg.getData();
		int[] parametersArray = bundle.getIntArray("param_array");
		int nCount = bundle.getInt("param_count");
		String strAlgType = bundle.getString("alg_type");

		if (parametersArray != null) {
			if(null == mAlgTypeToGuiParameters.get(strAlgType)){
				mAlgTypeToGuiParameters.put(strAlgType, new TreeSet<Integer>());
			}
			for (int parameterIndex = 0; parameterIndex < nCount; parameterIndex++) {
				mAlgTypeToGuiParameters.get(strAlgType).add(parametersArray[parameterIndex]);
			}
		}
	}

	private void handleMessageRequestUpdateClientEffectCreatedStatus(Message msg) {
		MaxxLogger.Debug("handleMessageRequestUpdateClientEffectCreatedStatus");
		String strAlgType = msg.getData().getString("alg_type");
		Messenger sender = msg.replyTo;

		ClientNotifyEffectCreatedOrReleased(strAlgType, sender);
	}
	
	private void handleMessageRequestUpdateClientEffectEnabledStatus(Message msg) {
		MaxxLogger.Debug("handleMessageRequestUpdateClientEffectEnabledStatus");
		Bundle bundle = msg.getData();
		String strAlgType = bundle.getString("alg_type");
		String strAlgName = bundle.getString("alg_name");
		Messenger sender = msg.replyTo;

		ClientNotifyEnableChanged(strAlgType, strAlgName, sender);
	}

	/**
	 * Sends the full tracked parameter list only to the requester.
	 */
	private void handleMessagePresetRequestUpdateClient(Message msg) {
		MaxxLogger.Debug("handleMessagePresetRequestUpdateClient");
		String strAlgType = msg.getData().getString("alg_type");

		ClientNotifyAllParametersChange(strAlgType, msg.replyTo);
	}

	/**
	 * A missing enabled key reads as false.
	 */
	private void handleMessageSetEnabled(Message msg) {
		MaxxLogger.Debug("handleMessageSetEnabled");
		Bundle bundle = msg.getData();
		Boolean bEnabled = bundle.getBoolean("enabled");
		String strAlgType = bundle.getString("alg_type");
		String strAlgName = bundle.getString("alg_name");
		EffectSetEnabled(strAlgType, strAlgName, bEnabled);
	}
	
	/**
	 * Recreates every effect; the type only labels the created notice.
	 */
	private void handleMessageCreateEffect(Message msg) {
		MaxxLogger.Debug("handleMessageCreateEffect");
		String strAlgType = msg.getData().getString("alg_type");
		createEffect(strAlgType);
	}
	
	/**
	 * Releases only the named type.
	 */
	private void handleMessageReleaseEffect(Message msg) {
		MaxxLogger.Debug("handleMessageReleaseEffect");
		String strAlgType = msg.getData().getString("alg_type");
		releaseEffect(strAlgType);
	}
	
	private void handleMessageSetSoundMode(Message msg) {
		MaxxLogger.Debug("handleMessageSetSoundMode");
		Bundle bundle = msg.getData();
		int nSoundMode = bundle.getInt("sound_mode");
		String strAlgType = bundle.getString("alg_type");
				
		EffectSetSoundMode(strAlgType, nSoundMode);
	}
	
	/**
	 * Client requests pass false for the force flag, so a request for the current mode is ignored.
	 */
	private void handleMessageSetOutputMode(Message msg) {
		MaxxLogger.Debug("handleMessageSetOutputMode");
		Bundle bundle = msg.getData();
		int nOutputMode = bundle.getInt("output_mode");
		String strAlgType = bundle.getString("alg_type");	
		
		EffectSetOutputMode(strAlgType, nOutputMode, false);
	}

	protected boolean handleMessageSetCustomOutputMode(Message msg) {
		MaxxLogger.Debug("handleMessageSetCustomOutputMode");
		Bundle bundle = msg.getData();
		int nOutputMode = bundle.getInt("output_mode");
		int nCustomOutputMode = bundle.getInt("custom_output_mode");
		String strCustomOutputModeName = bundle.getString("custom_output_mode_string");
		String strAlgType = bundle.getString("alg_type");

		return EffectSetCustomOutputMode(strAlgType, nOutputMode,
				nCustomOutputMode, strCustomOutputModeName);
	}

	protected void handleMessageGetCustomOutputMode(Message msg) {
		MaxxLogger.Debug("handleMessageGetCustomOutputMode");
		String strAlgType = msg.getData().getString("alg_type");
		ClientNotifyCustomOutputUpdate(strAlgType);
	}
	
	/**
	 * A missing tag defaults to 0, and the requester is left out of the resulting change notice.
	 */
	private void handleMessagePresetSetParameter(Message msg) {
		MaxxLogger.Debug("handleMessagePresetSetParameter");
		Bundle bundle = msg.getData();
		int nSoundMode = bundle.getInt("sound_mode");
		int nOutputMode = bundle.getInt("output_mode");
		int nTag = bundle.getInt("tag",0);

		int nParam = bundle.getInt("param");
		double dValue = bundle.getDouble("value");
		String strAlgType = bundle.getString("alg_type");

		EffectPresetSetParameter(strAlgType, nParam, dValue, nOutputMode, nSoundMode, nTag, msg.replyTo);
	}

	/**
	 * Passes the requester along so it is not sent back its own change.
	 */
	private boolean handleMessagePresetSetParameterArray(Message msg) {

		MaxxLogger.Debug("handleMessagePresetSetParameterArray");
		Bundle bundle = msg.getData();
		int nSoundMode = bundle.getInt("sound_mode");
		int nOutputMode = bundle.getInt("output_mode");
		int nTag = bundle.getInt("tag",0);

		int[] paramArray = bundle.getIntArray("param_array");
		double[] valueArray = bundle.getDoubleArray("value_array");
	
		String strAlgType = bundle.getString("alg_type");
		int nCount = bundle.getInt("param_count");
		return EffectPresetSetParameterArray(strAlgType, nCount, paramArray,
				valueArray, nOutputMode, nSoundMode, nTag, msg.replyTo);
	}

	/**
	 * Wraps the full reset in a smoothing bracket.
	 */
	private boolean handleMessageResetAllParameters(Message msg) {

		MaxxLogger.Debug("handleMessagePresetResetAllParameters");
		String strAlgType = msg.getData().getString("alg_type");
		EffectSetSmoothingBegin(strAlgType);
		boolean resetAllResult = EffectPresetResetAllParameters(strAlgType);
		EffectSetSmoothingEnd(strAlgType);
		return resetAllResult;
	}

	/**
	 * Brackets the reset with smoothing when it targets the current modes and the parameter is in
	 * mSmoothSet, the same rule EffectPresetSetParameterArray uses.
	 */
	private boolean handleMessagePresetResetParameter(Message msg) {

		MaxxLogger.Debug("handleMessagePresetResetParameter");
		Bundle bundle = msg.getData();
		int nSoundMode = bundle.getInt("sound_mode");
		int nOutputMode = bundle.getInt("output_mode");
		int nTag = bundle.getInt("tag",0);
		int nParam = bundle.getInt("param");
		String strAlgType = bundle.getString("alg_type");

		boolean bSmoothSetRelevant = ((m_EffectMode.getSoundMode() == nSoundMode || m_EffectMode.getSoundMode() == MaxxDefines.MODE_ALL || m_EffectMode.getSoundMode() == MaxxDefines.MODE_CURRENT)
				&& (m_EffectMode.getOutputMode() == nOutputMode || m_EffectMode.getOutputMode() == MaxxDefines.MODE_ALL || m_EffectMode.getOutputMode() == MaxxDefines.MODE_CURRENT))
				&& mSmoothSet.contains(nParam);
		if (bSmoothSetRelevant) {
			EffectSetSmoothingBegin(strAlgType);
		}
		boolean resetParameterResult = EffectPresetResetParameter(strAlgType, nParam, nOutputMode, nSoundMode, nTag);
		if (bSmoothSetRelevant) {
			EffectSetSmoothingEnd(strAlgType);
		}

		return resetParameterResult;
	}

	/**
	 * clear_base_preset becomes bResetAll for the native reset; smoothing follows the same rule as
	 * a multi-parameter set.
	 */
	private boolean handleMessagePresetResetParameterArray(Message msg) {

		MaxxLogger.Debug("handleMessagePresetResetParameterArray");
		Bundle bundle = msg.getData();
		int nSoundMode = bundle.getInt("sound_mode");
		int nOutputMode = bundle.getInt("output_mode");
		int nTag = bundle.getInt("tag", 0);
		int[] paramArray = bundle.getIntArray("param_array");
		int nCount = bundle.getInt("param_count");
		String strAlgType = bundle.getString("alg_type");
		boolean bClearBasePreset = bundle.getBoolean("clear_base_preset");

		boolean bSmoothing = false;
		boolean bSmoothSetRelevant = ((m_EffectMode.getSoundMode() == nSoundMode || m_EffectMode.getSoundMode() == MaxxDefines.MODE_ALL || m_EffectMode.getSoundMode() == MaxxDefines.MODE_CURRENT)
				&& (m_EffectMode.getOutputMode() == nOutputMode || m_EffectMode.getOutputMode() == MaxxDefines.MODE_ALL || m_EffectMode.getOutputMode() == MaxxDefines.MODE_CURRENT));
		if (bSmoothSetRelevant) {
			for(int parameter : paramArray){
				if (mSmoothSet.contains(parameter)) {
					bSmoothing = true;
					break;
				}
			}
		}
		if (bSmoothing) {
			EffectSetSmoothingBegin(strAlgType);
		}

		boolean resetParameterResult = EffectPresetResetParameterArray(strAlgType, nCount, paramArray, nOutputMode, nSoundMode, nTag, bClearBasePreset);
		if (bSmoothing) {
			EffectSetSmoothingEnd(strAlgType);
		}

		return resetParameterResult;
	}

	/**
	 * Replaces param_array and param_count in the request bundle with every tracked id for the
	 * type, then runs the array reset on that bundle, so the modes, tag and clear flag come from
	 * the request. Nothing happens when no ids are tracked.
	 */
	private boolean handleMessagePresetResetGuiParameters(Message msg) {
		MaxxLogger.Debug("handleMessagePresetResetGuiParameters");
		Bundle bundle = msg.getData();
		String strAlgType = bundle.getString("alg_type");
		if (mAlgTypeToGuiParameters.get(strAlgType) != null && mAlgTypeToGuiParameters.get(strAlgType).size() > 0)
		{
			int parametersCount = mAlgTypeToGuiParameters.get(strAlgType).size();
			int[] guiParameters = new int[parametersCount];
			Iterator<Integer> iter = mAlgTypeToGuiParameters.get(strAlgType).iterator();
			// TreeSet iteration is ascending, so for example {9, 2, 5} becomes [2, 5, 9].
			for (int i = 0; iter.hasNext(); i++) {
				guiParameters[i] = iter.next();
			}
		
			bundle.putInt("param_count", guiParameters.length);
			bundle.putIntArray("param_array", guiParameters);
			msg.setData(bundle);
			handleMessagePresetResetParameterArray(msg);
		}
		return false;
	}

	private boolean handleMessageSavePreset(Message msg) {
		MaxxLogger.Debug("handleMessageSavePreset");
		return SavePreset(msg.getData().getString("alg_type"));
	}

	private boolean handleMessageSaveUserPreset(Message msg) {
		MaxxLogger.Debug("handleMessageSaveUserPreset");
		return SaveUserPreset(msg.getData().getString("alg_type"));
	}

	/**
	 * Stores the flag, then lets the subclass show or hide notifications.
	 */
	private boolean handleMessageSetNotificationBarEnabled(Message msg) {
		MaxxLogger.Debug("handleMessageSetNotificationBarEnabled");
		Bundle bundle = msg.getData();
		String strAlgType = bundle.getString("alg_type");
		boolean bEnabled = bundle.getBoolean("enabled");
		m_SharedPreferences.get(strAlgType).edit().putBoolean("value_is_show_notification", bEnabled).commit();
		EnableNotifications(bEnabled);
		return true;
	}

	private boolean handleMessageGetNotificationBarEnabled(Message msg) {
		MaxxLogger.Debug("handleMessageGetNotificationBarEnabled");
		// Send to new client notify for current
		ClientNotifyNotificationBarEnabled(msg.getData().getString("alg_type"));
		return true;
	}

	private boolean handleMessageSetMaxxSenseEnabled(Message msg) {
		MaxxLogger.Debug("handleMessageSetMaxxSenseEnabled");
		Bundle bundle = msg.getData();
		String strAlgType = bundle.getString("alg_type");
		boolean bEnable = bundle.getBoolean("enabled");
		EffectSetMaxxSenseEnabled(strAlgType, bEnable);
		return true;
	}

	private boolean handleMessageGetMaxxSenseEnabled(Message msg) {
		MaxxLogger.Debug("handleMessageGetMaxxSenseEnabled");
		// Send to new client notify for current
		ClientNotifyMaxxSenseEnableChanged(msg.getData().getString("alg_type"));
		return true;
	}

	/**
	 * Setting the class loader lets the bundle unparcel the custom MaxxSenseAppInfo; returns false
	 * when there is no m_MaxxSense.
	 */
	private boolean handleMessageSetMaxxSenseApp(Message msg) {
		MaxxLogger.Debug("handleMessageSetMaxxSenseApp");
		boolean bResult = false;
		if (null != m_MaxxSense) {
			Bundle bundle = msg.getData();
			bundle.setClassLoader(getClassLoader());
			bundle.getString("alg_type");
			MaxxSenseAppInfo maxxSenseApp = (MaxxSenseAppInfo) bundle.getParcelable("maxxsense_app");
			m_MaxxSense.AddMapping(maxxSenseApp);
			bResult = true;
		}
		return bResult;
	}

	/**
	 * Sends the current app mapping to all clients, not only to the requester.
	 */
	private boolean handleMessageGetMaxxSenseApps(Message msg) {
		MaxxLogger.Debug("handleMessageGetMaxxSenseApps");
		boolean bResult = false;
		String strAlgType = msg.getData().getString("alg_type");
		if (null != m_MaxxSense) {
			bResult = true;
			ClientNotifyMaxxSenseRegisteredAppsChanged(strAlgType, m_MaxxSense.GetMapping());
		}
		return bResult;
	}

	/**
	 * Applies the new default right away by replaying the last app.
	 */
	private boolean handleMessageSetMaxxSenseDefaultSoundMode(Message msg) {
		MaxxLogger.Debug("handleMessageSetMaxxSenseDefaultSoundMode");
		boolean bResult = false;
		if (null != m_MaxxSense) {
			bResult = true;
			Bundle bundle = msg.getData();
			String strAlgType = bundle.getString("alg_type");
			int nSoundMode = bundle.getInt("sound_mode");
			m_MaxxSense.SetDefaultSoundMode(nSoundMode);
			UpdateMaxxSenseWithLastApp(strAlgType);
		}
		return bResult;
	}

	protected boolean handleMessageGetMaxxSenseDefaultSoundMode(Message msg) {
		MaxxLogger.Debug("handleMessageGetMaxxSenseDefaultSoundMode");
		boolean bResult = false;
		if (null != m_MaxxSense) {
			bResult = true;
			ClientNotifyMaxxSenseDefaultSoundModeChanged(msg.getData().getString("alg_type"), m_MaxxSense.GetDefaultSoundMode());
		}
		return bResult;
	}

	protected boolean handleMessageExportMaxxSenseDatabase(Message msg){
		MaxxLogger.Debug("handleMessageExportMaxxSenseDatabase");
		boolean bResult = false;
		if (null != m_MaxxSense) {
			bResult = true;
			m_MaxxSense.Export();
		}
		return bResult;
	}

	protected boolean handleMessageImportMaxxSenseDatabase(Message msg){
		MaxxLogger.Debug("handleMessageImportMaxxSenseDatabase");
		boolean bResult = false;
		if (null != m_MaxxSense) {
			bResult = true;
			m_MaxxSense.Import();
		}
		return bResult;
	}

	/**
	 * Lets a client open or close a smoothing bracket around its own series of changes; any other
	 * state value is ignored.
	 */
	protected void handleMessageSmoothing(Message msg){
		MaxxLogger.Debug("handleMessageSmoothing");
		Bundle bundle = msg.getData();
		String strAlgType = bundle.getString("alg_type");
		int nSmoothingModeState = bundle.getInt("smoothing_mode_state");
		if(nSmoothingModeState == MaxxDefines.SMOOTHING_MODE_STATE_BEGIN){
			EffectSetSmoothingBegin(strAlgType);
		} else if(nSmoothingModeState == MaxxDefines.SMOOTHING_MODE_STATE_END) {
			EffectSetSmoothingEnd(strAlgType);
		}
	}

	protected void handleMessageGetMaxxSenseCurrentApp(Message msg) {
		MaxxLogger.Debug("handleMessageGetMaxxSenseCurrentApp");
		ClientNotifyCurrentAppChanged(msg.getData().getString("alg_type"), mCurrentMaxxSenseAppInfo);
	}

	private boolean handleMessageSetJackSenseEnabled(Message msg) {
		MaxxLogger.Debug("handleMessageSetJackSenseEnabled");
		Bundle bundle = msg.getData();
		boolean bEnable = bundle.getBoolean("enabled");
		EffectSetJackSenseEnabled(bundle.getString("alg_type"), bEnable);
		return true;
	}

	private boolean handleMessageGetJackSenseEnabled(Message msg) {
		MaxxLogger.Debug("handleMessageGetJackSenseEnabled");
		ClientNotifyJackSenseEnabledChanged(msg.getData().getString("alg_type"));
		return true;
	}
	
	private boolean handleMessageSetTag(Message msg){
		MaxxLogger.Debug("handleMessageSetTag");
		Bundle bundle = msg.getData();
		String strAlgType = bundle.getString("alg_type");
		int nTag = bundle.getInt("tag");
		int nOutputMode = bundle.getInt("output_mode");
		int nSoundMode = bundle.getInt("sound_mode");

		return EffectSetTag(strAlgType, nTag, nOutputMode, nSoundMode);
	}

	private boolean handleMessageSetTagEx(Message msg){
		MaxxLogger.Debug("handleMessageSetTagEx");
		Bundle bundle = msg.getData();
		String strAlgType = bundle.getString("alg_type");
		int nTag = bundle.getInt("tag");
		int nTagDisable = bundle.getInt("tag_disable");
		int nOutputMode = bundle.getInt("output_mode");
		int nSoundMode = bundle.getInt("sound_mode");

		return EffectSetTagEx(strAlgType, nTagDisable, nTag, nOutputMode, nSoundMode);
	}
	
	/**
	 * The tag is read for the current resolved modes; a tag of -2 is treated as no result and
	 * nothing is sent.
	 */
	private boolean handleMessageGetTag(Message msg){
		MaxxLogger.Debug("handleMessageGetTag");
		boolean bResult = false;
		String strAlgType = msg.getData().getString("alg_type");
		
		int nTag = EffectGetTag(strAlgType, m_EffectMode.getOutputMode(), m_EffectMode.getSoundMode());
		
		if(-2 != nTag){
			bResult = true;
			ClientNotifyTagUpdated(strAlgType, nTag);
		}
		return bResult;
	}

	private boolean handleMessageGetSupportedTag(Message msg) {
		MaxxLogger.Debug("handleMessageGetSupportedTag");
		boolean bResult = false;
		String strAlgType = msg.getData().getString("alg_type");

		int nSupportedTag = EffectGetSupportedTag(strAlgType, m_EffectMode.getOutputMode(), m_EffectMode.getSoundMode());
		MaxxLogger.Debug("handleMessageGetSupportedTag, tag = " + nSupportedTag);
		if(-2 != nSupportedTag) {
			bResult = true;
			ClientNotifySupportedTagUpdated(strAlgType, nSupportedTag);
		}
		return bResult;
	}

	/**
	 * Makes two native calls: first for the count, then for values and names in arrays of that
	 * size. A zero count or a size mismatch sends nothing.
	 */
	private boolean handleMessageGetSupportedOutputModeNames(Message msg) {
		MaxxLogger.Debug("handleMessageGetSupportedOutputModeNames");
		boolean bResult = false;
		String strAlgType = msg.getData().getString("alg_type");
		int currentNumberOfOutputModes = EffectGetSupportedOutputModeCount(strAlgType);
		MaxxLogger.Debug("handleMessageGetSupportedOutputModeNames, outputModeCount = " + currentNumberOfOutputModes);
		if(currentNumberOfOutputModes != 0) {
			int[] outputModeValues = new int[currentNumberOfOutputModes];
			String[] outputModeNames = new String[currentNumberOfOutputModes];
			if(EffectGetSupportedOutputModeNames(strAlgType, currentNumberOfOutputModes, outputModeValues, outputModeNames)) {
				bResult = true;
				ClientNotifySupportedOutputModeNamesUpdated(strAlgType, currentNumberOfOutputModes, outputModeValues, outputModeNames);
			}
		}

		return bResult;
	}

	private boolean handleMessageSetOrientationEnabled(Message msg) {
		MaxxLogger.Debug("handleMessageSetOrientationEnabled");
		Bundle bundle = msg.getData();
		String strAlgType = bundle.getString("alg_type");
		boolean bEnable = bundle.getBoolean("enabled");
		return EffectSetOrientationEnable(strAlgType, bEnable);
	}
	
	private boolean handleMessageGetOrientationEnabled(Message msg) {
		MaxxLogger.Debug("handleMessageGetOrientationEnabled");
		// Send to new client notify for current
		ClientNotifyOrientationEnableChanged(msg.getData().getString("alg_type"));
		return true;
	}
	
	/**
	 * Reports the stored flag, defaulting to true, rather than the live detection state.
	 */
	protected void ClientNotifyJackSenseEnabledChanged(String strAlgType) {
		Bundle paramsBundle = new Bundle();
		
		paramsBundle.putBoolean("enabled", m_SharedPreferences.get(strAlgType).getBoolean("value_is_jack_sense_enabled", DEFAULT_JACK_SENSE_ENABLED));
		paramsBundle.putString("alg_type", strAlgType);
		Message msg = Message.obtain(null, MaxxDefines.MSG_TO_GUI_UPDATE_JACK_SENSE_ENABLED);
		msg.setData(paramsBundle);
		sendMessage(msg);
	}
	
	protected void ClientNotifyMaxxSenseEnableChanged(String strAlgType) {
		Bundle paramsBundle = new Bundle();
		
		paramsBundle.putBoolean("enabled", m_SharedPreferences.get(strAlgType).getBoolean("value_is_maxx_sense_enabled", DEFAULT_MAXXSENSE_ENABLED));
		paramsBundle.putString("alg_type", strAlgType);
		Message msg = Message.obtain(null, MaxxDefines.MSG_TO_GUI_UPDATE_MAXXSENSE_ENABLED);
		msg.setData(paramsBundle);
		sendMessage(msg);
	}

	protected void ClientNotifyMaxxSenseDefaultSoundModeChanged(String strAlgType, int nSoundMode) {
		Bundle paramsBundle = new Bundle();
		paramsBundle.putInt("sound_mode", nSoundMode);
		paramsBundle.putString("alg_type", strAlgType);
		Message msg = Message.obtain(null, MaxxDefines.MSG_TO_GUI_UPDATE_MAXXSENSE_DEFAULT_SOUNDMODE);
		msg.setData(paramsBundle);
		sendMessage(msg);
	}

	protected void ClientNotifyMaxxSenseRegisteredAppsChanged(String strAlgType, MaxxSenseAppInfo[] maxxSenseAppInfos){
		Bundle paramsBundle = new Bundle();
		paramsBundle.putParcelableArray("maxxsense_apps", maxxSenseAppInfos);
		paramsBundle.putString("alg_type", strAlgType);
		Message msg = Message.obtain(null, MaxxDefines.MSG_TO_GUI_UPDATE_MAXXSENSE_REGISTERED_APPS);
		msg.setData(paramsBundle);
		sendMessage(msg);
	}

	protected void ClientNotifyCurrentAppChanged(String strAlgType, MaxxSenseAppInfo maxxSenseApp) {
		Bundle paramsBundle = new Bundle();
		paramsBundle.putString("alg_type", strAlgType);
		paramsBundle.putParcelable("maxxsense_app", maxxSenseApp);
		Message msg = Message.obtain(null, MaxxDefines.MSG_TO_GUI_UPDATE_MAXXSENSE_CURRENT_APP);
		msg.setData(paramsBundle);
		sendMessage(msg);
	}

	/**
	 * Loads the new preset with no user preset, then reads its active modes into a scratch
	 * EffectMode so that m_EffectMode keeps its output mode. A different sound mode is adopted,
	 * stored and pushed to clients. All custom output mappings are cleared locally and in
	 * preferences, and clients are sent the now-empty mapping.
	 */
	protected boolean handleMessageSetMPS(Message msg) {
		MaxxLogger.Debug("handleMessageSetMPS");
		Bundle bundle = msg.getData();
		String strAlgType = bundle.getString("alg_type");
		boolean bResult = EffectLoadPreset(strAlgType, bundle.getString("mps"), "");

		if (bResult) {
			EffectMode effectMode = new EffectMode();
			if (EffectPresetGetActive(strAlgType, effectMode)) {
				int nSoundMode = effectMode.getSoundMode();

				if (nSoundMode != m_EffectMode.getSoundMode()) {
					m_EffectMode.setSoundMode(nSoundMode);
					m_SharedPreferences.get(strAlgType).SetSoundMode(nSoundMode);

					ClientNotifyAllParametersChange(strAlgType);
				}
				m_EffectMode.clearAllCustomOutputMode();
				m_SharedPreferences.get(strAlgType).ClearAllCustomOutputModeMapping();
				ClientNotifyCustomOutputUpdate(strAlgType);
			}

		}
		return bResult;
	}

	/**
	 * Reports the fixed name default.mps, not a path read from any state.
	 */
	protected boolean handleMessageGetMPS(Message msg) {
		MaxxLogger.Debug("handleMessageGetMPS");
		// Send to new client notify for current
		ClientNotifyMPSChanged(msg.getData().getString("alg_type"), "default.mps");
		return true;
	}
	
	/**
	 * Resets all parameters, then maps each stored custom output mode back to itself. For example,
	 * stored 2 -> 5 resolves 2 to 5, so EffectSetCustomOutputMode(type, 2, 2) goes through to
	 * native code. The stored and local maps are then cleared, and m_MaxxSense reloads from the
	 * ini file and takes the default sound mode.
	 */
	protected boolean handleMessageResetFactorySettings(Message msg) {
		MaxxLogger.Debug("handleMessageResetFactorySettings");
		String strAlgType = msg.getData().getString("alg_type");
		EffectPresetResetAllParameters(strAlgType);
		for (Integer customOutputMode : m_SharedPreferences.get(strAlgType).GetAllCustomOutputModeAndDeviceName().keySet()) {
			EffectSetCustomOutputMode(strAlgType, customOutputMode, customOutputMode);
		}
		m_SharedPreferences.get(strAlgType).ClearAllCustomOutputModeMapping();
		m_EffectMode.clearAllCustomOutputMode();
		if (null != m_MaxxSense) {
			m_MaxxSense.LoadFromIni(mConf.getIniReader(), true);
			m_MaxxSense.SetDefaultSoundMode(MaxxDefines.SOUNDMODE_DEFAULT);
		}

		return true;
		
	}

	private void ClientNotifyNotificationBarEnabled(String strAlgType) {
		Bundle paramsBundle = new Bundle();
		paramsBundle.putBoolean("enabled", m_SharedPreferences.get(strAlgType).GetIsShowNotification());
		paramsBundle.putString("alg_type", strAlgType);
		Message msg = Message.obtain(null, MaxxDefines.MSG_TO_GUI_UPDATE_NOTIFICATION_BAR_ENABLED);
		msg.setData(paramsBundle);
		sendMessage(msg);
	}

	protected void ClientNotifyErrorOccurred(String strAlgType, String strErrorMsg) {
		Bundle paramsBundle = new Bundle();
		paramsBundle.putString("alg_type", strAlgType);
		paramsBundle.putString("error_string", strErrorMsg);
		Message msg = Message.obtain(null, MaxxDefines.MSG_TO_GUI_OCCUR_ERROR);
		msg.setData(paramsBundle);
		sendMessage(msg);
	}

	protected void ClientNotifyMPSChanged(String strAlgType, String strMPS) {
		Bundle paramsBundle = new Bundle();
		paramsBundle.putString("alg_type", strAlgType);
		paramsBundle.putString("mps", strMPS);
		Message msg = Message.obtain(null, 11);
		msg.setData(paramsBundle);
		sendMessage(msg);
	}
	
	protected void ClientNotifyTagUpdated(String strAlgType, int tag ) {
		Bundle paramsBundle = new Bundle();
		paramsBundle.putString("alg_type", strAlgType);
		paramsBundle.putInt("tag", tag);
		Message msg = Message.obtain(null, MaxxDefines.MSG_TO_GUI_UPDATE_TAG);
		msg.setData(paramsBundle);
		sendMessage(msg);
	}

	protected void ClientNotifySupportedTagUpdated(String strAlgType, int tag) {
		Bundle paramsBundle = new Bundle();
		paramsBundle.putString("alg_type", strAlgType);
		paramsBundle.putInt("tag", tag);
		Message msg = Message.obtain(null, MaxxDefines.MSG_TO_GUI_UPDATE_SUPPORTED_TAG);
		msg.setData(paramsBundle);
		sendMessage(msg);
	}

	protected void ClientNotifySupportedOutputModeNamesUpdated(String strAlgType, int outputModeCount, int[] outputModeValues, String[] outputModeNames) {
		Bundle paramsBundle = new Bundle();
		paramsBundle.putString("alg_type", strAlgType);
		paramsBundle.putInt("output_mode_count", outputModeCount);
		paramsBundle.putIntArray("output_mode_values", outputModeValues);
		paramsBundle.putStringArray("output_mode_names", outputModeNames);
		Message msg = Message.obtain(null, MaxxDefines.MSG_TO_GUI_UPDATE_SUPPORTED_OUTPUT_MODE_NAMES);
		msg.setData(paramsBundle);
		sendMessage(msg);
	}
	
	
	protected void ClientNotifyOrientationEnableChanged(String strAlgType) {
		Bundle paramsBundle = new Bundle();
		paramsBundle.putBoolean("enabled", m_SharedPreferences.get(strAlgType).getBoolean("value_is_orientation_enabled", DEFAULT_ORIENTATION_ENABLED));
		paramsBundle.putString("alg_type", strAlgType);
		Message msg = Message.obtain(null, MaxxDefines.MSG_TO_GUI_UPDATE_ORIENTATION_ENABLED);
		msg.setData(paramsBundle);
		sendMessage(msg);
	}
	
	/**
	 * Flattens the stored mapping into three parallel arrays filled in a single pass, so index i
	 * refers to the same entry in each array. HashMap order is not defined, so the arrays are in
	 * no particular order; an empty mapping yields empty arrays.
	 */
	protected void ClientNotifyCustomOutputUpdate(String strAlgType) {
		MaxxLogger.Debug("ClientNotifyCustomOutputUpdate() called with: "
				+ "algType = [" + strAlgType + "]");
		StringBuilder sbKeyBuilder = new StringBuilder("");
		HashMap<Integer, Pair<Integer, String>> mapCustomOutputMode = m_SharedPreferences.get(strAlgType).GetAllCustomOutputModeAndDeviceName();

		int[] anKey = new int[mapCustomOutputMode.size()];
		int[] anCustomMode = new int[mapCustomOutputMode.size()];
		String[] astrCustomOutputModeString = new String[mapCustomOutputMode.size()];
		int i = 0;

		for (int keyOutputMode : mapCustomOutputMode.keySet()) {
			anKey[i] = keyOutputMode;
			anCustomMode[i] = mapCustomOutputMode.get(keyOutputMode).first;
			astrCustomOutputModeString[i] = mapCustomOutputMode.get(keyOutputMode).second;
			i++;
		}
		Bundle paramsBundle = new Bundle();
		paramsBundle.putString("alg_type", strAlgType);
		paramsBundle.putIntArray("output_mode", anKey);
		paramsBundle.putIntArray("custom_output_mode", anCustomMode);
		paramsBundle.putStringArray("custom_output_mode_string", astrCustomOutputModeString);
		Message msg = Message.obtain(null, MaxxDefines.MSG_TO_GUI_UPDATE_CUSTOM_OUTPUT_MODE);
		msg.setData(paramsBundle);
		sendMessage(msg);
	}

	/**
	 * Runs under m_Mutex through ServiceMessageHandler and may be overridden by subclasses;
	 * unknown codes are ignored and the handlers' return values are dropped.
	 */
	protected void HandleMessage(Message msg) {

		switch (msg.what) {
		case MaxxDefines.MSG_TO_SERVICE_REGISTER_MESSENGER:
			handleMessageRegisterClientListener(msg);
			break;

		case MaxxDefines.MSG_TO_SERVICE_UNREGISTER_MESSENGER:
			handleMessageUnRegisterClientListener(msg);
			break;
			
		case MaxxDefines.MSG_TO_SERVICE_REGISTER_CLIENT_DATA_SET:
			handleMessageRegisterClientDataSet(msg);
			break;

		case MaxxDefines.MSG_TO_SERVICE_PRESET_REQUEST_UPDATE_CLIENT:
			handleMessagePresetRequestUpdateClient(msg);
			break;

		case MaxxDefines.MSG_TO_SERVICE_SET_ENABLED:
			handleMessageSetEnabled(msg);
			break;
			
		case MaxxDefines.MSG_TO_SERVICE_SET_OUTPUTMODE:
			handleMessageSetOutputMode(msg);
			break;
			
		case MaxxDefines.MSG_TO_SERVICE_SET_CUSTOM_OUTPUTMODE:
			handleMessageSetCustomOutputMode(msg);
			break;
			
		case MaxxDefines.MSG_TO_SERVICE_GET_CUSTOM_OUTPUTMODE:
			handleMessageGetCustomOutputMode(msg);
			break;
			
		case MaxxDefines.MSG_TO_SERVICE_SET_SOUNDMODE:
			handleMessageSetSoundMode(msg);
			break;
	// --------------------- PRESET
	// ---------------------------------------------------------------------

		case MaxxDefines.MSG_TO_SERVICE_PRESET_SET_PARAMETER:
			handleMessagePresetSetParameter(msg);
			break;
			
		case MaxxDefines.MSG_TO_SERVICE_PRESET_GET_PARAMETER_ARRAY:
			handleMessagePresetGetParameterArray(msg);
			break;

		case MaxxDefines.MSG_TO_SERVICE_PRESET_SET_PARAMETER_ARRAY:
			handleMessagePresetSetParameterArray(msg);
			break;

		case MaxxDefines.MSG_TO_SERVICE_RESET_ALL_PARAMETERS:
			handleMessageResetAllParameters(msg);
			break;

		case MaxxDefines.MSG_TO_SERVICE_PRESET_RESET_PARAMETER:
			handleMessagePresetResetParameter(msg);
			break;

		case MaxxDefines.MSG_TO_SERVICE_PRESET_RESET_PARAMETER_ARRAY:
			handleMessagePresetResetParameterArray(msg);
			break;

		case MaxxDefines.MSG_TO_SERVICE_SET_MPS:
			handleMessageSetMPS(msg);
			break;

		case MaxxDefines.MSG_TO_SERVICE_GET_MPS:
			handleMessageGetMPS(msg);
			break;

		case MaxxDefines.MSG_TO_SERVICE_SAVE_PRESET:
			handleMessageSavePreset(msg);
			break;

		case MaxxDefines.MSG_TO_SERVICE_SAVE_USER_PRESET:
			handleMessageSaveUserPreset(msg);
			break;		
			
	// --------------------- MAXXSENSE ENABLE / NOTIFICATION
	// ---------------------------------------------------------------------		
		case MaxxDefines.MSG_TO_SERVICE_SET_MAXXSENSE_ENABLED:
			handleMessageSetMaxxSenseEnabled(msg);
			break;

		case MaxxDefines.MSG_TO_SERVICE_GET_MAXXSENSE_ENABLED:
			handleMessageGetMaxxSenseEnabled(msg);
			break;

		case MaxxDefines.MSG_TO_SERVICE_SET_NOTIFICATION_BAR_ENABLED:
			handleMessageSetNotificationBarEnabled(msg);
			break;

		case MaxxDefines.MSG_TO_SERVICE_GET_NOTIFICATION_BAR_ENABLED:
			handleMessageGetNotificationBarEnabled(msg);
			break;
	// --------------------- SRS
	// ---------------------------------------------------------------------
		case MaxxDefines.MSG_TO_SERVICE_SET_MAXXSENSE_DEFAULT_SOUNDMODE:
			handleMessageSetMaxxSenseDefaultSoundMode(msg);
			break;

		case MaxxDefines.MSG_TO_SERVICE_GET_MAXXSENSE_DEFAULT_SOUNDMODE:
			handleMessageGetMaxxSenseDefaultSoundMode(msg);
			break;

		case MaxxDefines.MSG_TO_SERVICE_SET_MAXXSENSE_APP:
			handleMessageSetMaxxSenseApp(msg);
			break;
			
		case MaxxDefines.MSG_TO_SERVICE_GET_MAXXSENSE_APPS:
			handleMessageGetMaxxSenseApps(msg);
			break;
			
		case MaxxDefines.MSG_TO_SERVICE_GET_MAXXSENSE_CURRENT_APP:
			handleMessageGetMaxxSenseCurrentApp(msg);
			break;

		case MaxxDefines.MSG_TO_SERVICE_EXPORT_MAXXSENSE_DATABASE:
			handleMessageExportMaxxSenseDatabase(msg);
			break;
			
		case MaxxDefines.MSG_TO_SERVICE_IMPORT_MAXXSENSE_DATABASE:
			handleMessageImportMaxxSenseDatabase(msg);
			break;
			
	// --------------------- FACTORY DEFAULT
	// ---------------------------------------------------------------------
		case MaxxDefines.MSG_TO_SERVICE_RESET_FACTORY_SETTINGS:
			handleMessageResetFactorySettings(msg);
			break;
		
	// --------------------- SMOOTHING SET
	// ---------------------------------------------------------------------
		case MaxxDefines.MSG_TO_SERVICE_SMOOTHING:
			handleMessageSmoothing(msg);
			break;
		
	// --------------------- PRESET GUI RESET
	// ---------------------------------------------------------------------
		case MaxxDefines.MSG_TO_SERVICE_PRESET_RESET_GUI_PARAMETERS:
			handleMessagePresetResetGuiParameters(msg);
			break;
			
		case MaxxDefines.MSG_TO_SERVICE_SET_TAG:
			handleMessageSetTag(msg);
			break;
			
		case MaxxDefines.MSG_TO_SERVICE_SET_TAG_EX:
			handleMessageSetTagEx(msg);
			break;
			
		case MaxxDefines.MSG_TO_SERVICE_GET_TAG:
			handleMessageGetTag(msg);
			break;

		case MaxxDefines.MSG_TO_SERVICE_GET_SUPPORTED_TAG:
			handleMessageGetSupportedTag(msg);
			break;

		case MaxxDefines.MSG_TO_SERVICE_GET_SUPPORTED_OUTPUT_MODE_NAMES:
			handleMessageGetSupportedOutputModeNames(msg);
			break;

		case MaxxDefines.MSG_TO_SERVICE_CREATE_EFFECT:
			handleMessageCreateEffect(msg);
			break;

		case MaxxDefines.MSG_TO_SERVICE_RELEASE_EFFECT:
			handleMessageReleaseEffect(msg);
			break;
			
		case MaxxDefines.MSG_TO_SERVICE_GET_EFFECT_CREATED_STATUS:
			handleMessageRequestUpdateClientEffectCreatedStatus(msg);
			break;
		
	    case MaxxDefines.MSG_TO_SERVICE_GET_ENABLED_STATUS:
			handleMessageRequestUpdateClientEffectEnabledStatus(msg);
			break;

	// --------------------- JACK SENSE
	// ---------------------------------------------------------------------	        
		case MaxxDefines.MSG_TO_SERVICE_SET_JACK_SENSE_ENABLED:
			handleMessageSetJackSenseEnabled(msg);
			break;

		case MaxxDefines.MSG_TO_SERVICE_GET_JACK_SENSE_ENABLED:
			handleMessageGetJackSenseEnabled(msg);
			break;		
			
	// --------------------- ORIENTATION
	// ---------------------------------------------------------------------		
			case MaxxDefines.MSG_TO_SERVICE_SET_ORIENTATION_ENABLED:
				handleMessageSetOrientationEnabled(msg);
				break;			
			
			case MaxxDefines.MSG_TO_SERVICE_GET_ORIENTATION_ENABLED:
				handleMessageGetOrientationEnabled(msg);
				break;
				
	// --------------------- DEFAULT
	// ---------------------------------------------------------------------
		default:
			break;
		}
	}

	private void ClientSendAck(Message msgin) {
		MaxxLogger.Info("Entering");
		boolean bSync = (msgin.arg1 == 1);

		if (bSync) {
			msgin.what = MaxxDefines.MSG_TO_GUI_ACK_OK;
			MaxxLogger.Info("replying to sync msg");
			sendMessage(msgin.replyTo, msgin);
		}
	}

	/**
	 * Sends only the changed ids and values, together with the current modes, custom name and tag,
	 * to each client other than the sender. The sender is matched by comparing toString values,
	 * and the tag is read again for each client inside the loop.
	 */
	protected void ClientNotifyParametersChange(String algType, int[] pt, double[] val,
			Messenger sender) {

		if (m_listClientMessenger.size() > 0) {

			for (Messenger clientMessenger : m_listClientMessenger) {

				if (null != clientMessenger) {

					MaxxLogger.Debug("client " + clientMessenger + " sender " + sender);
					if ((null != sender)
							&& (clientMessenger.toString().equals(sender
									.toString()))) {
						continue;
					}
					int nTag = EffectGetTag(
							algType, m_EffectMode.getOutputMode(),
							m_EffectMode.getSoundMode());
					Bundle paramsBundle = new Bundle();
					paramsBundle.putInt("param_count", pt.length);
					paramsBundle.putIntArray("param_array", pt);
					paramsBundle.putDoubleArray("value_array", val);
					paramsBundle.putInt("output_mode",
							m_EffectMode.getOutputMode());
					paramsBundle.putInt("base_output_mode",
							m_EffectMode.getBaseOutputMode());
					paramsBundle.putString("custom_output_mode_string",
							m_EffectMode.getOutputModeString());

					paramsBundle.putInt("sound_mode",
							m_EffectMode.getSoundMode());
					paramsBundle.putInt("tag", nTag);
					paramsBundle.putString("alg_type", algType);

					Message msg = Message.obtain(null, MaxxDefines.MSG_TO_GUI_UPDATE_DATA_SET);
					msg.setData(paramsBundle);
					sendMessage(clientMessenger, msg);
				}
			}
		}
	}

	/**
	 * Refreshes three fixed algorithm types in turn; each call returns early if that type has no
	 * tracked ids.
	 */
	protected void ClientNotifyAllParametersChange(){
		ClientNotifyAllParametersChange("MaxxMobile2");
		ClientNotifyAllParametersChange("MaxxAudio3");
		ClientNotifyAllParametersChange("MaxxVoice3Proxy");
	}

	/**
	 * Returns without sending when there are no clients or no tracked ids for the type. Otherwise
	 * it reads current values for all tracked ids with tag 0, subtype ignored and partial results
	 * allowed, and sends them with the current modes to the given Messenger or to all clients.
	 */
	protected void ClientNotifyAllParametersChange(String algType, Messenger sender) {

		MaxxLogger.Debug("ClientNotifyAllParametersChange");

		if(!(m_listClientMessenger.size() > 0 && mAlgTypeToGuiParameters.get(algType) != null && mAlgTypeToGuiParameters.get(algType).size() > 0)){
			return;
		}
		int parametersCount = mAlgTypeToGuiParameters.get(algType).size();
		int[] guiParameters = new int[parametersCount];
		Iterator<Integer> iter = mAlgTypeToGuiParameters.get(algType).iterator();
		for (int i = 0; iter.hasNext(); i++) {
			guiParameters[i] = iter.next();
		}

		double[] dValueArray = new double[mAlgTypeToGuiParameters.get(algType).size()];
		int nTag = EffectGetTag(algType, m_EffectMode.getOutputMode(), m_EffectMode.getSoundMode());

		// Values are read for the custom-resolved output mode, while base_output_mode in the
		// bundle carries the unmapped mode.
		EffectPresetGetParameterArray(algType, guiParameters.length, guiParameters, dValueArray, m_EffectMode.getOutputMode(), m_EffectMode.getSoundMode(), 0, true, false);

		Bundle paramsBundle = new Bundle();
		paramsBundle.putInt("param_count", guiParameters.length);
		paramsBundle.putIntArray("param_array", guiParameters);
		paramsBundle.putDoubleArray("value_array", dValueArray);
		paramsBundle.putInt("output_mode",m_EffectMode.getOutputMode());
		paramsBundle.putInt("base_output_mode",m_EffectMode.getBaseOutputMode());
		paramsBundle.putString("custom_output_mode_string", m_EffectMode.getOutputModeString());
		paramsBundle.putInt("sound_mode",m_EffectMode.getSoundMode());
		paramsBundle.putInt("tag", nTag);
		paramsBundle.putString("alg_type", algType);

		Message msg = Message.obtain(null, MaxxDefines.MSG_TO_GUI_UPDATE_DATA_SET);
		msg.setData(paramsBundle);

		if (null == sender) {
			sendMessage(msg);
		} else {
			sendMessage(sender, msg);
		}
	}

	/**
	 * Answers only the requester. The client's value_array is used as the output buffer, so it
	 * must be at least as long as param_array; subtype combined defaults to true and must-find-all
	 * to false. The reply repeats the request fields and adds is_jni_success.
	 */
	private void handleMessagePresetGetParameterArray(Message msgIn) {
		MaxxLogger.Debug("handleMessagePresetGetParameterArray");
		Bundle msgBundle = msgIn.getData();
		String strAlgType = msgBundle.getString("alg_type");
		int[] arnIndex = msgBundle.getIntArray("param_array");
		double[] adVal = msgBundle.getDoubleArray("value_array");
		int nOutputMode = msgBundle.getInt("output_mode");
		int nSoundMode = msgBundle.getInt("sound_mode");
		int nTag = msgBundle.getInt("tag",0);
		boolean bSubTypeCombined = msgBundle.getBoolean("is_subtype_combined", true);
		boolean bMustFindAll = msgBundle.getBoolean("must_find_all_params", false);

		boolean bResult = EffectPresetGetParameterArray(strAlgType,
				arnIndex.length, arnIndex, adVal, nOutputMode, nSoundMode, nTag,
				bSubTypeCombined, bMustFindAll);

		Bundle paramsBundle = new Bundle();
		paramsBundle.putBoolean("is_jni_success", bResult);

		paramsBundle.putString("alg_type", strAlgType);
		paramsBundle.putIntArray("param_array", arnIndex);
		paramsBundle.putDoubleArray("value_array", adVal);

		paramsBundle.putInt("output_mode", nOutputMode);
		paramsBundle.putInt("sound_mode", nSoundMode);
		paramsBundle.putInt("tag", nTag);
		paramsBundle.putBoolean("is_subtype_combined", bSubTypeCombined);

		Message msg = Message.obtain(null, MaxxDefines.MSG_TO_GUI_PRESET_GET_PARAMETER_ARRAY_RESPONSE);
		msg.setData(paramsBundle);
		// reply only to the requesting client
		sendMessage(msgIn.replyTo, msg);

	}

	protected void ClientNotifyAllParametersChange(String algType) {
		ClientNotifyAllParametersChange(algType, null);
	}


	/**
	 * A null Messenger counts as success with nothing sent. Message.obtain(msg) sends a copy, so
	 * the caller's message can be reused for other clients.
	 */
	protected boolean sendMessage(Messenger clientMessenger, Message msg) {
		boolean bSuccess = true;
		if (null != clientMessenger) {
			try {
				clientMessenger.send(Message.obtain(msg));
			} catch (RemoteException e) {
				MaxxLogger.Error(e);
				bSuccess = false;
			}
		}
		return bSuccess;
	}

	/**
	 * Synchronized on the service object. Each client gets its own copy of msg, and a client whose
	 * send throws RemoteException is removed through the iterator, which avoids a
	 * ConcurrentModificationException during the loop.
	 */
	protected synchronized void sendMessage(Message msg) {
		
		Iterator<Messenger> i = m_listClientMessenger.iterator();

		while (i.hasNext()) {

			Messenger clientMessenger = i.next();
			if (null != clientMessenger) {
				try {
					clientMessenger.send(Message.obtain(msg));
				} catch (RemoteException e) {
					MaxxLogger.Error(e);
					// if we get a dead object we need to remove
					i.remove();
				}
			}
		}
	}

	/**
	 * Stores the flag and replays the last app only when native code accepts the change.
	 */
	protected boolean EffectSetMaxxSenseEnabled(String algType, boolean bEnable) {
		MaxxLogger.Debug("EffectSetMaxxSenseEnabled: " + bEnable);
		boolean bResult = false;
		try {
			bResult = JniEffectSetMaxxSenseEnabled(AlgTypeToHandle(algType), bEnable);
		} catch (Exception e) {
			MaxxLogger.Error(e);
		}

		if (bResult) {
			m_SharedPreferences.get(algType).edit().putBoolean("value_is_maxx_sense_enabled", bEnable).commit();
			if(null != m_MaxxSense){
				UpdateMaxxSenseWithLastApp(algType);
			}
		}
		
		return bResult;
	}

	/**
	 * Stores the flag and updates detection before the native call, so both change even if native
	 * code fails. Requires m_OutputDetection from postEffectInitialize; turning jack sense on
	 * re-reads the route at once.
	 */
	protected boolean EffectSetJackSenseEnabled(String strAlgType, boolean bEnable) {
		MaxxLogger.Debug("EffectSetJackSenseEnabled: " + bEnable);
		m_SharedPreferences.get(strAlgType).edit().putBoolean("value_is_jack_sense_enabled", bEnable).commit();
		m_OutputDeviceDetectionEnable = bEnable;
		m_OutputDetection.setJackSenseEnabled(m_OutputDeviceDetectionEnable);

        if (m_OutputDeviceDetectionEnable) {
            m_OutputDetection.updateOutputModeFromAudioSystem();
        }
		boolean bResult = false;
		try {
			bResult = JniEffectSetOutputDeviceDetectionEnabled(AlgTypeToHandle(strAlgType),bEnable);
		} catch (Exception e) {
			MaxxLogger.Error(e);
		}

		return bResult;
	}
	
	/**
	 * Creates ten files numbered 1 to 10, such as recording3_out.wav, each opened to all users; a
	 * failure on one file is logged and the loop continues.
	 */
	private void CreateRecordingFiles(String strFileName, boolean bOutput) {
		String strPostfix;
		if(bOutput) {
			strPostfix = RECORDING_OUT_POSTFIX;
		} else {
			strPostfix = RECORDING_IN_POSTFIX;
		}
		
		for(int nCounter = 1; nCounter <= 10; ++nCounter) {
			try {
				File recordingFile = new File(strFileName + String.valueOf(nCounter) + strPostfix + ".wav");
				recordingFile.createNewFile();
				recordingFile.setWritable(true,false);
				recordingFile.setReadable(true,false);
				recordingFile.setExecutable(true,false);
			} catch (Exception e) {
				MaxxLogger.Error(e);
			}
		}
	}
	
	/**
	 * Enabling prepares the folder and twenty empty files, ten out and ten in, then passes the
	 * prefix path to native code. Disabling stops native recording, copies each file larger than
	 * MIN_WAV_FILE_SIZE to external storage with a time-stamp prefix, and deletes every file from
	 * the folder.
	 */
	protected boolean EffectSetRecordingEnabled(String strAlgType, boolean bEnable) {
		boolean bResult = false;
		
		MaxxLogger.Debug("EffectSetRecordingEnabled: " + bEnable);
		
		try {
			if(false == bEnable) {
				bResult = JniEffectSetRecordingDisable(AlgTypeToHandle(strAlgType));
				
				// Copy recording files to SD card
				File recordingFolder = new File(getFilesDir().getPath() + "/" + RECORD_INNER_FOLDER);
				File[] fileList = recordingFolder.listFiles();
				Time currentTime = new Time(Time.getCurrentTimezone());
				currentTime.setToNow();
				// Uses the pattern year_month_day_Thour_minute_second_, and every file copied in
				// this call shares this one prefix.
				String strCurrentTime = currentTime.format("%Y_%m_%d_T%H_%M_%S_");
				
				for(File recordingFile : fileList) {
					if (MIN_WAV_FILE_SIZE < recordingFile.length()){
						copyFileToSD(recordingFile.getPath(), strCurrentTime);
					}
					recordingFile.delete();
				}
			} else {
				File recordingFolder = new File(getFilesDir() + "/" + RECORD_INNER_FOLDER);
				recordingFolder.mkdir();
				recordingFolder.setWritable(true,false);
				recordingFolder.setReadable(true,false);
				recordingFolder.setExecutable(true,false);
				CreateRecordingFiles(getFilesDir() + "/" + RECORD_INNER_FOLDER + "/" + RECORD_PREFIX, true);
				CreateRecordingFiles(getFilesDir() + "/" + RECORD_INNER_FOLDER + "/" + RECORD_PREFIX, false);
				String strFullFileFolderName = getFilesDir().getPath() + "/" + RECORD_INNER_FOLDER + "/" + RECORD_PREFIX;
				
				bResult = JniEffectSetRecordingEnable(AlgTypeToHandle(strAlgType), strFullFileFolderName.getBytes());
			}
		} catch (Exception e) {
			MaxxLogger.Error(e);
		}
		
		return bResult;
	}

	/**
	 * Copies the file in 1024-byte chunks to a time-stamped name, then broadcasts a media scanner
	 * intent so the copy is indexed. try-with-resources closes both streams, and errors are only
	 * logged.
	 */
	private void copyFileToSD(String strInputFile, String strCurrentTime){
		MaxxLogger.Debug("Trying to copy " + strInputFile);
	     File recordingFile = new File(strInputFile);
	     File outputFile = new File("/sdcard/" + strCurrentTime + recordingFile.getName());
	     try (InputStream inputFS = new FileInputStream(recordingFile.getPath());
	          OutputStream outputFS = new FileOutputStream(outputFile.getPath())) {
	            
	            byte[] arTempBuffer = new byte[1024];
	            int nLength = 0;
	            
	            while ((nLength = inputFS.read(arTempBuffer)) != -1) {
	                outputFS.write(arTempBuffer, 0, nLength);
	            }
	            
	            outputFS.flush();
	            
	            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	            intent.setData(Uri.fromFile(outputFile));
	            sendBroadcast(intent);

	            } catch (Exception e) {
	             MaxxLogger.Error(e);
	     	}
      }
	
	/**
	 * Ignores a null intent or action. Going to the background tears the service down through
	 * onDestroy but registers the receivers again, so the foreground intent still arrives; the
	 * flag turns repeated intents into no-ops. USB and route broadcasts post a delayed route
	 * check.
	 */
	protected void HandleIntentReceived(Intent i, int nFlags, int nStartId) {

		if (null == i || null == i.getAction()) {
			return;
		}
		MaxxLogger.Debug("Intent action = " + i.getAction());
		if (i.getAction().equals(Intent.ACTION_USER_BACKGROUND)) {
			if (m_bIsForegroundUser) {
				onDestroy();
				// keeps listening for the user's return
				RegisterReceivers();
				m_bIsForegroundUser = false;
			}
		} else if (i.getAction().equals(Intent.ACTION_USER_FOREGROUND)) {
			if (!m_bIsForegroundUser) {
				onCreate();
				m_bIsForegroundUser = true;
			}
		} else if (i.getAction().equals(
				"android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
			// Each broadcast posts its own message; repeated broadcasts are not merged.
			mHandler.sendEmptyMessageDelayed(MESSAGE_ROUTE_CHANGED, MESSAGE_DELAY_ROUTE_CHANGED_USB_AUDIO);
		} else if (i.getAction().equals(
				"android.hardware.usb.action.USB_DEVICE_DETACHED")) {
			mHandler.sendEmptyMessageDelayed(MESSAGE_ROUTE_CHANGED, MESSAGE_DELAY_ROUTE_CHANGED_USB_AUDIO);
		} else if (i.getAction().equals(WAVES_ROUTE_CHANGED_BROADCAST)) {
			mHandler.sendEmptyMessageDelayed(MESSAGE_ROUTE_CHANGED, MESSAGE_DELAY_ROUTE_CHANGED_FORCE_USED);
		}
	}

	/**
	 * Keeps the binder it was linked to, so onDestroy can unlink from the same object. binderDied
	 * runs on a binder thread and only hands off a rebind-and-recreate through HandleBindFailed.
	 */
	private class MediaServerDeathRecipient implements IBinder.DeathRecipient
	{
		private IBinder m_DeathHandlerBinder;
		public MediaServerDeathRecipient(IBinder binder)
		{
			m_DeathHandlerBinder = binder;
		}
		
		@Override
		public void binderDied() {
			MaxxLogger.Debug("mediaserver died! m_nCounter=" + m_nCounter);
			HandleBindFailed(true);
		}

		public IBinder getBinder() {
			return m_DeathHandlerBinder;
		}
	}

	/**
	 * Holds a parameter-id set for each algorithm type; setData replaces the set stored for a
	 * type.
	 */
	protected class MaxxServiceClientData {
		private HashMap<String, TreeSet<Integer>> m_mapAlgToParameterSet = null;
				
		MaxxServiceClientData(){
			m_mapAlgToParameterSet = new HashMap<String, TreeSet<Integer>>();
		}
		
		public void setData(String strAlgType, TreeSet<Integer> data){
			m_mapAlgToParameterSet.put(strAlgType, data);
		}

		public TreeSet<Integer> getData(String strAlgType){
			return m_mapAlgToParameterSet.get(strAlgType);
		}
	}

	/**
	 * Builds a close packet: four tag bytes, the little-endian payload length (name length plus
	 * 8), four command bytes, the little-endian name length, then the name. Example: a 5-character
	 * name gives a 21-byte packet with payload 13. When bCreateSocket is set, native code opens
	 * the listening socket before the write and closes it after. Errors are only logged.
	 */
	protected void EffectDisconnectSharedMemory(String strAlgType, MaxxAshmemWrapper mAshmem,
			String strSock, boolean bAbstract, boolean bCreateSocket) {
		MaxxLogger.Debug("EffectDisconnectSharedMemory strUnixSocketName "
				+ strSock + " bIsCreateUnixSocketServer " + bCreateSocket
				+ " bIsAbstractUnixSocket " + bAbstract);

		try {

			byte[] anProp = new byte[mAshmem.GetName().length() + 12 + 4];

			// COMMAND_TAG
			anProp[0] = COMMAND_TAG[0];
			anProp[1] = COMMAND_TAG[1];
			anProp[2] = COMMAND_TAG[2];
			anProp[3] = COMMAND_TAG[3];

			// Payload length
			int nPayload = (mAshmem.GetName().length() + 8);
			// Bytes 4 to 7 hold the value low byte first; for example, 13 is written as 13, 0, 0,
			// 0.
			anProp[4] = (byte) ((nPayload) & 0xFF);
			anProp[5] = (byte) ((nPayload >> 8) & 0xFF);
			anProp[6] = (byte) ((nPayload >> 16) & 0xFF);
			anProp[7] = (byte) ((nPayload >> 24) & 0xFF);

			// cmd
			anProp[8] = CMD_CLOSE_ASHMEM;
			anProp[9] = 0;
			anProp[10] = 0;
			anProp[11] = 0;

			// length of file name
			int nLen = mAshmem.GetName().length();
			anProp[12] = (byte) ((nLen) & 0xFF);
			anProp[13] = (byte) ((nLen >> 8) & 0xFF);
			anProp[14] = (byte) ((nLen >> 16) & 0xFF);
			anProp[15] = (byte) ((nLen >> 24) & 0xFF);

			// ashmemid as file name
			System.arraycopy(mAshmem.GetName().getBytes(), 0, anProp, 16, mAshmem.GetName().length());

			if (true == bCreateSocket) {
				EffectCreateListenUnixSocket(strAlgType, bAbstract, strSock);
			}
			// try-with-resources closes the socket even if connect or write throws.
			try (LocalSocket s = new LocalSocket(LocalSocket.SOCKET_STREAM)) {

				LocalSocketAddress.Namespace slot = LocalSocketAddress.Namespace.FILESYSTEM;
				if (bAbstract) {
					slot = LocalSocketAddress.Namespace.ABSTRACT;
				}

				s.connect(new LocalSocketAddress(strSock, slot));

				s.getOutputStream().write(anProp);

				s.getOutputStream().flush();
				s.getOutputStream().close();
			}

			if (true == bCreateSocket) {
				EffectCloseDestroyUnixSocket(strAlgType, strSock);
			}

		} catch (Exception e) {
			MaxxLogger.Error(e.toString());
		}
	}
	
	/**
	 * Builds an open packet: four type bytes, the little-endian ashmem length, the little-endian
	 * name length, then the name, for a total of name length plus 12 bytes. Example: a size of
	 * 4096 is written as 0, 16, 0, 0. The ashmem descriptor is attached before the write, so it
	 * travels with the packet as ancillary data.
	 */
	protected void EffectConnectSharedMemory(String strAlgType, MaxxAshmemWrapper mAshmem,
			String strSock, boolean bAbstract, boolean bCreateSocket) {
		MaxxLogger.Debug("EffectConnectSharedMemory strUnixSocketName "
				+ strSock + " bIsCreateUnixSocketServer " + bCreateSocket
				+ " bIsAbstractUnixSocket " + bAbstract);

		try {

			byte[] anProp = new byte[mAshmem.GetName().length() + 12];

			// SMSM
			System.arraycopy(FDSHMEMTYPE.getBytes(), 0, anProp, 0, FDSHMEMTYPE
					.length());

			// Payload length as int
			int nCount = mAshmem.GetLength();
			anProp[4] = (byte) ((nCount) & 0xFF);
			anProp[5] = (byte) ((nCount >> 8) & 0xFF);
			anProp[6] = (byte) ((nCount >> 16) & 0xFF);
			anProp[7] = (byte) ((nCount >> 24) & 0xFF);

			// length of file name
			int nLen = mAshmem.GetName().length();
			anProp[8] = (byte) ((nLen) & 0xFF);
			anProp[9] = (byte) ((nLen >> 8) & 0xFF);
			anProp[10] = (byte) ((nLen >> 16) & 0xFF);
			anProp[11] = (byte) ((nLen >> 24) & 0xFF);

			// ashmemid as file name
			System.arraycopy(mAshmem.GetName().getBytes(), 0, anProp, 12, mAshmem.GetName().length());

			if (true == bCreateSocket) {
				EffectCreateListenUnixSocket(strAlgType, bAbstract, strSock);
			}
			try (LocalSocket s = new LocalSocket(LocalSocket.SOCKET_STREAM)) {

				LocalSocketAddress.Namespace slot = LocalSocketAddress.Namespace.FILESYSTEM;
				if (bAbstract) {
					slot = LocalSocketAddress.Namespace.ABSTRACT;
				}

				// connect to the destination socket name
				s.connect(new LocalSocketAddress(strSock, slot));
				// file descriptor
				s.setFileDescriptorsForSend(new FileDescriptor[] { mAshmem
						.GetAshmemFileDescriptor() });

				s.getOutputStream().write(anProp);

				s.getOutputStream().flush();
				s.getOutputStream().close();
			}

			if (true == bCreateSocket) {
				EffectCloseDestroyUnixSocket(strAlgType, strSock);
			}

		} catch (Exception e) {
			MaxxLogger.Error(e.toString());
		}
	}
	
	/**
	 * Unlike most wrappers here, exceptions from the native call are not caught, so they reach the
	 * caller.
	 */
	protected void EffectSetTcpIpEnable(String strAlgType, boolean bEnable){
		JniEffectSetTcpIpEnable(AlgTypeToHandle(strAlgType), bEnable);
	}

	/**
	 * The preference is written with apply, which is asynchronous, before the native call.
	 */
	protected boolean EffectSetOrientationEnable(String strAlgType, boolean bEnable) {
		m_SharedPreferences.get(strAlgType).edit().putBoolean("value_is_orientation_enabled", bEnable).apply();
		return JniEffectSetOrientationEnable(AlgTypeToHandle(strAlgType),	bEnable);
	}
	
	/**
	 * Turns native smoothing on, then sleeps SMOOTHING_SLEEP_MS on the calling thread, but only if
	 * the type is enabled. EffectSetSmoothingEnd sleeps first and then turns smoothing off, so a
	 * change made between the two calls is framed by both waits; the calls must be made in pairs.
	 */
	protected void EffectSetSmoothingBegin(String strAlgType) {
		JniEffectSetSmoothingEnable(AlgTypeToHandle(strAlgType), true);
		if(m_SharedPreferences.get(strAlgType).GetIsEnabled()){
			try {
				MaxxLogger.Debug("EffectSetSmoothingBegin() going to sleep for 60 ms");
				Thread.sleep(MaxxDefines.SMOOTHING_SLEEP_MS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	protected void EffectSetSmoothingEnd(String strAlgType) {
		if(m_SharedPreferences.get(strAlgType).GetIsEnabled()){
			try {
				MaxxLogger.Debug("EffectSetSmoothingEnd() going to sleep for 60 ms");
				Thread.sleep(MaxxDefines.SMOOTHING_SLEEP_MS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		JniEffectSetSmoothingEnable(AlgTypeToHandle(strAlgType), false);
	}
	
	protected boolean EffectOpenClientPipe(String strAlgType, byte[] aFileName) {
		return JniEffectOpenClientPipe(AlgTypeToHandle(strAlgType), aFileName);
	}
	
	protected boolean EffectCloseClientPipe(String strAlgType) {
		return JniEffectCloseClientPipe(AlgTypeToHandle(strAlgType));
	}
	
	protected boolean EffectCreateClientPipe(String strAlgType, byte[] aFileName) {
		return JniEffectCreateClientPipe(AlgTypeToHandle(strAlgType), aFileName);
	}
	
	/**
	 * Adds or removes a session by id; exceptions from the native call are logged and produce
	 * false.
	 */
	protected boolean EffectAddRemoveSession(String strAlgType, int nSessionId, boolean bAdded) {
		MaxxLogger.Debug("EffectAddRemoveSession sessiond id: " + nSessionId + " bAdded:" + bAdded);
		boolean bResult = false;
		try {
			bResult = JniEffectAddRemoveSession(AlgTypeToHandle(strAlgType), nSessionId, 
					bAdded);
		} catch (Exception e) {
			MaxxLogger.Error(e);
		}

		return bResult;
	}
	
	protected boolean EffectGetSessionData(String strAlgType) {
		return JniEffectGetSessionData(AlgTypeToHandle(strAlgType));
	}
	
	protected boolean EffectCalibrateNx(String strAlgType) {
		return JniEffectCalibrateNx(AlgTypeToHandle(strAlgType));
	}
	
	protected boolean EffectSetSensorFusionEnabled(String strAlgType, boolean bEnabled) {
		return JniEffectSetSensorFusionEnabled(AlgTypeToHandle(strAlgType), bEnabled);
	}
	
	protected boolean EffectSetTrackingDataRate(String strAlgType, int nDataRate) {
		return JniEffectSetTrackingDataRate(AlgTypeToHandle(strAlgType), nDataRate);
	}
	
	/**
	 * The effect name reaches native code as bytes in the default charset.
	 */
	protected boolean EffectSetForceBypass(String strAlgType, int nIOID, int nSessionID, String strEffect, int nUseCase, boolean bForceBypass) {
		return JniEffectSetForceBypass(AlgTypeToHandle(strAlgType), nIOID, nSessionID, strEffect.getBytes(), nUseCase, bForceBypass);
	}
	
	/**
	 * A null argument installs an empty set instead of null, so the contains checks never meet
	 * null.
	 */
	protected void SetSmoothSet(Set<Integer> smoothSet)
	{
		if ( smoothSet != null )
		{
			mSmoothSet = smoothSet;
		}
		else
		{
			mSmoothSet = new HashSet<Integer>();
		}
	}
	
	static {
		// Loads the native library when the class is loaded, before any Jni method can be called.
		try {
			MaxxLogger.Debug("Loading maxxeffectwrapper");
			System.loadLibrary("maxxeffectwrapper");

		} catch (Exception e) {
			MaxxLogger.Error(e);
		}
	}

	private static native boolean JniEffectSetEnabled(int nHandle, String algName, boolean bEnable);
	
	/**
	 * EffectCreate reads the new handle from element 0 of resultSet.
	 */
	private static native boolean JniEffectCreate(int resultSet[], byte[] strAlgType);

	private static native boolean JniEffectRelease(int nHandle);

	private static native boolean JniEffectCreateListenUnixSocket(int nHandle,
			boolean bCreateAbstract, byte[] strSockPath);

	private static native boolean JniEffectCloseDestroyUnixSocket(int nHandle,
			byte[] strSockPath);

	private static native boolean JniEffectCreateClientPipe(int nHandle,
			byte[] strSockPath);

	private static native boolean JniEffectOpenClientPipe(int nHandle,
			byte[] strSockPath);

	private static native boolean JniEffectCloseClientPipe(int nHandle);

	private static native boolean JniEffectLoadPreset(int nHandle, byte[] strFileName, byte[] strUserFileName);

	private static native boolean JniEffectSavePreset(int nHandle,
			byte[] strFileName);
	
	private static native boolean JniEffectSaveUserPreset(int nHandle,
			byte[] strFileName);

	private static native boolean JniEffectInit(int nHandle, int nPriority,
			int nSessionID);

	/**
	 * Receives an EffectMode instance whose output and sound modes are read back after the call.
	 */
	private static native boolean JniEffectPresetGetActive(int nHandle,
			EffectMode effectMode);

	private static native boolean JniEffectSetTagEx(int nHandle, int nTag,
			int enable, int nOutputModeIndex, int nSoundModeIndex);

	private static native boolean JniEffectGetTag(int nHandle,
			int nOutputModeIndex, int nSoundModeIndex, int tag[]);

	private static native boolean JniEffectGetSupportedTag(int nHandle,
												   int nOutputModeIndex, int nSoundModeIndex, int tag[]);

	private static native boolean JniEffectGetSupportedOutputModeCount(int nHandle, int currentNumberOfOutputModes[]);

	/**
	 * Returns an Object array that EffectGetSupportedOutputModeNames casts to String[].
	 */
	private static native Object[] JniEffectGetSupportedOutputModeNames(int nHandle, int currentNumberOfOutputModes, int supportedOutputModes[]);

	private static native boolean JniEffectSetSoundMode(int nHandle,
			int nSoundModeIndex);

	private static native boolean JniEffectSetOutputMode(int nHandle,
			int nOutputModeIndex);
	
	private static native boolean JniEffectSetCustomOutputMode(int nHandle,
			int nOutputModeIndex, int nCustomOutputModeIndex);

	private static native boolean JniEffectPresetGetParameterArray(int nHandle,
			int arrayNr, int[] parameter, double[] values, int nOutputMode,
			int nSoundMode, int tag, boolean ignoreSubtype,
			boolean returnIfNotAllFound);

	private static native boolean JniEffectPresetSetParameterArray(int nHandle,
			int parameterCount, int[] pt, double[] val, int nOutputMode,
			int nSoundMode, int tag);

	private static native boolean JniEffectResetAllParameters(int nHandle);

	private static native boolean JniEffectPresetResetParameterArray(
			int nHandle, int length, int[] parameter, int nOutputMode,
			int nSoundMode, int nTag, boolean bResetAll);

	private static native boolean JniEffectSetMaxxSenseEnabled(int nHandle, boolean bEnable);

	private static native boolean JniEffectSetOutputDeviceDetectionEnabled(int nHandle, boolean bEnable);

	private static native boolean JniEffectSetTcpIpEnable(int nHandle,
			boolean bEnable);

	private static native boolean JniEffectSetOrientationEnable(int nHandle,
			boolean bEnable);
	
	private static native boolean JniEffectSetRecordingEnable(int nHandle,
			byte[] strFileNamePrefix);
	
	private static native boolean JniEffectSetRecordingDisable(int nHandle);
	
	private static native boolean JniEffectSetSmoothingEnable(int nHandle, boolean bEnable);
	
	private static native boolean JniEffectAddRemoveSession(int nHandle, int nSessionId, boolean bAdded);

	private static native boolean JniEffectGetSessionData(int nHandle);

	private static native boolean JniEffectCalibrateNx(int nHandle);

	private static native boolean JniEffectSetSensorFusionEnabled(int nHandle, boolean bEnabled);

	private static native boolean JniEffectSetTrackingDataRate(int nHandle, int nDataRate);

	private static native boolean JniEffectSetForceBypass(int nHandle, int nIOID, int nSessionID, byte[] strEffect, int nUseCase, boolean bForceBypass);
}
