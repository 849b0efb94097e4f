/*
 * Robolectric tests for two client-side flows: the permission check that may start
 * PermissionHelperActivity and route its result back by broadcast, and RemoteServiceHandle binding
 * to the service that answers one intent action. Requester and Handle subclass the classes under
 * test only to record their callbacks. Broadcasts and service connections are queued on the paused
 * main looper, so each step that expects a callback calls idle() first.
 */
package com.priteza.maxxutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Asking for permissions, and connecting to the service by its action. */
@RunWith(RobolectricTestRunner.class)
public class ClientClassesTest {
    private static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
    private static final String ACTION = "com.priteza.maxxservice.ACTION_BIND";

    private final Application application = RuntimeEnvironment.getApplication();

    /**
     * Counts result callbacks and keeps the last grant array, so a test can prove a result arrived
     * exactly once.
     */
    static class Requester extends PermissionHelperActivity.PermissionResultReceiver {
        int results;
        int[] grantResults;

        @Override
        protected void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
            results++;
            this.grantResults = grantResults;
        }
    }

    /**
     * Runs every task queued on the main looper, which is where sent broadcasts and bind callbacks
     * wait until then.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Broadcasts a permission result tagged with the given requester string, as the helper
     * activity would, and delivers it before returning.
     */
    private void sendResult(String requester, int[] grantResults) {
        application.sendBroadcast(new Intent(PermissionHelperActivity.ACTION_PERMISSION_REQUEST_RESULT)
                .putExtra(PermissionHelperActivity.KEY_SERVICE_COMPONENT_NAME, requester)
                .putExtra(PermissionHelperActivity.KEY_PERMISSIONS_REQUEST, PERMISSIONS)
                .putExtra(PermissionHelperActivity.KEY_PERMISSIONS_REQUEST_RESULT, grantResults));
        idle();
    }

    @Test
    public void grantedPermissionsAreNotAskedFor() {
        // With every permission already granted, the check returns true and no activity is
        // started.
        shadowOf(application).grantPermissions(PERMISSIONS);
        assertTrue(PermissionHelperActivity.checkAndRequestPermissions(application, PERMISSIONS, new Requester()));
        assertNull(shadowOf(application).getNextStartedActivity());
    }

    @Test
    public void missingPermissionsAreAskedForAndTheRequesterGetsTheResultOnce() {
        // Only CAMERA is left missing, so the check returns false and launches the helper
        // activity.
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Requester requester = new Requester();
        assertFalse(PermissionHelperActivity.checkAndRequestPermissions(application, PERMISSIONS, requester));

        Intent started = shadowOf(application).getNextStartedActivity();
        PermissionHelperActivity activity = Robolectric.buildActivity(PermissionHelperActivity.class, started).create().get();
        assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
        // The whole PERMISSIONS array is requested, not just the missing one.
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // A result tagged for another requester must not reach this receiver.
        sendResult("another requester", new int[] {0, 0});
        assertEquals(0, requester.results);
        int[] grantResults = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED};
        // The activity's result callback is called directly; after idling, the receiver has the
        // grant array and the activity is finishing.
        activity.onRequestPermissionsResult(0, PERMISSIONS, grantResults);
        idle();
        assertEquals(1, requester.results);
        assertArrayEquals(grantResults, requester.grantResults);
        assertTrue(activity.isFinishing());
        // A second result sent after the first was delivered is not counted, so a receiver takes
        // only one result.
        sendResult(application.getPackageName() + application.getClass().getName(), grantResults);
        assertEquals(1, requester.results);
    }

    /**
     * Records the binder handed to the connection and counts cleanup calls.
     */
    static class Handle extends RemoteServiceHandle {
        IBinder binder;
        int cleanups;

        Handle() {
            super(RuntimeEnvironment.getApplication(), ACTION);
        }

        @Override
        protected void handleConnectionEstablished(ComponentName comp, IBinder service) {
            binder = service;
        }

        @Override
        protected void cleanup() {
            cleanups++;
        }

        @Override
        protected void handleConnectionLost(ComponentName name) {
        }
    }

    /**
     * Registers the service in the shadow package manager with an intent filter for ACTION, so
     * resolving the action finds it.
     */
    private void installService(String className) {
        ComponentName component = new ComponentName(application.getPackageName(), className);
        shadowOf(application.getPackageManager()).addServiceIfNotPresent(component);
        shadowOf(application.getPackageManager()).addIntentFilterForService(component, new IntentFilter(ACTION));
    }

    @Test
    public void clientConnectsOnlyToTheOneServiceOfTheAction() throws Exception {
        Handle handle = new Handle();
        // No service answers ACTION yet, so connecting fails.
        assertFalse(handle.connectService());

        installService("com.example.MaxxService");
        Binder binder = new Binder();
        // Makes bindService for this component hand back the given binder.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application.getPackageName(), "com.example.MaxxService"), binder);
        assertTrue(handle.connectService());
        idle();
        assertSame(binder, handle.binder);

        // Disconnecting twice runs cleanup both times but unbinds the connection only once.
        handle.disconnectService();
        handle.disconnectService();
        assertEquals(2, handle.cleanups);
        assertEquals(1, shadowOf(application).getUnboundServiceConnections().size());

        // With two services answering ACTION, a new handle refuses to connect.
        installService("com.example.OtherService");
        assertFalse(new Handle().connectService());
    }
}
