/*
 * Lets any Context request runtime permissions by launching this activity in a new task and
 * sending the outcome back by broadcast. checkAndRequestPermissions registers the caller's
 * PermissionResultReceiver and starts the activity. onCreate asks the system for the permissions.
 * onRequestPermissionsResult broadcasts the results, tagged with the requester name, and finishes.
 * The receiver checks that name, unregisters itself and hands the arrays to its subclass.
 */
package com.priteza.maxxutil;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionHelperActivity extends Activity
{
	public static final String ACTION_PERMISSION_REQUEST_RESULT = "com.priteza.maxxservice.ACTION_PERMISSION_REQUEST_RESULT";
	public static final String KEY_SERVICE_COMPONENT_NAME = "service.component.name";
	public static final String KEY_PERMISSIONS_REQUEST_RESULT = "permissions.request.result";
	public static final String KEY_PERMISSIONS_REQUEST = "permissions.request";
	
	private static final int PERMISSIONS_REQUEST_CODE = 0;
	
	private String mServiceComponentName;
  	private String[] mPermissions;

	
	
	public static boolean checkAndRequestPermissions(Context context,
	                                                 String[] permissions,
                                                     PermissionResultReceiver receiver)
	{
		boolean permitted = true;
		// The requester name is the package name followed directly by the class name, with no
		// separator; receivers compare it to pick out their own result.
		String permissionRequesterName = context.getPackageName() +  context.getClass().getName();
		receiver.setPermissionRequesterName(permissionRequesterName);
		
		// The loop stops at the first permission not yet granted, and the whole array, granted
		// ones included, is then requested. If all are granted, the receiver is never registered
		// and true is returned.
		for (String permission : permissions)
		{
			if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(context, permission))
			{
				context.registerReceiver(receiver,new IntentFilter(ACTION_PERMISSION_REQUEST_RESULT));
				Intent intent = new Intent(context,PermissionHelperActivity.class);
				intent.putExtra(KEY_SERVICE_COMPONENT_NAME,permissionRequesterName);
				intent.putExtra(KEY_PERMISSIONS_REQUEST,permissions);
				// A Context that is not an Activity can only start an activity when this flag is
				// set.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				permitted = false;
				break;
			}
		}
		
		return permitted;
	}

    @Override
	protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_permission);

        Intent intent = getIntent();
        mPermissions = intent.getStringArrayExtra(KEY_PERMISSIONS_REQUEST);
        mServiceComponentName = intent.getStringExtra(KEY_SERVICE_COMPONENT_NAME);

        ActivityCompat.requestPermissions(this,
                                          mPermissions,
                                          PERMISSIONS_REQUEST_CODE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
										   @NonNull int[] grantResults)
	{
		switch (requestCode)
		{
			case PERMISSIONS_REQUEST_CODE:
			{
				Intent intent =  new Intent();
				intent.setAction(ACTION_PERMISSION_REQUEST_RESULT);
				intent.putExtra(KEY_SERVICE_COMPONENT_NAME, mServiceComponentName);
				// grantResults runs parallel to the permissions array, with one PackageManager
				// result per entry.
				intent.putExtra(KEY_PERMISSIONS_REQUEST_RESULT, grantResults);
				intent.putExtra(KEY_PERMISSIONS_REQUEST, mPermissions);
				sendBroadcast(intent);
			}
			break;
		}
		// The activity finishes for any request code, so it never outlives one request.
		this.finish();
	}
	
	public static abstract class PermissionResultReceiver extends BroadcastReceiver
	{
	    private String mPermissionRequesterName;
	    
		protected abstract void onRequestPermissionsResult(String[] permissions,int[] grantResults);
		
		public void setPermissionRequesterName(String requesterName)
		{
		    mPermissionRequesterName = requesterName;
		}
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
		    // Broadcasts for other requesters are ignored and leave this receiver registered until
		    // its own result arrives.
		    if (intent.getStringExtra(PermissionHelperActivity.KEY_SERVICE_COMPONENT_NAME).equals(mPermissionRequesterName))
		    {
		        // Unregistering before the callback means it fires at most once per registration.
		        context.unregisterReceiver(this);
		        onRequestPermissionsResult(intent.getStringArrayExtra(PermissionHelperActivity.KEY_PERMISSIONS_REQUEST),
		                                   intent.getIntArrayExtra(PermissionHelperActivity.KEY_PERMISSIONS_REQUEST_RESULT)); 
		    }
		}
	};
}
