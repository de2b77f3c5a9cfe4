/*
 * Opens the app through its launcher entries and checks the first screen: four tabs with the login
 * tab current and unconnected, which of the logo and the add button the title shows, and that an
 * uncaught exception on another thread still reaches the default handler set before the app
 * opened.
 */
package com.neusoft.neusoftclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TabHost;

import com.neusoft.neusoftclient.activity.HomeActivity;
import com.neusoft.neusoftclient.activity.LoginActivity;
import com.neusoft.neusoftclient.activity.TabsActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** J1: the launcher icon opens the tabs, the login tab first. */
public class StartTest extends PhoneTest {

	@Test
	public void launcherOpensFourTabsWithTheLoginTabShowing() throws Exception {
		TabsActivity tabs = openFromLauncher(TabsActivity.class);

		TabHost host = tabs.getTabHost();
		assertEquals(4, host.getTabWidget().getTabCount());
		assertEquals(tabs.getString(R.string.login), host.getCurrentTabTag());
		LoginActivity login = loginTab(tabs);
		// The login screen runs as a child activity of the tab host's activity, not as a screen of
		// its own.
		assertSame(tabs, login.getParent());
		assertTrue(login.getWindow().getDecorView().isShown());
		assertTrue(shown(login, R.id.connect));
		assertEquals(tabs.getString(R.string.unconnection), text(login, R.id.client_status));
		// The custom title: the logo, with the add button hidden.
		assertTrue(tabs.findViewById(R.id.sslvpn).isShown());
		assertEquals(View.GONE, tabs.findViewById(R.id.add_connect_info).getVisibility());
	}

	@Test
	public void savedConnectionsWithNoneSavedShowTheAddButton() throws Exception {
		TabsActivity tabs = openFromLauncher(TabsActivity.class);
		openFromLauncher(HomeActivity.class);
		// The title checked belongs to the TabsActivity opened first, so opening the HomeActivity
		// entry must change it: add button shown, logo gone.
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.add_connect_info).getVisibility());
		assertEquals(View.GONE, tabs.findViewById(R.id.sslvpn).getVisibility());
	}

	@Test
	public void anUncaughtExceptionStillReachesThePhonesHandler() throws Exception {
		Thread.UncaughtExceptionHandler phone = Thread.getDefaultUncaughtExceptionHandler();
		final List<Throwable> ended = new ArrayList<Throwable>();
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> ended.add(ex));
		try {
			openFromLauncher(TabsActivity.class);
			openFromLauncher(HomeActivity.class);
			Thread failing = new Thread(() -> {
				throw new IllegalStateException("failed");
			});
			failing.start();
			// join returns once the thread has ended, and by then its uncaught exception has
			// already been handed to the handler, so the count is final.
			failing.join();
			assertEquals(1, ended.size());
		} finally {
			// Restored so later tests in the same JVM keep the previous default handler.
			Thread.setDefaultUncaughtExceptionHandler(phone);
		}
	}
}
