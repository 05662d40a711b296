/*
 * Turns a crash broadcast into a service start. For the matching action, it copies the package
 * name and log file path extras into a Bundle and starts LogCatcherService with that bundle under
 * the "crash" extra. Null intents and other actions are ignored.
 */
package com.elraro.logcatcher.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elraro.logcatcher.service.LogCatcherService;

public class CrashBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {

			if ("com.elraro.logcrash.catched".equals(intent.getAction())) {
				
				Intent crashIntent = new Intent(context, LogCatcherService.class);
				crashIntent.setAction("com.elraro.logcatcher");
				
				Bundle bundle = new Bundle();
				// A missing extra is stored as a null value under its key.
				bundle.putString("package_name", intent.getStringExtra("package_name"));
				bundle.putString("log_file_path", intent.getStringExtra("log_file_path"));
				
				crashIntent.putExtra("crash", bundle);
				context.startService(crashIntent);
			}
		}
	}
}
