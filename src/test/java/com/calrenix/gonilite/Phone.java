/*
 * Test helpers shared by both packages' activity tests. Tests call serve in setUp before any
 * launch: it starts the backend, points goni.urlbase at it, makes AsyncTasks run inline and fakes
 * the device facts. act and click idle the main looper after acting, so whatever they post, such
 * as a dialog, is shown before a test reads dialogTitle.
 */
package com.calrenix.gonilite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import backend.GoniBackend;

import com.worklight.androidgap.api.WL;
import com.worklight.androidgap.api.WLActionReceiver;
import com.worklight.androidgap.api.WLInitWebFrameworkListener;
import com.worklight.androidgap.api.WLInitWebFrameworkResult;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The device facts a phone has and Robolectric leaves unset, the backend and the activity. */
public final class Phone {

	public static final long HOUR = 3600000L;

	private Phone() {
	}

	/** Starts the backend on a clock that ticks an hour a read, and runs AsyncTasks in order. */
	public static GoniBackend serve(int latestVersion, AtomicLong time) throws IOException {
		// addAndGet advances before returning, so each stored time is the new value of time and a
		// test can compare it with time.get() right after the post.
		GoniBackend backend = new GoniBackend(0, latestVersion, () -> time.addAndGet(HOUR));
		System.setProperty("goni.urlbase", backend.urlbase());
		// Runnable::run executes each AsyncTask on the thread that starts it, so its work is done
		// by the time that call returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		setUp("phone-1");
		return backend;
	}

	public static void stop(GoniBackend backend) {
		WL.getInstance().hideSplashScreen();
		backend.stop();
	}

	public static GoniBackend.Device device(GoniBackend backend, String id, long loginTime,
			Long logoutTime) {
		GoniBackend.Device device = new GoniBackend.Device();
		device.deviceID = id;
		device.username = "ann";
		device.loginTime = loginTime;
		device.logoutTime = logoutTime;
		// Rows are appended in call order, so seeded rows come before any row the app posts;
		// loginInformationID stays 0 here, unlike rows the backend creates.
		backend.devices.add(device);
		return device;
	}

	/** Hands the activity a page action as MobileFirst does. */
	public static void act(WLActionReceiver app, String action, String properties)
			throws JSONException {
		app.onActionReceived(action, new JSONObject(properties));
		// Idling runs what the action posted to the main looper before the caller asserts.
		ShadowLooper.idleMainLooper();
	}

	public static void setUp(String deviceId) {
		Application app = RuntimeEnvironment.getApplication();
		System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15)");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
				"9774d56d682e549c");
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		// Reading the telephony device id needs READ_PHONE_STATE, which is why it is granted on
		// the line above.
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

	/** The main page loads into Cordova's web view, and the splash hides after 5 s. */
	public static void assertStarts(Class<? extends Activity> activity) {
		WebView view = launch(activity).findViewById(100);
		assertEquals("file:///android_asset/www/index.html", shadowOf(view).getLastLoadedUrl());
		// The latest dialog is expected to be showing right after launch and gone once the main
		// looper has run five seconds of delayed work.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** A failed init shows "Error" with the result's message, and Close finishes the activity. */
	public static void assertInitFailureCloses(Class<? extends Activity> activity) {
		Activity app = launch(activity);
		((WLInitWebFrameworkListener) app).onInitWebFrameworkComplete(new WLInitWebFrameworkResult(
				WLInitWebFrameworkResult.FAILURE_UNZIP, "Unpacking failed"));
		assertEquals("Error", dialogTitle());
		assertEquals("Unpacking failed",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		click(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(app.isFinishing());
	}

	/** onStop and onResume post login "false" and "true" once userData has named the user. */
	public static void assertStopAndResumePostLogin(Class<? extends Activity> activity,
			GoniBackend backend, AtomicLong time) throws JSONException {
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(activity)
				.setup();
		controller.pause().stop();
		// Before userData names the user, the stop is expected to post nothing, so the backend
		// still has no rows.
		assertTrue(backend.devices.isEmpty());

		controller.restart().start().resume();
		act((WLActionReceiver) controller.get(), "userData", "{\"userproperty\":\"ann\"}");
		controller.pause().stop();
		GoniBackend.Device mine = backend.devices.get(0);
		// userData posted a login and the stop a logout, each reading the clock once, so the
		// logout is the last stored time and equals time.get().
		assertEquals(time.get(), (long) mine.logoutTime);

		controller.restart().start().resume();
		// The resume's login read the clock last, so it now equals time.get().
		assertEquals(time.get(), (long) mine.loginTime);
	}
}
