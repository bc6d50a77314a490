/*
 * Checks that all four service classes, two per app package, are known to the package manager
 * under their own class names and that each survives onCreate and one start command under
 * Robolectric.
 */
package com.calrenix.gonilite;

import static org.junit.Assert.assertEquals;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

	@Test
	public void bothPackagesServicesAreDeclaredAndStart() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Class<?>[] services = { ForegroundService.class, GCMIntentService.class,
				com.calrenix.goni.ForegroundService.class,
				com.calrenix.goni.GCMIntentService.class };
		for (Class<?> service : services) {
			ComponentName name = new ComponentName(context, service);
			// getServiceInfo throws when a class is not declared, failing the test before that
			// service is started.
			assertEquals(service.getName(),
					context.getPackageManager().getServiceInfo(name, 0).name);
			Robolectric.buildService(service.asSubclass(Service.class)).create().startCommand(0, 1);
		}
	}
}
