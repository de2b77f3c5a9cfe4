/*
 * Checks address handling at two levels. Through the login form, the saved history names show how
 * host and port are normalised. The static checkers are also tested directly for domains, IPv4
 * text and netmask routes.
 */
package com.neusoft.neusoftclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.neusoft.neusoftclient.activity.LoginActivity;
import com.neusoft.neusoftclient.util.IOUtil;
import com.neusoft.neusoftclient.util.IPFormat;

import org.junit.Test;

/** The rules for the addresses a user types and OpenVPN hands over. */
public class AddressRulesTest extends PhoneTest {

	@Test
	public void loginFormNormalisesOctetsAndKeepsAValidPort() throws Exception {
		LoginActivity login = loginTab(startApp());
		connect(login, "127.000.010.001:1", "alice", "secret");
		// Each attempt must fall back to the Connect button before the next one is typed, since
		// nothing answers at these addresses.
		runUntil("the failed connect", () -> shown(login, R.id.connect), 10);
		connect(login, " 127.0.0.002 : 65535 ", "alice", "secret");
		runUntil("the failed connect", () -> shown(login, R.id.connect), 10);
		connect(login, "gw.a.b.c.example.invalid:1", "alice", "secret");
		runUntil("the failed connect", () -> shown(login, R.id.connect), 10);
		// Port 0 is turned away before anything is saved, so the history count stays at three.
		connect(login, "127.0.0.1:0", "alice", "secret");
		assertEquals(1, app().getDbTool().isNameExist("127.0.10.1:1"));
		assertEquals(1, app().getDbTool().isNameExist("127.0.0.2:65535"));
		assertEquals(1, app().getDbTool().isNameExist("gw.a.b.c.example.invalid:1"));
		assertEquals(3, app().getDbTool().getAllInfo());
	}

	@Test
	public void domainsTakeLettersDigitsDotsAndInnerHyphens() {
		assertEquals("vpn-1.example.com", LoginActivity.checkDomain("vpn-1.example.com"));
		assertEquals("网关.例子", LoginActivity.checkDomain("网关.例子"));
		assertEquals("", LoginActivity.checkDomain("-vpn.example.com"));
		assertEquals("", LoginActivity.checkDomain("vpn.example.com-"));
		assertEquals("", LoginActivity.checkDomain("vpn_1.example.com"));
	}

	@Test
	public void ipv4TakesFourOctetsUpTo255WithLeadingZeros() {
		assertTrue(IOUtil.checkIPV4("10.0.0.5"));
		assertTrue(IOUtil.checkIPV4("010.000.000.005"));
		assertTrue(IOUtil.checkIPV4("255.255.255.255"));
		assertFalse(IOUtil.checkIPV4("10.0.0.256"));
		assertFalse(IOUtil.checkIPV4("10.0.0"));
		assertFalse(IOUtil.checkIPV4("10.0.0.5.1"));
		assertFalse(IOUtil.checkIPV4("10.0.0.5 "));
		// Four digits in an octet fail even though the value 10 is in range, while three digits
		// with leading zeros pass.
		assertFalse(IOUtil.checkIPV4("0010.0.0.5"));
	}

	@Test
	public void netmaskGivesThePrefixAndNormaliseClearsTheHostBits() {
		IPFormat route = new IPFormat("10.10.3.7", "255.255.0.0");
		assertEquals(16, route.len);
		assertTrue(route.normalise());
		assertEquals("10.10.0.0/16", route.toString());
		assertFalse(route.normalise());
		// A non-contiguous mask yields 32, not a count of its set bits.
		assertEquals(32, new IPFormat("10.8.0.6", "255.0.255.0").len);
		assertEquals(0, new IPFormat("0.0.0.0", "0.0.0.0").len);
		assertEquals(0xC0A83201L, IPFormat.getInt("192.168.50.1"));
	}
}
