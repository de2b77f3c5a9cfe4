/*
 * Brings a connect to the point where OpenVPN runs without a tunnel, then plays the CONNECTED step
 * by hand. It sets the app's flag and sends SHOW_CONNECTED_NOTIFICATION to the login tab's private
 * handler, fetched by reflection. The test checks that the options menu appears only after that.
 * Its Disconnect must stop OpenVPN, clear the connected state, return to the login tab and remove
 * notification 1.
 */
package com.neusoft.neusoftclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;

import com.neusoft.neusoftclient.activity.LoginActivity;
import com.neusoft.neusoftclient.activity.TabsActivity;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J5: Disconnect from the tabs' menu. */
public class DisconnectTest extends PhoneTest {

	@Test
	public void menuDisconnectStopsOpenVpnOnlyOnceConnected() throws Exception {
		final TabsActivity tabs = startApp();
		final LoginActivity login = loginTab(tabs);
		connectWithTheTunnelDown(login);
		// A false result from onCreateOptionsMenu means no menu is shown.
		assertFalse("no menu before the tunnel is up", tabs.onCreateOptionsMenu(new RoboMenu(tabs)));

		// What the management thread records and tells the screen on OpenVPN's CONNECTED.
		app().setConnected(true);
		((Handler) ReflectionHelpers.getField(login, "mHandler"))
				.obtainMessage(MessageDefine.SHOW_CONNECTED_NOTIFICATION).sendToTarget();
		idle();
		NotificationManager notifications = (NotificationManager) app()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		CharSequence connected = shadowOf(notifications).getNotification(1).extras
				.getCharSequence(Notification.EXTRA_TEXT);
		// The notification text is notify_content, a space and the username.
		assertEquals(tabs.getString(R.string.notify_content) + " alice", connected.toString());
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
		// A null notification 1 means the connected notice was cancelled.
		assertNull(shadowOf(notifications).getNotification(1));
	}
}
