/*
 * Runs a connect until OpenVPN is refused, with the "islog" setting on or off, then reads
 * cache/client.log. With the setting on, the log holds the app's download messages and OpenVPN's
 * push reply. With it off, neither is there, but the no-address error still is.
 */
package com.neusoft.neusoftclient;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;

/** J15: with "keep log", OpenVPN's output and the app's events go to cache/client.log. */
public class LogTest extends PhoneTest {

	@Test
	public void keepLogWritesOpenVpnOutputAndTheAppsEvents() throws Exception {
		String log = connectAndReadLog(true);
		assertTrue(log, log.contains("Ready to download the configuration file."));
		assertTrue(log, log.contains("Configuration file has been downloaded successfully."));
		assertTrue(log, log.contains("PUSH: Received control message: 'PUSH_REPLY,"));
		assertTrue(log, log.contains(app().getString(R.string.no_ip_addresss)));
		// The control channel's cipher, as OpenVPN reported it.
		String cipher = app().getSharedPreferences("ssl_cipher", Context.MODE_PRIVATE)
				.getString("cipher", "");
		// The cipher is stored under "ssl_cipher"/"cipher" and must look like a TLS suite name;
		// the empty default would fail the match.
		assertTrue(cipher, cipher.matches("TLS_[A-Z0-9_]+"));
	}

	@Test
	public void withoutKeepLogOnlyTheErrorIsLogged() throws Exception {
		String log = connectAndReadLog(false);
		assertFalse(log, log.contains("PUSH: Received control message"));
		assertFalse(log, log.contains("Ready to download the configuration file."));
		assertTrue(log, log.contains(app().getString(R.string.no_ip_addresss)));
	}

	private String connectAndReadLog(boolean keepLog) throws Exception {
		// commit rather than apply, so the setting is written before the app is started.
		app().getSharedPreferences("config", Context.MODE_PRIVATE).edit()
				.putBoolean("islog", keepLog).commit();
		connectUntilTheTunnelIsRefused(loginTab(startApp()));
		return read("client.log");
	}
}
