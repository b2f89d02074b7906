/*
 * Checks Certificates against four PEM fixtures, one per validity state. The alias tests pass
 * names and certificates in matching order because the methods pair them by index.
 */
package es.zensavia.transport.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.Test;

/**
 * Rules that the card's alias selection and thumbprint rest on. The fixtures
 * under certs/ are valid until 2109 (sooner) and 2126 (later), expired in 2024,
 * and valid only from 2076.
 */
public class CertificateRulesTest {

	private static X509Certificate cert(String name) throws Exception {
		// Each fixture is read from /certs/<name>.pem on the test classpath, and
		// try-with-resources closes the stream once it has been parsed.
		try (InputStream in = CertificateRulesTest.class.getResourceAsStream("/certs/" + name + ".pem")) {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}

	@Test
	public void thumbprintIsTheDigestOfTheEncodingInUpperCaseHex() throws Exception {
		// SHA-1 fingerprint that keytool printed when the fixture was made
		assertEquals("4F6AA3B0170E2668913D84B370E8F480FB9997CF", Certificates.thumbprint(cert("later"), "SHA-1"));
		// An unknown name makes MessageDigest.getInstance throw NoSuchAlgorithmException, which
		// thumbprint rewraps as IllegalStateException.
		assertThrows(IllegalStateException.class, () -> Certificates.thumbprint(cert("later"), "NO-SUCH-DIGEST"));
	}

	@Test
	public void candidatesDropExpiredAndNotYetValidAndKeepOrder() throws Exception {
		String[] aliases = { "expired", "sooner", "notyet", "later" };
		X509Certificate[] certs = { cert("expired"), cert("sooner"), cert("notyet"), cert("later") };
		// expired and notyet fail checkValidity and are dropped; sooner and later stay in input
		// order, not expiry order.
		assertArrayEquals(new String[] { "sooner", "later" }, Certificates.validAliases(aliases, certs));
	}

	@Test
	public void selectionPicksTheLatestExpiryOrNull() throws Exception {
		assertEquals("later", Certificates.latestExpiring(new String[] { "sooner", "later" },
				new X509Certificate[] { cert("sooner"), cert("later") }));
		// Reversing the input order still gives later, showing the choice rests on notAfter and
		// not on position.
		assertEquals("later", Certificates.latestExpiring(new String[] { "later", "sooner" },
				new X509Certificate[] { cert("later"), cert("sooner") }));
		// Empty arrays leave selected at -1, so null comes back.
		assertNull(Certificates.latestExpiring(new String[0], new X509Certificate[0]));
	}
}
