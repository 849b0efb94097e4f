/*
 * Binds to a service found by intent action and forwards connect and disconnect events to hooks in
 * a subclass. connectService resolves the action to exactly one service component, optionally
 * starts it, binds to it and records success in mBound. disconnectService runs cleanup and unbinds
 * only if a bind succeeded. setServiceName must be called, or the two-argument constructor used,
 * before connecting.
 */
package com.priteza.maxxutil;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import java.util.List;

public abstract class RemoteServiceHandle
{
	private Context mContext;
	private String mServiceName;
	private boolean mStartServiceBeforeBinding = false;
	private boolean mBound = false;
	/**
	 * Forwards both ServiceConnection callbacks to the abstract hooks, so subclasses only
	 * implement those three methods.
	 */
	private ServiceConnection mConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			RemoteServiceHandle.this.handleConnectionEstablished(name, service);
		}
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			RemoteServiceHandle.this.handleConnectionLost(name);
		}
	};
	
	protected abstract void handleConnectionEstablished(ComponentName comp,
			                                            IBinder service);
	protected abstract void cleanup();
    protected abstract void handleConnectionLost(ComponentName name);
	
	public RemoteServiceHandle(Context context)
	{
		mContext = context;
	}
	
	public RemoteServiceHandle(Context context,String serviceName)
	{
		this(context);
		setServiceName(serviceName);
	}
	
	public void setServiceName(String serviceName)
	{
		mServiceName = serviceName;
	}
	
	public void setStartServiceBeforeBinding(boolean start)
	{
		mStartServiceBeforeBinding = start;
	}
	
	/** 
	 *  Connect to the remote (Maxx) service returning true if
	 *  successful. If successful, the method handleConnectionEstablished
	 *  will be called.
	 *  
	 *  @return   true if service connection succeeded false otherwise
	 */
	public boolean connectService()
	{
		MaxxLogger.Debug("Connecting Service: " + mServiceName);
        boolean bound = false;
		// mServiceName is used as the intent action, not as a class name.
		Intent intent = new Intent(mServiceName);
        List<ResolveInfo> resolveInfoList = mContext.getPackageManager().queryIntentServices(intent,
                                                                                             PackageManager.GET_RESOLVED_FILTER); 
        // If zero or several services match, the method returns false without logging; only a
        // single match is made explicit and bound.
        if (1 == resolveInfoList.size())
        {
            ComponentName componentName = new ComponentName(resolveInfoList.get(0).serviceInfo.packageName,
                                                            resolveInfoList.get(0).serviceInfo.name);
            intent.setComponent(componentName);
			if (mStartServiceBeforeBinding)
			{
				// A started service keeps running after unbind until it is stopped.
				mContext.startService(intent);
			}			
            bound = mContext.bindService(intent,mConnection,Context.BIND_AUTO_CREATE);
            if (bound)
            {
                mBound = true;
                MaxxLogger.Debug("Service " + mServiceName + " connection successful");
            }
            else
            {
                MaxxLogger.Error("Service " + mServiceName + "  connection failed");
            }                   
        }
		return bound;
	}

	/**
	 * Disconnect from Maxx service.
	 */
	public void disconnectService()
	{
		MaxxLogger.Debug("Disconnecting Service: " + mServiceName);
		// cleanup runs even when nothing was bound. mBound is not cleared when
		// handleConnectionLost is called, so after a lost connection this still unbinds.
		cleanup();
		if (mBound)
		{
			mContext.unbindService(mConnection);
			mBound = false;
		}
	}
}
