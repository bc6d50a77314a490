package com.calrenix.gonilite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The device facts a phone has and Robolectric leaves unset, and the activity launch. */
public final class Phone {

	private Phone() {
	}

	public static void setUp(String deviceId) {
		Application app = RuntimeEnvironment.getApplication();
		System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15)");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
				"9774d56d682e549c");
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(deviceId);
	}

	/** Starts the activity and hands it MobileFirst's init result. */
	public static <T extends Activity> T launch(Class<T> activity) {
		T app = Robolectric.buildActivity(activity).setup().get();
		ShadowLooper.idleMainLooper();
		return app;
	}

	public static String dialogTitle() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getTitle().toString();
	}

	public static void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}
}
