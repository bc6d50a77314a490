/*
 * Robolectric tests for the lite app's activity, run against a local GoniBackend that Phone starts
 * reporting version 16, with the device id phone-1 set by Phone.setUp. Each test seeds or replaces
 * backend state, drives the activity with page actions through Phone.act, and checks the stored
 * rows or the latest dialog, while launch, init failure and stop/resume reuse Phone's shared
 * assertions.
 */
package com.calrenix.gonilite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import backend.GoniBackend;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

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
	public void startLoadsMainPageAndCurrentVersionShowsNothing() {
		Phone.assertStarts(GoniApp.class);
		// The setUp server reports 16, and at that version the test expects no dialog at all.
		assertNull(Phone.dialogTitle());
	}

	@Test
	public void initFailureShowsErrorAndCloseFinishes() {
		Phone.assertInitFailureCloses(GoniApp.class);
	}

	@Test
	public void newerServerVersionShowsUpdateThatOpensMarket() throws Exception {
		// Serving again resets goni.urlbase to the new server's port, so the activity sees 17,
		// newer than the 16 the start test accepts silently; tearDown then stops this second
		// server.
		backend.stop();
		backend = Phone.serve(17, time);
		GoniApp app = Phone.launch(GoniApp.class);
		assertEquals("Update App", Phone.dialogTitle());
		Phone.click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.calrenix.gonilite",
				shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void userDataPostsLoginThenAlertsOnlyWhenAnotherDeviceLoggedInLater()
			throws Exception {
		GoniBackend.Device phone = Phone.device(backend, "phone-2", time.get() - 2 * Phone.HOUR,
				null);
		GoniApp app = Phone.launch(GoniApp.class);

		Phone.act(app, "userData", "{\"userproperty\":\"ann\"}");
		// Only phone-2 was seeded, so this phone's row is appended at index 1.
		GoniBackend.Device mine = backend.devices.get(1);
		assertEquals("phone-1", mine.deviceID);
		assertEquals(time.get(), (long) mine.loginTime);
		assertNull(Phone.dialogTitle());

		// With T as the current time, phone-2 moves to T+3h while the next userData stores this
		// phone's login at T+1h, so another device logged in later; at first phone-2's login was
		// two hours before the start and this phone's one hour after it.
		phone.loginTime = time.get() + 3 * Phone.HOUR;
		Phone.act(app, "userData", "{\"userproperty\":\"ann\"}");
		assertEquals("Another User Requires Access to This Account", Phone.dialogTitle());
	}

	@Test
	public void userActionPostsActionWithDeviceAndMissingKeyPostsNothing() throws Exception {
		ShadowBuild.setManufacturer("google");
		ShadowBuild.setModel("Pixel 8");
		GoniApp app = Phone.launch(GoniApp.class);
		Phone.act(app, "userData", "{\"userproperty\":\"ann\"}");

		Phone.act(app, "userAction",
				"{\"actionproperty\":3,\"jointproperty\":2,\"motionproperty\":7}");
		Map<String, String> action = backend.actions.get(0);
		assertEquals("ann", action.get("username"));
		assertEquals("phone-1", action.get("userdevice"));
		assertEquals("Google Pixel 8", action.get("model"));
		assertEquals(Build.VERSION.RELEASE, action.get("os"));
		// phonetype and appID are expected as fixed values for the lite app.
		assertEquals("Android", action.get("phonetype"));
		assertEquals("3/2/7", action.get("actionid") + "/" + action.get("jointid") + "/"
				+ action.get("motionid"));
		assertEquals("com.calrenix.goniLITE", action.get("appID"));

		// Without motionproperty the action is expected not to reach the backend, so the count
		// stays at the one earlier post.
		Phone.act(app, "userAction", "{\"actionproperty\":3,\"jointproperty\":2}");
		assertEquals(1, backend.actions.size());
	}

	@Test
	public void alertDataShowsAccessAlert() throws Exception {
		GoniApp app = Phone.launch(GoniApp.class);
		Phone.act(app, "alertData", "{}");
		assertEquals("Another User Requires Access to This Account", Phone.dialogTitle());
	}

	@Test
	public void purchaseDataPostsEmailAndNetworkLocationOnlyWithCoarseLocation()
			throws Exception {
		Application context = RuntimeEnvironment.getApplication();
		// Two accounts are added, and the test expects the first one's name as the email.
		shadowOf(AccountManager.get(context)).addAccount(new Account("ann@example.com", "google"));
		shadowOf(AccountManager.get(context)).addAccount(new Account("ann", "other"));
		// Only the network provider gets a last known location, and the first purchase, made
		// before coarse location is granted, is expected to carry 0.0 for both coordinates while
		// the second carries this location.
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLongitude(28.97);
		location.setLatitude(41.01);
		shadowOf(context.getSystemService(LocationManager.class))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
		GoniApp app = Phone.launch(GoniApp.class);
		Phone.act(app, "userData", "{\"userproperty\":\"ann\"}");

		Phone.act(app, "purchaseData", "{}");
		shadowOf(context).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
		Phone.act(app, "purchaseData", "{}");

		Map<String, String> denied = backend.purchases.get(0);
		assertEquals("0.0,0.0", denied.get("longitude") + "," + denied.get("latitude"));
		Map<String, String> granted = backend.purchases.get(1);
		assertEquals("28.97,41.01", granted.get("longitude") + "," + granted.get("latitude"));
		assertEquals("ann@example.com", granted.get("email"));
		assertEquals("ann", granted.get("username"));
		assertEquals("phone-1", granted.get("deviceID"));
	}

	@Test
	public void resumeAndStopPostLoginOnceUserIsKnown() throws Exception {
		Phone.assertStopAndResumePostLogin(GoniApp.class, backend, time);
	}
}
