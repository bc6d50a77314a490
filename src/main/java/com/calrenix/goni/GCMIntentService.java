/*
 * Exposes the Worklight push GCM intent service under this package without changes.
 */
package com.calrenix.goni;

public class GCMIntentService extends com.worklight.androidgap.push.GCMIntentService{}
