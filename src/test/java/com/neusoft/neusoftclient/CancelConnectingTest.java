/*
 * Starts a connect that never brings the tunnel up, then presses Cancel and checks the progress
 * message. It then waits for OpenVPN to exit and for the login tab to return to its unconnected
 * state.
 */
package com.neusoft.neusoftclient;

import static com.neusoft.neusoftclient.stubs.Launcher.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;

import com.neusoft.neusoftclient.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** J3: Cancel while connecting. */
public class CancelConnectingTest extends PhoneTest {

	@Test
	public void cancelStopsOpenVpnAndBringsTheConnectButtonBack() throws Exception {
		final LoginActivity login = loginTab(startApp());
		connectWithTheTunnelDown(login);
		assertTrue(shown(login, R.id.cancel_connection));
		assertFalse(shown(login, R.id.connect));

		touch(login.findViewById(R.id.cancel_connection));
		idle();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The dialog shown on Cancel carries the connection_cannel string.
		assertEquals(login.getString(R.string.connection_cannel), shadowOf(progress).getMessage());

		runUntil("OpenVPN to stop", () -> openVpnProcesses().isEmpty(), 10);
		// Waiting for enabled as well as shown lets the check pass only once the button can be
		// pressed again.
		runUntil("the Connect button", () -> shown(login, R.id.connect)
				&& login.findViewById(R.id.connect).isEnabled(), 10);
		assertFalse(shown(login, R.id.cancel_connection));
		assertFalse(app().isAttached());
		assertEquals(login.getString(R.string.unconnection), text(login, R.id.client_status));
	}
}
