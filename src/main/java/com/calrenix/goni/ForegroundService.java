/*
 * Runs as a foreground service that takes all its behaviour from the Worklight base class.
 */
package com.calrenix.goni;

import com.worklight.androidgap.WLForegroundService;

public class ForegroundService extends WLForegroundService {

}
