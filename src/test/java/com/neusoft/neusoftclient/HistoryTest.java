/*
 * Drives the login tab's server-history popup. Three failed connects fill the history. The test
 * then checks newest-first order, fills the form from a picked row, deletes one row and clears the
 * rest. openHistory and popup reach the popup through Robolectric's latest popup window, so each
 * tap on the server label replaces the one they return.
 */
package com.neusoft.neusoftclient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.neusoft.neusoftclient.activity.LoginActivity;

import org.junit.Test;

/** J4: the server field's history popup. */
public class HistoryTest extends PhoneTest {

	@Test
	public void historyListsEarlierEntriesNewestFirstToFillDeleteAndClear() throws Exception {
		LoginActivity login = loginTab(startApp());
		// Three connects; no gateway answers on these ports.
		for (String server : new String[] { "127.0.0.1:1", "127.0.0.1:2", "127.0.0.1:3" }) {
			// Each connect is stored in the history even though it fails; the loop waits for the
			// Connect button to show again before the next try.
			connect(login, server, "alice", "secret");
			runUntil("the failed connect", () -> shown(login, R.id.connect), 10);
		}
		// Empties the server field, so the later pick is seen to fill it.
		type(login, R.id.connect_server, "");

		ListView history = openHistory(login);
		// Row 0 is the last connect (port 3) and row 2 the first (port 1).
		assertEquals(3, history.getCount());
		assertEquals("127.0.0.1:3", ((ConnectionInfo) history.getItemAtPosition(0)).getIp());
		assertEquals("127.0.0.1:1", ((ConnectionInfo) history.getItemAtPosition(2)).getIp());
		shadowOf(history).performItemClick(1);
		assertEquals("127.0.0.1:2", text(login, R.id.connect_server));
		assertEquals("alice", text(login, R.id.connect_username));

		history = openHistory(login);
		View newest = history.getAdapter().getView(0, null, history);
		// Deleting through the row's own view also removes the entry from the database;
		// isNameExist gives 0 for a name that is gone.
		newest.findViewById(R.id.ivHistoryDel).performClick();
		assertEquals(2, history.getCount());
		assertEquals(0, app().getDbTool().isNameExist("127.0.0.1:3"));

		// Clear empties the whole table and also the server field, which still held port 2 from
		// the earlier pick.
		popup().getContentView().findViewById(R.id.layoutHistoryClear).performClick();
		assertEquals(0, app().getDbTool().getAllInfo());
		assertEquals("", text(login, R.id.connect_server));
	}

	private static ListView openHistory(LoginActivity login) {
		login.findViewById(R.id.tvConnectServer).performClick();
		return (ListView) popup().getContentView().findViewById(R.id.lvHistory);
	}

	private static PopupWindow popup() {
		return shadowOf(app()).getLatestPopupWindow();
	}
}
