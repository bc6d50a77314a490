/*
 * Stand-in for MobileFirst's push GCMIntentService, which the served framework jar lacks: a plain
 * IntentService that receives no push messages.
 */
package com.worklight.androidgap.push;

import android.app.IntentService;
import android.content.Intent;

public class GCMIntentService extends IntentService {

	public GCMIntentService() {
		super("GCMIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
