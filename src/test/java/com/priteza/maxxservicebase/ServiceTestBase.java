/*
 * Starts services under Robolectric and exchanges messages with them as one client. start creates
 * a service, binds it and registers client with message 0; send posts a message and runs the main
 * looper until idle, so the service's reply is already in received when send returns. last, count
 * and valueOf read those replies. Each start replaces serviceMessenger and controller, so later
 * sends go to the newest service, and start itself never destroys the earlier one.
 */
package com.priteza.maxxservicebase;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IInterface;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts a service as Android would, with the media server registered, and talks to it as a
 * client: messages go to onBind's Messenger, replies come back to a Messenger registered with
 * message 0.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestBase {
    /**
     * Effect names sent as alg_type, also used as the names of the preference stores.
     */
    protected static final String MAM2 = "MaxxMobile2";
    protected static final String MAM1 = "MaxxAudio3";
    protected static final String MV3 = "MaxxVoice3Proxy";

    /**
     * Copies of every message delivered to client, oldest first; tests clear it to ignore earlier
     * replies.
     */
    protected final List<Message> received = new ArrayList<>();
    /**
     * One client for the whole test, kept across every service the test starts.
     */
    protected final Messenger client = newClient(received);
    protected Messenger serviceMessenger;
    /**
     * The controller of the latest start, which tests use to destroy that service.
     */
    protected ServiceController<? extends MaxxService> controller;

    @Before
    public void registerMediaServer() {
        // Runs before each test so a lookup of media.player finds a registered binder.
        ShadowServiceManager.addBinderService("media.player", IInterface.class, () -> null);
    }

    protected static Messenger newClient(List<Message> inbox) {
        return new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copied because the looper recycles the delivered message after handleMessage
                // returns.
                inbox.add(Message.obtain(msg));
            }
        });
    }

    protected <T extends MaxxService> T start(Class<T> serviceClass) {
        // Only create runs; onBind is called directly, and the answer to registering client is
        // cleared so received starts empty.
        ServiceController<T> started = Robolectric.buildService(serviceClass).create();
        controller = started;
        serviceMessenger = new Messenger(started.get().onBind(new Intent()));
        send(0, new Bundle());
        received.clear();
        return started.get();
    }

    protected void send(int what, Bundle data) {
        send(client, what, data);
    }

    protected void send(Messenger from, int what, Bundle data) {
        Message msg = Message.obtain(null, what);
        // replyTo picks the client the service answers; idle then runs both the service's handler
        // and the reply's.
        msg.replyTo = from;
        msg.setData(data);
        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            // A failed send fails the test.
            throw new AssertionError(e);
        }
        idle();
    }

    /** Keys and values in turn. */
    protected static Bundle data(Object... keysAndValues) {
        Bundle bundle = new Bundle();
        // An odd count makes the last key read past the array end and throw; a value of any type
        // not listed must be Parcelable or the cast throws.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String key = (String) keysAndValues[i];
            Object value = keysAndValues[i + 1];
            if (value instanceof String) bundle.putString(key, (String) value);
            else if (value instanceof Integer) bundle.putInt(key, (Integer) value);
            else if (value instanceof Boolean) bundle.putBoolean(key, (Boolean) value);
            else if (value instanceof Double) bundle.putDouble(key, (Double) value);
            else if (value instanceof int[]) bundle.putIntArray(key, (int[]) value);
            else if (value instanceof double[]) bundle.putDoubleArray(key, (double[]) value);
            else bundle.putParcelable(key, (Parcelable) value);
        }
        return bundle;
    }

    /** The data of the last message of that code the client received. */
    protected Bundle last(int what) {
        // Searches newest first; fail throws, so the null after it is never returned.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).what == what) {
                return received.get(i).getData();
            }
        }
        fail("no message " + what + " among " + received.size());
        return null;
    }

    protected int count(int what) {
        int n = 0;
        for (Message msg : received) {
            if (msg.what == what) n++;
        }
        return n;
    }

    /** The value a data set message holds for one parameter. */
    protected static double valueOf(Bundle dataSet, int parameter) {
        // Finds the parameter's index in param_array and returns the double at that index of
        // value_array; the first match wins.
        int[] parameters = dataSet.getIntArray("param_array");
        for (int i = 0; i < parameters.length; i++) {
            if (parameters[i] == parameter) return dataSet.getDoubleArray("value_array")[i];
        }
        throw new AssertionError("parameter " + parameter + " not in the data set");
    }

    /**
     * Delivers a broadcast to the service's registered receiver as Android does: with the service
     * that registered it as the context (Robolectric hands the sender's context instead).
     */
    protected static void deliver(MaxxService service, Intent intent) {
        // Calls only the first MaxxBroadcastReceiver whose filter has the action, then idles so
        // what it posted runs.
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() instanceof MaxxBroadcastReceiver && wrapper.getIntentFilter().hasAction(intent.getAction())) {
                wrapper.getBroadcastReceiver().onReceive(service, intent);
                idle();
                return;
            }
        }
        fail("no receiver for " + intent.getAction());
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
