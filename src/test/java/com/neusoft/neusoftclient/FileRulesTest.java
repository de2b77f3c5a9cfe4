/*
 * Checks that write2Ovpn rewrites every remote line of a cached profile to the given server on
 * port 10443 and leaves the other lines alone. It also checks that write2Log keeps only the newest
 * 1000 lines.
 */
package com.neusoft.neusoftclient;

import static org.junit.Assert.assertEquals;

import com.neusoft.neusoftclient.util.IOUtil;

import org.junit.Test;

import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;

/** The client config's remote lines and the log's length. */
public class FileRulesTest extends PhoneTest {

	@Test
	public void everyRemoteLineNamesTheServerOnPort10443() throws Exception {
		FileWriter config = new FileWriter(cacheFile("office.ovpn"));
		// One remote line has a port and protocol and one has neither; both become the same line.
		config.write("client\nremote old.example.com 1194 udp\nca ca.crt\nremote 10.0.0.1\n");
		config.close();
		IOUtil.write2Ovpn("10.0.0.5", "office", app());
		assertEquals("client\nremote 10.0.0.5 10443\nca ca.crt\nremote 10.0.0.5 10443\n",
				read("office.ovpn"));
	}

	@Test
	public void logKeepsItsLast1000Lines() throws Exception {
		for (int i = 1; i <= 1000; i++) {
			IOUtil.write2Log("line " + i, app());
		}
		List<String> lines = Files.readAllLines(cacheFile("client.log").toPath());
		assertEquals(1000, lines.size());
		assertEquals("line 1", lines.get(0));

		IOUtil.write2Log("line 1001\nline 1002", app());
		lines = Files.readAllLines(cacheFile("client.log").toPath());
		assertEquals(1000, lines.size());
		assertEquals("line 3", lines.get(0));
		assertEquals("line 1002", lines.get(999));
	}
}
