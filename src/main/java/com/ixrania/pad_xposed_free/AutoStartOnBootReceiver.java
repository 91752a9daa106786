/*
 * On the boot-completed broadcast, looks up the launch intent of the package named by the
 * padPackageName resource and starts it from the receiver's context.
 */
package com.ixrania.pad_xposed_free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixrania.utils.Lg;

public class AutoStartOnBootReceiver extends BroadcastReceiver {
	
	private static final String TAG = "AutoStartMyReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Lg.i();
		// Any other action delivered to this receiver is ignored.
		if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
		  final Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage( context.getResources().getString( R.string.padPackageName ) );
		  context.startActivity( launchIntent );
		  Lg.i( "~=~ started launchIntent["+launchIntent+"]" );
		}
	}

}
