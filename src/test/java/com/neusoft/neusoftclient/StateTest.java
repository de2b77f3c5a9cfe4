/*
 * Drives a connect with the tunnel down and opens the state tab, then sends the broadcasts a
 * connected tunnel would produce. It checks, through text-change watchers, which view shows each
 * value and in what order. The last test checks that the screen unregisters its receiver when it
 * is destroyed.
 */
package com.neusoft.neusoftclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.neusoft.neusoftclient.activity.LoginActivity;
import com.neusoft.neusoftclient.activity.StateActivity;
import com.neusoft.neusoftclient.activity.TabsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J7: the state tab shows what the VPN service broadcasts. */
public class StateTest extends PhoneTest {

	@Test
	public void stateTabShowsTheServiceBroadcasts() throws Exception {
		TabsActivity tabs = startApp();
		final LoginActivity login = loginTab(tabs);
		// A first connect, to the tunnel's refusal: OpenVPN's log names the control channel's cipher.
		connectUntilTheTunnelIsRefused(login);
		stopGateway();
		// The assertion below prints this value as its message when it does not start with TLS_.
		String cipher = app().getSharedPreferences("ssl_cipher", Context.MODE_PRIVATE)
				.getString("cipher", "");
		connectWithTheTunnelDown(login);
		StateActivity state = (StateActivity) showTab(tabs, 1);
		assertEquals(state.getString(R.string.none), text(state, R.id.client_server));
		List<String> shown = record(state, R.id.client_server, R.id.client_ip, R.id.dns,
				R.id.data_sent, R.id.data_receive, R.id.client_connect_time);
		List<String> shownCipher = record(state, R.id.ssl);
		List<String> segments = record(state, R.id.netSector);
		// Empties the shadow's record of sent broadcasts, so the stop check below sees only what
		// is sent after the connect steps.
		shadowOf(app()).clearBroadcastIntents();

		// As the management thread and the log reader send them for a connected tunnel.
		app().sendBroadcast(new Intent("com.neusoft.show.client"));
		app().sendBroadcast(new Intent("com.neusoft.openvpn.show.dns")
				.putExtra("log_dns", "10.8.0.1\n10.8.0.2"));
		Bundle bytes = new Bundle();
		bytes.putLong("in", 1500);
		bytes.putLong("out", 320);
		// Sticky, so the system keeps these values and they still reach a receiver that registers
		// later.
		app().sendStickyBroadcast(new Intent("com.neusoft.openvpn.sendandreceive.data")
				.putExtra("send_and_receive", bytes));
		app().sendStickyBroadcast(new Intent("com.neusoft.openvpn.ip")
				.putExtra("localIP", "127.0.0.1").putExtra("remouteIP", "10.8.0.6"));
		// The prefix matches the timer shown during the first ten seconds, such as 00:00:03.
		final String connectedFor = state.getString(R.string.time_connected) + " 00:00:0";
		runUntil("the connected time", () -> shown.stream().anyMatch(
				text -> text.startsWith(connectedFor)), 10);
		assertEquals(Arrays.asList("320 bytes", "1500 bytes", "127.0.0.1", "10.8.0.6",
				"10.8.0.1\n10.8.0.2"), shown.subList(0, 5));
		assertTrue(cipher, cipher.startsWith("TLS_"));
		assertEquals(Arrays.asList(cipher), shownCipher.subList(0, 1));

		// This machine routes nothing through tun0: the tab shows no net segments and, having
		// shown none before either, leaves the VPN running.
		runUntil("the net segment check", () -> !segments.isEmpty(), 20);
		assertEquals(state.getString(R.string.none), text(state, R.id.netSector));
		// No stop broadcast and OpenVPN still running: an empty segment list leaves the tunnel up.
		assertNull(sentBroadcast("com.neusoft.openvpn.stop"));
		assertEquals("127.0.0.1", text(state, R.id.client_server));
		assertFalse(openVpnProcesses().isEmpty());
	}

	@Test
	public void aClosedStateScreenStopsListening() {
		Robolectric.buildActivity(StateActivity.class).setup().destroy();
		assertTrue(shadowOf(app()).getReceiversForIntent(new Intent("com.neusoft.show.client"))
				.isEmpty());
	}

	/**
	 * All views share one list, so entries interleave in update order and a view set twice appears
	 * twice; texts set before the watchers were added are not recorded.
	 */
	private static List<String> record(StateActivity state, int... views) {
		final List<String> shown = new ArrayList<String>();
		for (int view : views) {
			((TextView) state.findViewById(view)).addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				public void afterTextChanged(Editable s) {
					shown.add(s.toString());
				}
			});
		}
		return shown;
	}
}
