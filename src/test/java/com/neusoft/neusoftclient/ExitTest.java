/*
 * Checks the Back question on each screen. The negative ("yes") button stops OpenVPN, writes the
 * is_login flag as false, finishes the screen and kills the process. The positive ("no") button
 * only closes the dialog.
 */
package com.neusoft.neusoftclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Process;

import com.neusoft.neusoftclient.activity.HomeActivity;
import com.neusoft.neusoftclient.activity.TabsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.List;

/** J11: Back on a tab asks before the app ends. */
public class ExitTest extends PhoneTest {

	@Test
	public void yesStopsTheVpnCleansUpAndEnds() throws Exception {
		TabsActivity tabs = startApp();
		connectWithTheTunnelDown(loginTab(tabs));
		// The about tab is used so that exiting from another tab still stops the VPN started on
		// the login tab.
		Activity about = showTab(tabs, 3);

		AlertDialog ask = pressBack(about);
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		runUntil("OpenVPN to stop", () -> openVpnProcesses().isEmpty(), 10);
		assertFalse(app().isAttached());
		// The default of true makes the assertion fail unless the flag was written as false.
		assertFalse(app().getSharedPreferences("is_login", Context.MODE_PRIVATE)
				.getBoolean("login", true));
		assertTrue(about.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void noKeepsTheAppRunning() throws Exception {
		TabsActivity tabs = startApp();
		List<Activity> screens = new ArrayList<Activity>();
		for (int tab = 0; tab < 4; tab++) {
			screens.add(showTab(tabs, tab));
		}
		// HomeActivity opened from the launcher is checked along with the four tabs.
		screens.add(openFromLauncher(HomeActivity.class));
		// Cleared so the final null check sees only activities that Back might have started.
		shadowOf(app()).clearNextStartedActivities();
		for (Activity screen : screens) {
			AlertDialog ask = pressBack(screen);
			ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			assertFalse(ask.isShowing());
			assertFalse(screen.toString(), screen.isFinishing());
		}
		// Back neither ended the tabs nor went to the home screen.
		assertFalse(tabs.isFinishing());
		// No activity, such as the home screen, was started.
		assertNull(shadowOf(app()).getNextStartedActivity());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
	}
}
