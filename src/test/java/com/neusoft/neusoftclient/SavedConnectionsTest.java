/*
 * Exercises the saved-connection screens: the list reached from HomeActivity, the add and edit
 * form, the row menus and the 32-entry limit. Results are read back through the app's database
 * tool, toasts, the com.neusoft.list.item broadcast and neusoftclient.ovpn, whose remote line
 * follows the current connection. openList, rowMenu and next wrap Robolectric steps the tests
 * repeat.
 */
package com.neusoft.neusoftclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.neusoft.neusoftclient.activity.AddConnectInfoActivity;
import com.neusoft.neusoftclient.activity.ConnectionInfoActivity;
import com.neusoft.neusoftclient.activity.HomeActivity;
import com.neusoft.neusoftclient.activity.TabsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J12: the saved connections' list, form and choice. */
public class SavedConnectionsTest extends PhoneTest {

	@Test
	public void addedConnectionsAreListedAndAPickBecomesTheCurrentOne() throws Exception {
		HomeActivity home = openFromLauncher(HomeActivity.class);
		home.findViewById(R.id.home_conn).performClick();
		ConnectionInfoActivity list = follow(home, ConnectionInfoActivity.class);
		// With nothing saved, the list shows the without_conn_info text.
		assertEquals(list.getString(R.string.without_conn_info), text(list, R.id.connListInfo));

		list.findViewById(R.id.add_connect_info).performClick();
		AddConnectInfoActivity add = follow(list, AddConnectInfoActivity.class);
		assertEquals(add.getString(R.string.add_connect), text(add, R.id.connPageTitle));
		save(add, "office", "010.000.000.005", "alice", "secret");
		// Saving the form goes back to the tabs screen.
		assertEquals(TabsActivity.class.getName(), next(add).getComponent().getClassName());
		// The connection saved last becomes current: its address is written into the
		// configuration's remote line with port 10443.
		save(newForm(), "lab", "10.0.0.6", "", "");
		ConnectionInfo office = app().getDbTool().getExactConn("office");
		assertEquals("10.0.0.5", office.getIp());
		assertEquals("secret", office.getPassword());
		assertTrue(read("neusoftclient.ovpn").contains("\nremote 10.0.0.6 10443\n"));

		list = openList();
		ListView rows = (ListView) list.findViewById(R.id.listview);
		assertEquals(2, rows.getCount());
		shadowOf(rows).performItemClick(0);
		Intent picked = lastBroadcast("com.neusoft.list.item");
		assertEquals("office", picked.getStringExtra("name"));
		assertEquals("10.0.0.5", picked.getStringExtra("ip"));
		assertTrue(read("neusoftclient.ovpn").contains("\nremote 10.0.0.5 10443\n"));
		assertEquals(TabsActivity.class.getName(), next(list).getComponent().getClassName());
	}

	@Test
	public void formRefusesABadAddressADuplicateNameAndAPasswordWithoutUser() {
		// One valid entry first, so the duplicate-name check has a name to hit.
		save(newForm(), "office", "10.0.0.5", "", "");
		// 256 is out of range for a dotted part, so the form refuses it with ip_format.
		save(newForm(), "lab", "10.0.0.256", "", "");
		assertEquals(app().getString(R.string.ip_format), ShadowToast.getTextOfLatestToast());
		// Same name with another address is refused with name_exist.
		save(newForm(), "office", "10.0.0.7", "", "");
		assertEquals(app().getString(R.string.name_exist), ShadowToast.getTextOfLatestToast());
		// A password with no user is refused with get_username.
		save(newForm(), "lab", "10.0.0.7", "", "secret");
		assertEquals(app().getString(R.string.get_username), ShadowToast.getTextOfLatestToast());
		// Only the first save got through: getAllInfo gives the row count, and office keeps its
		// address.
		assertEquals(1, app().getDbTool().getAllInfo());
		assertEquals("10.0.0.5", app().getDbTool().getExactConn("office").getIp());
	}

	@Test
	public void listTakesThirtyTwoConnectionsAtMost() {
		// Adds 32 rows straight through the database tool, without the form.
		for (int i = 0; i < 32; i++) {
			ConnectionInfo connection = new ConnectionInfo();
			connection.setName("vpn" + i);
			connection.setIp("10.0.0." + i);
			app().getDbTool().addConn(connection);
		}
		ConnectionInfoActivity list = openList();
		list.findViewById(R.id.add_connect_info).performClick();
		// At 32 rows the add button only shows connection_num and starts no form.
		assertEquals(app().getString(R.string.connection_num), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void editAndDeleteFromTheRowsMenu() throws Exception {
		save(newForm(), "office", "10.0.0.5", "alice", "secret");
		save(newForm(), "lab", "10.0.0.6", "", "");
		ConnectionInfoActivity list = openList();
		// Item 0 of the row menu is Edit; the form opens with the modify title and the saved user
		// filled in.
		rowMenu(list, 0).clickOnItem(0);
		AddConnectInfoActivity edit = follow(list, AddConnectInfoActivity.class);
		assertEquals(edit.getString(R.string.conn_modify), text(edit, R.id.connPageTitle));
		assertEquals("alice", text(edit, R.id.connect_username));
		// Saving under the same name updates that row instead of being refused as a duplicate.
		save(edit, "office", "10.0.0.9", "alice", "secret");
		assertEquals("10.0.0.9", app().getDbTool().getExactConn("office").getIp());

		list = openList();
		// Item 1 is Delete, which asks first; on that question the negative button confirms.
		rowMenu(list, 1).clickOnItem(1);
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(list.getString(R.string.whether_delete_connection),
				shadowOf(question).getMessage());
		question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		// lab is gone from both the database and the list, and the latest list.item broadcast
		// names office.
		assertEquals(0, app().getDbTool().isNameExist("lab"));
		assertEquals(1, ((ListView) list.findViewById(R.id.listview)).getCount());
		assertEquals("office", lastBroadcast("com.neusoft.list.item")
				.getStringExtra("name"));
	}

	private static ConnectionInfoActivity openList() {
		ConnectionInfoActivity list = Robolectric.buildActivity(ConnectionInfoActivity.class)
				.setup().get();
		idle();
		return list;
	}

	/** A long press on the row: its menu of Edit and Delete. */
	private static ShadowAlertDialog rowMenu(ConnectionInfoActivity list, int row) {
		// The long press goes to the visible child view, so the row must already be laid out; its
		// menu is the latest alert dialog.
		ListView rows = (ListView) list.findViewById(R.id.listview);
		rows.getChildAt(row).performLongClick();
		idle();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
	}

	/**
	 * Each call takes the next started activity off the queue, so a second call sees the one
	 * after.
	 */
	private static Intent next(android.app.Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}
}
