/*
 * Covers connects from the login tab. A full run against the test gateway downloads the profile,
 * CA and resource list, saves a history entry and runs OpenVPN until the tunnel device cannot be
 * opened. Other cases cover a wrong password, input turned away before any dialog, and no network.
 */
package com.neusoft.neusoftclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.neusoft.neusoftclient.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/** J2: connect from the login tab. */
public class ConnectTest extends PhoneTest {

	@Test
	public void connectDownloadsTheConfigurationAndRunsOpenVpnUntilTheTunnelIsRefused()
			throws Exception {
		startGateway();
		final LoginActivity login = loginTab(startApp());
		connect(login, "127.0.0.1", "alice", "secret");
		// answerVpnConsent grants the consent once the request appears, which lets OpenVPN start.
		runUntil("the VPN consent request", () -> answerVpnConsent(login, Activity.RESULT_OK), 20);

		// The profile's remote line names the gateway on port 10443.
		assertTrue(read("neusoftclient.ovpn").contains("remote 127.0.0.1 10443"));
		assertTrue(read("ca.crt").startsWith("-----BEGIN CERTIFICATE-----"));
		assertTrue(read("res.json").contains("\"Intranet\""));
		ConnectionInfo history = app().getDbTool().getExactConn("127.0.0.1");
		assertEquals("alice", history.getUsername());
		// The saved entry keeps the username but stores an empty password.
		assertEquals("", history.getPassword());

		runUntil("the app's answer to OpenVPN's Cannot open TUN",
				() -> toastShown(R.string.no_ip_addresss), 30);
		// OpenVPN had the credentials accepted: the gateway's push reply named these DNS servers.
		assertEquals("10.8.0.1\n10.8.0.2", lastBroadcast("com.neusoft.openvpn.show.dns")
				.getStringExtra("log_dns"));
		// The unconnected status and the Connect button are checked only after the OpenVPN process
		// is gone.
		runUntil("OpenVPN to end", () -> openVpnProcesses().isEmpty(), 10);
		assertEquals(login.getString(R.string.unconnection), text(login, R.id.client_status));
		assertTrue(shown(login, R.id.connect));
	}

	@Test
	public void wrongPasswordShowsTheGatewaysRefusal() throws Exception {
		startGateway();
		LoginActivity login = loginTab(startApp());
		connect(login, "127.0.0.1", "alice", "wrong");
		runUntil("the refusal", () -> toastShown(R.string.authentication_failed), 20);
		assertTrue(shown(login, R.id.connect));
		assertFalse(shown(login, R.id.cancel_connection));
		// A refusal ends the connect before the CA is fetched, so no ca.crt is cached.
		assertFalse(cacheFile("ca.crt").exists());
	}

	@Test
	public void anEmptyFieldOrABadPortDoesNothing() throws Exception {
		LoginActivity login = loginTab(startApp());
		connect(login, "127.0.0.1", "alice", "");
		// 65536 is above the port range and "x" is not a number; like the empty password, each is
		// dropped before any dialog or saved entry.
		connect(login, "127.0.0.1:65536", "alice", "secret");
		connect(login, "127.0.0.1:x", "alice", "secret");
		runFor(300);
		assertTrue(shown(login, R.id.connect));
		assertEquals(null, ShadowDialog.getLatestDialog());
		assertEquals(0, app().getDbTool().getAllInfo());
	}

	@Test
	public void noNetworkShowsAToast() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) app()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the connectivity shadow reports no connection.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		LoginActivity login = loginTab(startApp());
		connect(login, "127.0.0.1", "alice", "secret");
		runFor(300);
		assertEquals(login.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
		assertTrue(shown(login, R.id.connect));
	}
}
