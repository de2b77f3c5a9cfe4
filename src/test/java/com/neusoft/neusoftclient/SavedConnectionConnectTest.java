/*
 * Connects a saved connection from HomeActivity with the gateway running. The first test saves it
 * without user or password, so Connect asks for them in a dialog. The CA download then leads to a
 * certificate question, the VPN consent request and OpenVPN's refusal of the tunnel. The second
 * test cancels at the certificate question. startHome and awaitCertificateQuestion serve both
 * tests and are package-visible.
 */
package com.neusoft.neusoftclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import com.neusoft.neusoftclient.activity.HomeActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** J13: connect a saved connection from HomeActivity. */
public class SavedConnectionConnectTest extends PhoneTest {

	@Test
	public void connectAsksForTheUserFetchesTheCaAndGoesOnToOpenVpn() throws Exception {
		startGateway();
		// Saved with an empty user and password, so Connect has to ask for them.
		save(newForm(), "office", "127.0.0.1", "", "");
		final HomeActivity home = startHome();
		assertEquals("office", text(home, R.id.client_name));
		assertEquals("127.0.0.1", text(home, R.id.client_ip));

		home.findViewById(R.id.connect).performClick();
		idle();
		AlertDialog credentials = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) credentials.findViewById(R.id.dialog_username)).setText("alice");
		((EditText) credentials.findViewById(R.id.dialog_password)).setText("secret");
		// On the credentials dialog the negative button goes on with the typed user and password.
		credentials.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		AlertDialog certificate = awaitCertificateQuestion(home);
		// The CA is already in the cache when the question is shown.
		assertTrue(cacheFile("ca.crt").exists());
		// On this dialog the negative button goes on; the positive one cancels, as the second test
		// shows.
		certificate.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		runUntil("the VPN consent request", () -> answerVpnConsent(home, Activity.RESULT_OK), 10);
		runUntil("the app's answer to OpenVPN's Cannot open TUN",
				() -> toastShown(R.string.no_ip_addresss), 30);
		// The gateway's push reply to the credentials the dialog took.
		assertEquals("10.8.0.1\n10.8.0.2", lastBroadcast("com.neusoft.openvpn.show.dns")
				.getStringExtra("log_dns"));
		// Once OpenVPN has ended, the Connect button shows again.
		runUntil("the Connect button", () -> shown(home, R.id.connect), 10);
	}

	@Test
	public void cancelOnTheCertificateQuestionBringsTheConnectButtonBack() throws Exception {
		startGateway();
		save(newForm(), "office", "127.0.0.1", "alice", "secret");
		HomeActivity home = startHome();
		home.findViewById(R.id.connect).performClick();
		// The positive button cancels: Connect comes back, the cancel button hides and no VPN
		// consent is requested.
		awaitCertificateQuestion(home).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(shown(home, R.id.connect));
		assertFalse(shown(home, R.id.cancel_connection));
		assertEquals(null, shadowOf(home).getNextStartedActivityForResult());
	}

	/** HomeActivity, opened from its launcher icon once the form that saved the connection has gone. */
	static HomeActivity startHome() throws Exception {
		HomeActivity home = openFromLauncher(HomeActivity.class);
		// Drains the activities queued so far, one of each kind per pass; the non-short-circuit |
		// makes both queues advance every time, and the loop ends once both are empty.
		while (shadowOf(home).getNextStartedActivityForResult() != null
				| shadowOf(home).getNextStartedActivity() != null) {
		}
		return home;
	}

	/** The question the app asks once the gateway's CA is downloaded: Cancel, Details, Go on. */
	static AlertDialog awaitCertificateQuestion(final HomeActivity home) throws Exception {
		final String question = home.getString(R.string.certificate_check_msg);
		// Polls until the latest dialog is the certificate question; until the download ends, the
		// credentials dialog or none may still be the latest.
		runUntil("the certificate question", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& question.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()),
				20);
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
