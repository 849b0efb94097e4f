package com.priteza.maxxservicebase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.priteza.maxxutil.MaxxLogger;

/**
 * Registered by MaxxService.RegisterReceivers. Android hands a registered receiver the context that
 * registered it, which is the service, and each intent goes on to its HandleIntentReceived.
 */
public class MaxxBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (context instanceof MaxxService)
		{
			((MaxxService) context).HandleIntentReceived(intent, 0, -1);
		}
		else
		{
			MaxxLogger.Warning("not registered by a MaxxService: " + context);
		}
	}
}
