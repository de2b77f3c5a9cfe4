/*
 * Opens the settings tab and checks that the three option boxes write their flags to the config
 * preferences. It also checks that sending the log builds a mail chooser, or shows a toast when
 * there is no SD card folder. The fixed /mnt/sdcard path is moved aside before each test and put
 * back afterwards, so the machine's own folder decides neither outcome.
 */
package com.neusoft.neusoftclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;

import com.neusoft.neusoftclient.activity.ConfigurationActivity;
import com.neusoft.neusoftclient.util.IOUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** J8: the settings tab. */
public class ConfigurationTest extends PhoneTest {
	/** The app's fixed SD card folder; this machine's own, if any, is set aside meanwhile. */
	private static final File SD_CARD = new File("/mnt/sdcard");
	private static final File SET_ASIDE = new File("/mnt/sdcard.before-test");
	private ConfigurationActivity config;

	@Before
	public void openSettings() {
		// Passes when there is no folder to move or the move worked; a failed rename stops the
		// test before it could touch the machine's folder.
		assertTrue(!SD_CARD.exists() || SD_CARD.renameTo(SET_ASIDE));
		config = (ConfigurationActivity) showTab(startApp(), 2);
	}

	@After
	public void restoreSdCard() {
		// The folder is emptied first, since File.delete removes only an empty directory.
		new File(SD_CARD, "client.log").delete();
		SD_CARD.delete();
		if (SET_ASIDE.exists()) {
			SET_ASIDE.renameTo(SD_CARD);
		}
	}

	@Test
	public void optionsAreKeptAndSendLogOffersTheLogByMail() throws Exception {
		config.findViewById(R.id.launchCheckBox).performClick();
		config.findViewById(R.id.reconnecCheckBox).performClick();
		config.findViewById(R.id.logCheckBox).performClick();
		SharedPreferences prefs = app().getSharedPreferences("config", Context.MODE_PRIVATE);
		assertTrue(prefs.getBoolean("islaunch", false));
		assertTrue(prefs.getBoolean("isreconnect", false));
		assertTrue(prefs.getBoolean("islog", false));
		// The logCheckBox click also leaves the is_log box checked.
		assertTrue(((CheckBox) config.findViewById(R.id.is_log)).isChecked());

		IOUtil.write2Log("Initialization Sequence Completed", app());
		// The folder is created only after the log line is written, so the send step finds a card
		// and copies client.log onto it.
		SD_CARD.mkdirs();
		config.findViewById(R.id.email_log).performClick();
		runUntil("the mail chooser", () -> shadowOf(config).peekNextStartedActivity() != null, 10);
		Intent chooser = shadowOf(config).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { config.getString(R.string.email_client) },
				mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The body opens with the version line and then carries the log's contents.
		assertTrue(body, body.startsWith("Version 1.0.0 (1)"));
		assertTrue(body, body.contains("Initialization Sequence Completed"));
		assertTrue(new File(SD_CARD, "client.log").exists());
	}

	@Test
	public void sendLogWithoutSdCardShowsAToast() throws Exception {
		config.findViewById(R.id.email_log).performClick();
		// Gives the button's work time to run before the toast is read; no chooser may have been
		// started.
		runFor(200);
		assertEquals(config.getString(R.string.no_sdcard), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(config).peekNextStartedActivity());
	}
}
