package com.calrenix.gonilite;

/**
 * Push notification intent service, provided by Worklight.
 */
public class GCMIntentService extends
		com.worklight.androidgap.push.GCMIntentService {
}
