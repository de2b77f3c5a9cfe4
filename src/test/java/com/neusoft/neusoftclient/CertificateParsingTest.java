/*
 * Checks that IOUtil reads the cached ca.crt into a CertificateContent and gives null when there
 * is none. It also checks that CertificateAnalysis splits a distinguished name into its parts. The
 * certificate is made with the openssl command line, so the test needs openssl on the path.
 */
package com.neusoft.neusoftclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.neusoft.neusoftclient.util.CertificateAnalysis;
import com.neusoft.neusoftclient.util.IOUtil;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** The fields the certificate screen shows, read from the downloaded CA. */
public class CertificateParsingTest extends PhoneTest {

	@Test
	public void noCertificateGivesNothing() {
		assertNull(IOUtil.getCertificateInfo(app()));
	}

	@Test
	public void caFileGivesSerialAlgorithmValidityAndSubject() throws Exception {
		// Self-signed with a known serial, three days' validity and a subject whose O also becomes
		// the issuer's O; the private key goes to /dev/null.
		Process openssl = new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048",
				"-nodes", "-keyout", "/dev/null", "-out", cacheFile("ca.crt").getPath(), "-days",
				"3", "-set_serial", "0x1f2e", "-subj", "/C=US/O=Example Org/CN=vpn.example.com")
				.redirectErrorStream(true).start();
		// Exit code 0 confirms the file was written before it is parsed.
		assertEquals(0, openssl.waitFor());

		CertificateContent content = IOUtil.getCertificateInfo(app());
		// The serial reads back as lower-case hex without a prefix: 0x1f2e gives "1f2e".
		assertEquals("1f2e", content.getSerial_number());
		assertEquals("SHA256withRSA", content.getSignature_algorithm());
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		Calendar now = Calendar.getInstance();
		assertEquals(day.format(now.getTime()), content.getNot_valid_before());
		now.add(Calendar.DAY_OF_MONTH, 3);
		// Expiry is today plus the three -days, formatted as yyyy-MM-dd.
		assertEquals(day.format(now.getTime()), content.getExpire());
		assertEquals("vpn.example.com", content.getSubject_common_name());
		assertEquals("US", content.getSubject_country_name());
		assertEquals("Example Org", content.getSubject_origanization_name());
		assertEquals("Example Org", content.getIssuer_origanization_name());
	}

	@Test
	public void issuerNameIsSplitIntoItsParts() {
		CertificateContent content = new CertificateContent();
		// The issuer string holds comma-separated key=value parts, and each of CN, O and C fills
		// its own field.
		CertificateAnalysis.setAnalysisIssuer("CN=Issuer CA,O=Issuer Org,C=CN", content);
		assertEquals("Issuer CA", content.getIssuer_common_name());
		assertEquals("Issuer Org", content.getIssuer_origanization_name());
		assertEquals("CN", content.getIssuer_country_name());
	}
}
