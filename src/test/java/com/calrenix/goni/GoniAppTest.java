/*
 * Robolectric tests for the full app's activity, each run against a fresh local GoniBackend that
 * Phone starts in setUp and stops in tearDown. Page actions go in through Phone.act, and each test
 * then reads the rows the backend stored or the latest alert dialog's title; the launch,
 * init-failure and stop/resume checks reuse Phone's shared assertions.
 */
package com.calrenix.goni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.os.Build;

import backend.GoniBackend;

import com.calrenix.gonilite.Phone;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class GoniAppTest {

	/**
	 * The backend's clock adds an hour to this on every time it stores, so right after a post the
	 * stored login or logout time equals time.get().
	 */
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
		Phone.assertStarts(GoniApp.class);
	}

	@Test
	public void initFailureShowsErrorAndCloseFinishes() {
		Phone.assertInitFailureCloses(GoniApp.class);
	}

	@Test
	public void userDataPostsLoginThenAlertsOnMoreThanTwoOtherDevicesLoggedIn()
			throws Exception {
		long now = time.get();
		// Of the three seeded rows, tablet has no logout and phone-2 logged in after its logout,
		// while laptop logged out after its login, so two other devices look logged in and the
		// first userData is expected to raise no alert.
		Phone.device(backend, "tablet", now - 3 * Phone.HOUR, null);
		Phone.device(backend, "phone-2", now - 2 * Phone.HOUR, now - 4 * Phone.HOUR);
		GoniBackend.Device laptop = Phone.device(backend, "laptop", now - 2 * Phone.HOUR,
				now - Phone.HOUR);
		GoniApp app = Phone.launch(GoniApp.class);

		Phone.act(app, "userData", "{\"userproperty\":\"ann\"}");
		// The three seeded rows come first, so the row the backend appends for this phone sits at
		// index 3.
		assertEquals("phone-1", backend.devices.get(3).deviceID);
		assertEquals(time.get(), (long) backend.devices.get(3).loginTime);
		assertNull(Phone.dialogTitle());

		// Moving laptop's login past its logout makes three other devices look logged in, which
		// the test expects to trigger the alert.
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
		// The manufacturer, set in lowercase, is expected back capitalized and joined to the model
		// by a space.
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
		Phone.assertStopAndResumePostLogin(GoniApp.class, backend, time);
	}
}
