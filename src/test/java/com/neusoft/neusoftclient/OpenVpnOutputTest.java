/*
 * Feeds OpenVPN-style text to the app in two ways. readLog runs a LoggerThread over lines held in
 * memory. attach starts a VpnManageThread on a local server socket and connects to it as the
 * management client, writing prompts and reading the app's answers line by line. Results are
 * checked through the app's sent broadcasts, its connected and attached flags, and the Message
 * objects the thread posts to a main-looper Handler. The socket channel opened by attach is shared
 * with leave, which closes it after each test.
 */
package com.neusoft.neusoftclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.neusoft.neusoftclient.activity.HomeActivity;
import com.neusoft.neusoftclient.service.VpnManageThread;
import com.neusoft.neusoftclient.service.VpnService;
import com.neusoft.neusoftclient.util.LoggerThread;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** What the app makes of OpenVPN's log output and of its management interface. */
public class OpenVpnOutputTest extends PhoneTest {
	/**
	 * The management connection on OpenVPN's side; null in tests that only read the log.
	 */
	private SocketChannel openVpn;
	/**
	 * The app's replies to prompts, one command per line.
	 */
	private BufferedReader answers;
	/**
	 * Prompts to the app; autoflush is on, so each println reaches the socket at once.
	 */
	private PrintWriter prompts;

	@After
	public void leave() throws Exception {
		if (openVpn != null) {
			openVpn.close();
		}
	}

	@Test
	public void pushReplyWithoutAnAddressStopsTheVpnAndItsDnsServersAreShown() {
		// The push reply has routes but no ifconfig, so the app sends a stop broadcast whose
		// toast_status is the no-address string.
		readLog("PUSH: Received control message: 'PUSH_REPLY,route 10.10.0.0 255.255.0.0,ping 10'");
		assertEquals(app().getString(R.string.no_ip_addresss),
				lastBroadcast("com.neusoft.openvpn.stop").getStringExtra("toast_status"));

		// Cleared so the next checks see only broadcasts caused by the second reply.
		shadowOf(app()).clearBroadcastIntents();
		// The two DNS options are joined by a newline in log_dns, in the order given, and the
		// ifconfig entry means no stop is sent.
		readLog("PUSH: Received control message: 'PUSH_REPLY,dhcp-option DNS 10.8.0.1,"
				+ "dhcp-option DNS 10.8.0.2,ifconfig 10.8.0.6 255.255.255.0'");
		assertEquals("10.8.0.1\n10.8.0.2", lastBroadcast(
				"com.neusoft.openvpn.show.dns").getStringExtra("log_dns"));
		assertNull(sentBroadcast("com.neusoft.openvpn.stop"));

		// A reply in two parts, the address in the first.
		readLog("PUSH: Received control message: 'PUSH_REPLY,ifconfig 10.8.0.6 255.255.255.0,"
				+ "push-continuation 2'", "PUSH: Received control message: 'PUSH_REPLY,"
				+ "route 10.10.0.0 255.255.0.0,push-continuation 1'");
		// An address in the first of two continued replies is enough: the second part has none,
		// yet no stop follows.
		assertNull(sentBroadcast("com.neusoft.openvpn.stop"));
	}

	@Test
	public void timeoutWhileConnectedStopsTheVpnWithAMessageUnlessReconnectIsOn() throws Exception {
		startApp();
		openFromLauncher(HomeActivity.class);
		// Marked connected on the open home screen, so the timeout counts as a drop of a live
		// connection.
		app().setConnected(true);
		ShadowToast.reset();
		// A TCP connect timeout while connected gives a stop broadcast with the service_timeout
		// text.
		readLog("TCP: connect to [AF_INET]10.0.0.5:10443 failed: Connection timed out");
		assertEquals(app().getString(R.string.service_timeout),
				lastBroadcast("com.neusoft.openvpn.stop").getStringExtra("toast_status"));
		// Lets the main thread deliver the stop broadcast to its receivers, which show the toasts.
		idle();
		// Both screens that listen for the stop tell the user why.
		assertEquals(2, ShadowToast.shownToastCount());
		assertTrue(toastShown(R.string.service_timeout));

		// Cleared so that only the second log line's broadcasts are seen.
		shadowOf(app()).clearBroadcastIntents();
		app().getSharedPreferences("config", Context.MODE_PRIVATE).edit()
				.putBoolean("isreconnect", true).commit();
		// With isreconnect on, a TUN/TAP write failure sends a restart broadcast instead of a
		// stop.
		readLog("write to TUN/TAP : Network is unreachable");
		assertTrue(sentBroadcast("com.neusoft.openvpn.restart") != null);
		assertNull(sentBroadcast("com.neusoft.openvpn.stop"));
	}

	@Test
	public void managementPromptsAreAnsweredAndTheTunnelIsRefusedHere() throws Exception {
		// attach returns once the app is attached; from then on the list collects each Message the
		// thread posts.
		final List<Message> messages = attach();

		// A hold prompt is answered with hold release and then state on, in that order.
		prompts.println(">HOLD:Waiting for hold release:0");
		assertEquals("hold release", answers.readLine());
		assertEquals("state on", answers.readLine());
		// No reply line is written for it, since the next line read answers IFCONFIG; the request
		// reaches the screen handler as message 3 instead.
		prompts.println(">PASSWORD:Need 'Auth' username/password");
		runUntil("the credentials request", () -> has(messages, 3), 5);

		// IFCONFIG, ROUTE and DNSSERVER confirmations are each answered ok, with the type quoted
		// back.
		prompts.println(">NEED-OK:Need 'IFCONFIG' confirmation MSG:10.8.0.6 255.255.255.0 1500 subnet");
		assertEquals("needok 'IFCONFIG' ok", answers.readLine());
		prompts.println(">NEED-OK:Need 'ROUTE' confirmation MSG:10.10.0.0 255.255.0.0");
		assertEquals("needok 'ROUTE' ok", answers.readLine());
		prompts.println(">NEED-OK:Need 'DNSSERVER' confirmation MSG:10.8.0.1");
		assertEquals("needok 'DNSSERVER' ok", answers.readLine());
		// The unknown type gets no answer: the next line read is the answer to OPENTUN, which is
		// cancel.
		prompts.println(">NEED-OK:Need 'UNKNOWN' confirmation MSG:x");
		prompts.println(">NEED-OK:Need 'OPENTUN' confirmation MSG:tun");
		assertEquals("needok 'OPENTUN' cancel", answers.readLine());

		// The fatal line leads to message 7 with the no-address text, sets connect_error and sends
		// com.neusoft.stop.
		prompts.println(">FATAL:ERROR: Cannot open TUN");
		runUntil("the error", () -> has(messages, 7), 5);
		assertEquals(app().getString(R.string.no_ip_addresss), find(messages, 7).obj);
		assertTrue(app().connect_error);
		assertTrue(sentBroadcast("com.neusoft.stop") != null);
	}

	@Test
	public void connectedStateAsksForByteCountsAndTheyAreBroadcast() throws Exception {
		final List<Message> messages = attach();

		// A CONNECTED state makes the app ask for byte counts every second (bytecount 1) and post
		// message 10. It also marks the app connected and broadcasts the addresses: field 4 as
		// remouteIP and field 5 as localIP.
		prompts.println(">STATE:1797112020,CONNECTED,SUCCESS,10.8.0.6,127.0.0.1");
		assertEquals("bytecount 1", answers.readLine());
		runUntil("the connected screen", () -> has(messages, 10), 5);
		assertTrue(app().isConnected());
		Intent ip = lastBroadcast("com.neusoft.openvpn.ip");
		assertEquals("127.0.0.1", ip.getStringExtra("localIP"));
		assertEquals("10.8.0.6", ip.getStringExtra("remouteIP"));

		// The two numbers go into the send_and_receive bundle as longs, in = 1500 and out = 320.
		prompts.println(">BYTECOUNT:1500,320");
		runUntil("the byte counts", () -> sentBroadcast("com.neusoft.openvpn.sendandreceive.data")
				!= null, 5);
		Bundle bytes = sentBroadcast("com.neusoft.openvpn.sendandreceive.data")
				.getBundleExtra("send_and_receive");
		assertEquals(1500, bytes.getLong("in"));
		assertEquals(320, bytes.getLong("out"));

		// A plain line without the > prefix, announcing the exit, leads to message 18 and clears
		// both flags.
		prompts.println("SIGTERM[hard,] received, process exiting");
		runUntil("the end", () -> has(messages, 18), 5);
		assertFalse(app().isConnected());
		assertFalse(app().isAttached());
	}

	/**
	 * Joins the lines with newlines and calls run on this thread, so every broadcast is sent by
	 * the time it returns.
	 */
	private static void readLog(String... lines) {
		String log = String.join("\n", lines) + "\n";
		new LoggerThread(new ByteArrayInputStream(log.getBytes()), app()).run();
	}

	/** VpnService's management thread, with this test as OpenVPN on its socket. */
	private List<Message> attach() throws Exception {
		// Binds a filesystem local socket in the cache folder and wraps its descriptor as the
		// server socket the management thread accepts on.
		String path = cacheFile("mgmtsocket").getPath();
		LocalSocket socket = new LocalSocket();
		socket.bind(new LocalSocketAddress(path, LocalSocketAddress.Namespace.FILESYSTEM));
		LocalServerSocket server = new LocalServerSocket(socket.getFileDescriptor());
		final List<Message> messages = new ArrayList<Message>();
		// Messages are copied with obtain because the handler's message is recycled once
		// handleMessage returns.
		Handler screen = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				messages.add(Message.obtain(msg));
			}
		};
		// A VpnService created through Robolectric, handed to the thread along with the app and
		// the handler.
		VpnService service = Robolectric.buildService(VpnService.class).create().get();
		new VpnManageThread(app(), screen, server, service).start();
		// The test connects with Java's own Unix-domain channel and plays OpenVPN.
		openVpn = SocketChannel.open(StandardProtocolFamily.UNIX);
		// Through a short link to the folder, whose path may be longer than a socket path can be.
		Path folder = Files.createTempDirectory("cache").resolve("link");
		Files.createSymbolicLink(folder, app().getCacheDir().toPath());
		openVpn.connect(UnixDomainSocketAddress.of(folder.resolve("mgmtsocket")));
		// The link and its temporary folder can be removed once connected; the open socket no
		// longer needs the path.
		Files.delete(folder);
		Files.delete(folder.getParent());
		answers = new BufferedReader(new InputStreamReader(Channels.newInputStream(openVpn)));
		prompts = new PrintWriter(Channels.newOutputStream(openVpn), true);
		// Waits until the thread reports the app attached before any prompt is written.
		runUntil("the app attached", () -> app().isAttached(), 5);
		return messages;
	}

	private static boolean has(List<Message> messages, int what) {
		return find(messages, what) != null;
	}

	/**
	 * The first message posted with this what code, or null.
	 */
	private static Message find(List<Message> messages, int what) {
		for (Message message : messages) {
			if (message.what == what) {
				return message;
			}
		}
		return null;
	}
}
