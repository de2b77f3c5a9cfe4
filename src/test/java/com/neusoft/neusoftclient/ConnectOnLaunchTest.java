/*
 * Seeds what an earlier session would leave, then starts the app. With connect on launch set, the
 * login tab fills in the last entry with its password and connects on its own up to the VPN
 * consent request. Without it, the entry is shown with an empty password and nothing starts.
 */
package com.neusoft.neusoftclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.neusoft.neusoftclient.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** J6: the last entry is connected at start when "connect on launch" kept its password. */
public class ConnectOnLaunchTest extends PhoneTest {

	@Test
	public void lastEntryWithItsPasswordIsConnectedAtStart() throws Exception {
		startGateway();
		earlierRun(true);
		final LoginActivity login = loginTab(startApp());
		assertEquals("127.0.0.1", text(login, R.id.connect_server));
		assertEquals("secret", text(login, R.id.connect_password));
		runUntil("the VPN consent request after the download",
				() -> shadowOf(login).peekNextStartedActivityForResult() != null, 20);
		assertEquals(login.getString(R.string.download_success), latestToast());
	}

	@Test
	public void withoutConnectOnLaunchTheEntryIsShownWithoutPassword() throws Exception {
		earlierRun(false);
		LoginActivity login = loginTab(startApp());
		// A short run gives any launch-time connect the chance to begin; the absent toast shows
		// none did.
		runFor(300);
		assertEquals("127.0.0.1", text(login, R.id.connect_server));
		assertEquals("", text(login, R.id.connect_password));
		assertNull(latestToast());
		assertTrue(shown(login, R.id.connect));
	}

	/** What an earlier run leaves: the option, the history entry and the last choice. */
	private static void earlierRun(boolean connectOnLaunch) {
		// commit writes synchronously, so the app sees the values when it starts right after.
		app().getSharedPreferences("config", Context.MODE_PRIVATE).edit()
				.putBoolean("islaunch", connectOnLaunch).commit();
		ConnectionInfo entry = new ConnectionInfo();
		entry.setName("127.0.0.1");
		entry.setIp("127.0.0.1");
		entry.setUsername("alice");
		entry.setPassword("secret");
		// Stored through the app's own database tool, so a history row exists as if a connect had
		// saved it.
		app().getDbTool().addConn(entry);
		// clientname says which history entry counts as the last one chosen.
		app().getSharedPreferences("client_name", Context.MODE_PRIVATE).edit()
				.putString("clientname", "127.0.0.1").commit();
	}

	private static String latestToast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
