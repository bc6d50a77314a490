package com.calrenix.gonilite;

import com.worklight.androidgap.WLForegroundService;

/**
 * Native foreground service of the app, provided by Worklight.
 */
public class ForegroundService extends WLForegroundService {	
}
