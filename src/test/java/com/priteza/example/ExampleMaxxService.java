/*
 * A MaxxMAM2Service subclass used by the tests. It registers one MaxxSharedPreferences under
 * "MaxxMobile2", toggles a notification in EnableNotifications, and in onCreate loads a MaxxSense
 * from the ini and starts a MaxxFXIPC reader that feeds it. The service itself is the IPC
 * callback, and onDestroy stops the IPC before handing over to the base class.
 */
package com.priteza.example;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.priteza.maxxservicebase.MaxxFXIPC;
import com.priteza.maxxservicebase.MaxxSense;
import com.priteza.maxxservicebase.MaxxSharedPreferences;
import com.priteza.maxxservicetemplates.MaxxMAM2Service;

/**
 * A product's own service, as the README shows it: it drives the MaxxMobile2 effect, senses the
 * playing app and shows a notification while the user wants one.
 */
public class ExampleMaxxService extends MaxxMAM2Service {
    private static final String ALG_TYPE = "MaxxMobile2";
    private static final int NOTIFICATION_ID = 1;

    @Override
    protected void InitMaxxSharedPreferences() {
        // The map key is the same name that names the preferences file.
        m_SharedPreferences.put(ALG_TYPE, new MaxxSharedPreferences(this, ALG_TYPE));
    }

    @Override
    protected void EnableNotifications(boolean bEnabled) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (bEnabled) {
            // A notification needs its channel to exist first. Creating the channel on every
            // enable is harmless, because the platform keeps an existing channel with the same id.
            manager.createNotificationChannel(new NotificationChannel(ALG_TYPE, "Audio effect", NotificationManager.IMPORTANCE_LOW));
            manager.notify(NOTIFICATION_ID, new Notification.Builder(this, ALG_TYPE)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle("Audio effect").build());
        } else {
            // The same NOTIFICATION_ID, so this cancels the one posted above.
            manager.cancel(NOTIFICATION_ID);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Mappings, stream-type bypasses and blacklist tags are all loaded before start. The IPC
        // reader starts last, once MaxxSense can take updates.
        m_MaxxSense = new MaxxSense(this, ALG_TYPE);
        m_MaxxSense.setMaxxSenseListener(this);
        m_MaxxSense.LoadFromIni(mConf.getIniReader(), false);
        m_MaxxSense.loadStreamTypeBypassFromIni(mConf.getIniReader());
        m_MaxxSense.SetBlacklistTagFromIni(mConf.getIniReader());
        m_MaxxSense.start();
        // Passing this makes the service the callback that creates, opens and names the FIFO.
        m_IPC = new MaxxFXIPC(this, m_MaxxSense);
        m_IPC.start();
    }

    @Override
    public void onDestroy() {
        // The IPC is stopped first, so the effect's pipe end is closed and the reader thread
        // joined before super.onDestroy runs.
        m_IPC.stop();
        super.onDestroy();
    }
}
