package com.neusoft.neusoftclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.neusoft.neusoftclient.activity.LoginActivity;
import com.neusoft.neusoftclient.activity.TabsActivity;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/** J5: Disconnect from the tabs' menu. */
public class DisconnectTest extends PhoneTest {

	@Test
	public void menuDisconnectStopsOpenVpnOnlyOnceConnected() throws Exception {
		final TabsActivity tabs = startApp();
		final LoginActivity login = loginTab(tabs);
		connectWithTheTunnelDown(login);
		assertFalse("no menu before the tunnel is up", tabs.onCreateOptionsMenu(new RoboMenu(tabs)));

		// What the management thread records on OpenVPN's CONNECTED.
		app().setConnected(true);
		RoboMenu menu = new RoboMenu(tabs);
		assertTrue(tabs.onCreateOptionsMenu(menu));
		assertNotNull(menu.findItem(R.id.disconnect));
		shadowOf((Activity) tabs).clickMenuItem(R.id.disconnect);
		idle();
		assertEquals(tabs.getString(R.string.list_placeholder_disconnecting),
				ShadowToast.getTextOfLatestToast());

		runUntil("OpenVPN to stop", () -> openVpnProcesses().isEmpty(), 10);
		assertFalse(app().isAttached());
		assertFalse(app().isConnected());
		assertEquals(tabs.getString(R.string.login), tabs.getTabHost().getCurrentTabTag());
		runUntil("the Connect button", () -> shown(login, R.id.connect), 10);
	}
}
