package com.neusoft.neusoftclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Process;

import com.neusoft.neusoftclient.activity.LoginActivity;
import com.neusoft.neusoftclient.activity.TabsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

/** J11: Back on a tab asks before the app ends. */
public class ExitTest extends PhoneTest {

	@Test
	public void yesStopsTheVpnCleansUpAndEnds() throws Exception {
		TabsActivity tabs = startApp();
		connectWithTheTunnelDown(loginTab(tabs));
		Activity about = showTab(tabs, 3);

		AlertDialog ask = pressBack(about);
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		runUntil("OpenVPN to stop", () -> openVpnProcesses().isEmpty(), 10);
		assertFalse(app().isAttached());
		assertFalse(app().getSharedPreferences("is_login", Context.MODE_PRIVATE)
				.getBoolean("login", true));
		assertTrue(about.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void noKeepsTheAppRunning() throws Exception {
		LoginActivity login = loginTab(startApp());
		AlertDialog ask = pressBack(login);
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(ask.isShowing());
		assertFalse(login.isFinishing());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
	}
}
