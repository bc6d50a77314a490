package com.calrenix.goni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Build;
import android.webkit.WebView;

import backend.GoniBackend;

import com.calrenix.gonilite.Phone;
import com.worklight.androidgap.api.WLInitWebFrameworkResult;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GoniAppTest {

	final AtomicLong time = new AtomicLong(1700000000000L);
	GoniBackend backend;

	@Before
	public void setUp() throws Exception {
		backend = Phone.serve(16, time);
	}

	@After
	public void tearDown() {
		Phone.stop(backend);
	}

	@Test
	public void startLoadsMainPage() {
		GoniApp app = Phone.launch(GoniApp.class);
		WebView view = app.findViewById(100);
		assertEquals("file:///android_asset/www/index.html", shadowOf(view).getLastLoadedUrl());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void initFailureShowsErrorAndCloseFinishes() {
		GoniApp app = Phone.launch(GoniApp.class);
		app.onInitWebFrameworkComplete(new WLInitWebFrameworkResult(
				WLInitWebFrameworkResult.FAILURE_INTERNAL, "Internal error"));
		assertEquals("Error", Phone.dialogTitle());
		assertEquals("Internal error",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Phone.click(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(app.isFinishing());
	}

	@Test
	public void userDataPostsLoginThenAlertsOnMoreThanTwoOtherDevicesLoggedIn()
			throws Exception {
		long now = time.get();
		Phone.device(backend, "tablet", now - 3 * Phone.HOUR, null);
		Phone.device(backend, "phone-2", now - 2 * Phone.HOUR, now - 4 * Phone.HOUR);
		GoniBackend.Device laptop = Phone.device(backend, "laptop", now - 2 * Phone.HOUR,
				now - Phone.HOUR);
		GoniApp app = Phone.launch(GoniApp.class);

		Phone.act(app, "userData", "{\"userproperty\":\"ann\"}");
		assertEquals("phone-1", backend.devices.get(3).deviceID);
		assertEquals(time.get(), (long) backend.devices.get(3).loginTime);
		assertNull(Phone.dialogTitle());

		laptop.loginTime = now;
		Phone.act(app, "userData", "{\"userproperty\":\"ann\"}");
		assertEquals("Can't Have more than 2 Devices Logged in at the same time",
				Phone.dialogTitle());
	}

	@Test
	public void userActionPostsActionWithDevice() throws Exception {
		ShadowBuild.setManufacturer("samsung");
		ShadowBuild.setModel("SM-G900");
		GoniApp app = Phone.launch(GoniApp.class);
		Phone.act(app, "userData", "{\"userproperty\":\"ann\"}");

		Phone.act(app, "userAction",
				"{\"actionproperty\":1,\"jointproperty\":4,\"motionproperty\":9}");
		Map<String, String> action = backend.actions.get(0);
		assertEquals("ann", action.get("username"));
		assertEquals("phone-1", action.get("userdevice"));
		assertEquals("Samsung SM-G900", action.get("model"));
		assertEquals(Build.VERSION.RELEASE, action.get("os"));
		assertEquals("1/4/9", action.get("actionid") + "/" + action.get("jointid") + "/"
				+ action.get("motionid"));
	}

	@Test
	public void freeDataShowsFreeVersionAlertThatDismissCloses() throws Exception {
		GoniApp app = Phone.launch(GoniApp.class);
		Phone.act(app, "freeData", "{}");
		assertEquals("Only Shoulder Available in Free Version", Phone.dialogTitle());
		Phone.click(AlertDialog.BUTTON_POSITIVE);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void resumeAndStopPostLoginOnceUserIsKnown() throws Exception {
		ActivityController<GoniApp> controller = Robolectric.buildActivity(GoniApp.class).setup();
		controller.pause().stop();
		assertTrue(backend.devices.isEmpty());

		controller.restart().start().resume();
		Phone.act(controller.get(), "userData", "{\"userproperty\":\"ann\"}");
		controller.pause().stop();
		GoniBackend.Device mine = backend.devices.get(0);
		assertEquals(time.get(), (long) mine.logoutTime);

		controller.restart().start().resume();
		assertEquals(time.get(), (long) mine.loginTime);
	}
}
