package com.calrenix.gonilite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

import com.worklight.androidgap.api.WLActionReceiver;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app under Robolectric as a phone would, doing the host's part only; the README
 * gives the command. Its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	int printed;

	@Test
	public void start() throws Exception {
		Phone.setUp(System.getProperty("goni.deviceId", "phone-1"));
		Class<? extends Activity> activity = Boolean.getBoolean("goni.full")
				? com.calrenix.goni.GoniApp.class : GoniApp.class;
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(activity)
				.setup();
		settle();
		Matcher action = Pattern.compile("(\\w+)\\s*(\\{[^}]*\\})")
				.matcher(System.getProperty("goni.actions", ""));
		while (action.find()) {
			((WLActionReceiver) controller.get()).onActionReceived(action.group(1),
					new JSONObject(action.group(2)));
			settle();
		}
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		controller.pause().stop();
		settle();
	}

	/** Lets the background posts run, then prints each dialog shown since the last call. */
	void settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		for (; printed < ShadowDialog.getShownDialogs().size(); printed++) {
			Dialog dialog = ShadowDialog.getShownDialogs().get(printed);
			if (dialog instanceof AlertDialog) {
				System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getTitle()
						+ " / " + shadowOf((AlertDialog) dialog).getMessage());
			}
		}
	}
}
