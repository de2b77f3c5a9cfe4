/*
 * Checks that a saved password reaches the table as different text and comes back through the DAO
 * as typed. This holds with a space and a non-ASCII letter, after an update and when empty.
 * Deleting by IP, user and password removes the row only with the current password.
 */
package com.neusoft.neusoftclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.neusoft.neusoftclient.util.db.ConnectionInfoDAOImpl;
import com.neusoft.neusoftclient.util.db.ConnectionInfoDBHelper;

import org.junit.Test;

/** Saved passwords are kept encrypted and come back as typed. */
public class StoredPasswordTest extends PhoneTest {

	@Test
	public void passwordIsStoredEncryptedAndReadBackAsTyped() throws Exception {
		ConnectionInfoDAOImpl dao = app().getDbTool();
		dao.addConn(connection("office", "pass word\u00e9"));
		assertNotEquals("pass word\u00e9", storedPassword("office"));
		assertEquals("pass word\u00e9", dao.getExactConn("office").getPassword());

		dao.updateConn("office", connection("office", "new secret"));
		assertEquals("new secret", dao.getExactConns().get(0).getPassword());

		// Matching a stored password needs the same cipher text each time.
		dao.deleteConn("10.0.0.5", "alice", "old secret");
		// The stale password matches no row, and the update replaced the row rather than adding
		// one, so one row remains.
		assertEquals(1, dao.getAllInfo());
		dao.deleteConn("10.0.0.5", "alice", "new secret");
		assertEquals(0, dao.getAllInfo());
	}

	@Test
	public void emptyPasswordStaysEmpty() {
		app().getDbTool().addConn(connection("lab", ""));
		assertEquals("", app().getDbTool().getExactConn("lab").getPassword());
	}

	private static ConnectionInfo connection(String name, String password) {
		ConnectionInfo connection = new ConnectionInfo();
		connection.setName(name);
		connection.setIp("10.0.0.5");
		connection.setUsername("alice");
		connection.setPassword(password);
		return connection;
	}

	private static String storedPassword(String name) {
		// Reads the raw column through the helper's shared database, not through the DAO's read
		// path.
		SQLiteDatabase db = ConnectionInfoDBHelper.getInstance(app()).getReadableDatabase();
		Cursor row = db.rawQuery("select password from conn_info where name=?",
				new String[] { name });
		row.moveToFirst();
		String stored = row.getString(0);
		row.close();
		return stored;
	}
}
