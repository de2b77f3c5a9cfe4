/*
 * Drives a saved-connection connect against the test gateway until the question after the CA
 * download appears, then picks its neutral button. The certificate screen is built from the intent
 * HomeActivity asked to start for a result. The tests check the fields read from the gateway's
 * certificate and the two title buttons. Each result is fed back to HomeActivity by hand with
 * receiveResult.
 */
package com.neusoft.neusoftclient;

import static com.neusoft.neusoftclient.stubs.Launcher.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.neusoft.neusoftclient.activity.CertificateInfoActivity;
import com.neusoft.neusoftclient.activity.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

/** J14: the certificate's details, from the question after the CA download. */
public class CertificateDetailsTest extends PhoneTest {
	private HomeActivity home;
	/**
	 * Kept so the same intent can be handed back together with the result in returnToHome.
	 */
	private ShadowActivity.IntentForResult details;
	private CertificateInfoActivity certificate;

	@Before
	public void openDetails() throws Exception {
		startGateway();
		save(newForm(), "office", "127.0.0.1", "alice", "secret");
		home = SavedConnectionConnectTest.startHome();
		home.findViewById(R.id.connect).performClick();
		SavedConnectionConnectTest.awaitCertificateQuestion(home)
				.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		details = shadowOf(home).getNextStartedActivityForResult();
		// setup runs create, start and resume, so the fields are filled before the assertions read
		// them.
		certificate = Robolectric.buildActivity(CertificateInfoActivity.class, details.intent)
				.setup().get();
	}

	@Test
	public void detailsShowTheGatewaysCertificateAndAcceptGoesOn() throws Exception {
		assertEquals("127.0.0.1", text(certificate, R.id.trusted_value));
		assertEquals("127.0.0.1", text(certificate, R.id.subject_common_name_value));
		assertEquals("CN", text(certificate, R.id.subject_country_name_value));
		assertEquals("VPN Gateway", text(certificate, R.id.subject_organizaion_name_value));
		assertEquals("VPN Gateway", text(certificate, R.id.issuer_organization_name_value));
		assertEquals("SHA256withRSA", text(certificate, R.id.signature_algorithm_value));
		// The gateway's certificate becomes valid today, so the valid-before field shows today's
		// date in yyyy-MM-dd.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()),
				text(certificate, R.id.valid_before_value));
		assertTrue(text(certificate, R.id.serial_number_value).matches("[0-9a-f]+"));

		touch(certificate.findViewById(R.id.title_accept));
		returnToHome(Activity.RESULT_OK);
		// Accepting lets the connect go on to its next step, the VPN consent request started for a
		// result.
		runUntil("the VPN consent request",
				() -> shadowOf(home).peekNextStartedActivityForResult() != null, 10);
	}

	@Test
	public void cancelDeletesTheCertificate() throws Exception {
		touch(certificate.findViewById(R.id.title_cancel));
		// Cancel removes ca.crt from the cache while closing the screen.
		assertFalse(cacheFile("ca.crt").exists());
		returnToHome(Activity.RESULT_CANCELED);
		idle();
		assertTrue(shown(home, R.id.connect));
		// No further activity is requested, so the connect stopped at the Connect button.
		assertEquals(null, shadowOf(home).getNextStartedActivityForResult());
	}

	/**
	 * Checks that the certificate screen closed with the given result, then delivers that result
	 * to HomeActivity as the framework would.
	 */
	private void returnToHome(int result) {
		assertTrue(certificate.isFinishing());
		assertEquals(result, shadowOf(certificate).getResultCode());
		shadowOf(home).receiveResult(details.intent, result, null);
	}
}
