/*
 * Stand-in for MobileFirst's WLForegroundService, which the served framework jar lacks: a plain
 * Service that starts and binds to nothing.
 */
package com.worklight.androidgap;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class WLForegroundService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
