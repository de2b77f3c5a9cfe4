/*
 * Checks how IOUtil.parseJson and VPNServerOperate handle the gateway's replies. A certificate
 * reply gives its text. Refusals give null and store a message in the default shared preferences.
 * A client download writes the OpenVPN configuration into the cache folder. Cached resource JSON
 * is cut down to web entries that have an address. The operate helper builds each VPNServerOperate
 * from one ConnectionInfo and three cache file paths, so tests share those files through the app's
 * cache folder.
 */
package com.neusoft.neusoftclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.preference.PreferenceManager;

import com.neusoft.neusoftclient.util.IOUtil;
import com.neusoft.neusoftclient.util.download.VPNServerOperate;

import org.junit.Test;

import java.io.FileWriter;
import java.util.List;

/** What the app makes of the gateway's replies. */
public class GatewayReplyTest extends PhoneTest {

	@Test
	public void certificateReplyGivesTheCertificateOrKeepsTheRefusal() {
		// A code of 0 gives back data.certificate, with the JSON \n escapes turned into real
		// newlines.
		assertEquals("-----BEGIN CERTIFICATE-----\nMIIB\n", IOUtil.parseJson(
				"{\"code\":0,\"data\":{\"certificate\":\"-----BEGIN CERTIFICATE-----\\nMIIB\\n\"}}",
				app(), false));
		// With code 1 the gateway's text is not kept: the stored message is the app's own
		// authentication_failed string, read back from the "message" preference.
		assertNull(IOUtil.parseJson("{\"code\":1,\"message\":\"Authentication failed.\"}", app(),
				false));
		assertEquals(app().getString(R.string.authentication_failed), message());
		// The same code 1 with another text gives another resource string, so the choice goes by
		// the message text as well as the code.
		assertNull(IOUtil.parseJson("{\"code\":1,\"message\":\"Server unreachable.\"}", app(),
				false));
		assertEquals(app().getString(R.string.service_unreachable), message());
		// With code 2 the gateway's message is stored as it came.
		assertNull(IOUtil.parseJson("{\"code\":2,\"message\":\"Account locked.\"}", app(), false));
		assertEquals("Account locked.", message());
		// A reply that is not JSON also gives null; the stored message is not checked for it.
		assertNull(IOUtil.parseJson("<html>", app(), false));
	}

	@Test
	public void clientInfoIsRetriedOnThePort10442OnlyWhenNoPortIsGiven() throws Exception {
		// Starts the Python gateway and waits for its first line; the base class stops it after
		// the test.
		startGateway();
		// With the right password the download writes neusoftclient.ovpn, which must hold the
		// management-query-passwords option.
		operate("127.0.0.1", "secret").downloadClientInfo();
		assertTrue(read("neusoftclient.ovpn").contains("management-query-passwords"));
		try {
			// A wrong password makes downloadClientInfo throw with the gateway's message
			// unchanged.
			operate("127.0.0.1", "wrong").downloadClientInfo();
			fail();
		} catch (Exception refused) {
			assertEquals("Authentication failed.", refused.getMessage());
		}
		try {
			// Nothing listens on port 1, so the exception is a connection refusal; its message is
			// passed to assertTrue so a failure shows it.
			operate("127.0.0.1:1", "secret").downloadClientInfo();
			fail();
		} catch (Exception refused) {
			assertTrue(refused.getMessage(), refused.getMessage().contains("refused"));
		}
	}

	@Test
	public void onlyWebResourcesWithAnAddressAreListed() throws Exception {
		// Writes the resource list straight into the file operate passes as the resources path, so
		// no gateway is needed.
		FileWriter json = new FileWriter(cacheFile("res.json"));
		json.write("[{\"name\":\"Intranet\",\"type\":\"http\",\"url\":\"http://10.10.0.5/\"},"
				+ "{\"name\":\"Mail\",\"type\":\"https\",\"url\":\"https://10.10.0.7/\"},"
				+ "{\"name\":\"Empty\",\"type\":\"http\",\"url\":\"\"},"
				+ "{\"name\":\"Files\",\"type\":\"ftp\",\"url\":\"ftp://10.10.0.8/\"},"
				+ "{\"name\":\"Desktop\",\"type\":\"rdp\",\"url\":\"10.10.0.9\"}]");
		json.close();
		// Of the five entries only Intranet (http) and Mail (https) remain, in file order: Empty
		// has no URL, and the ftp and rdp entries are dropped.
		List<MyRemoteResource> listed = operate("127.0.0.1", "").loadRemoteResourcesFromCache();
		assertEquals(2, listed.size());
		assertEquals("Intranet", listed.get(0).getName());
		assertEquals("https://10.10.0.7/", listed.get(1).getUrl());
	}

	/**
	 * Builds the operator for user alice on the given server, with the cache's configuration, CA
	 * and resource file paths.
	 */
	private static VPNServerOperate operate(String server, String password) {
		ConnectionInfo connection = new ConnectionInfo();
		connection.setIp(server);
		connection.setUsername("alice");
		connection.setPassword(password);
		return new VPNServerOperate(connection, cacheFile("neusoftclient.ovpn").getPath(),
				cacheFile("ca.crt").getPath(), cacheFile("res.json").getPath());
	}

	/**
	 * The message a refused reply left in the app's default shared preferences, or null if there
	 * is none.
	 */
	private static String message() {
		return PreferenceManager.getDefaultSharedPreferences(app()).getString("message", null);
	}
}
