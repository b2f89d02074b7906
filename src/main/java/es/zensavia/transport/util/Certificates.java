/*
 * Computes certificate thumbprints and narrows a set of aliases to the one whose certificate
 * should be used. Both alias methods read the two arrays in parallel by index, so the certificate
 * array must be at least as long as the alias array.
 */
package es.zensavia.transport.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

/**
 * Utilidades de certificados: huella y seleccion de alias
 */
public class Certificates {

	// Thumbprint: the digest of the DER encoding, in upper-case hex
	public static String thumbprint(X509Certificate certificate, String algorithm) {
		try {
			MessageDigest digest = MessageDigest.getInstance(algorithm);
			return HexFormat.of().withUpperCase().formatHex(digest.digest(certificate.getEncoded()));
		} catch (NoSuchAlgorithmException | CertificateEncodingException ex) {
			// A missing digest algorithm and an unencodable certificate both surface as the
			// unchecked IllegalStateException, so callers need no checked handling.
			throw new IllegalStateException(ex);
		}
	}

	// Candidates: the aliases whose certificate is valid now, in their order
	public static String[] validAliases(String[] aliases, X509Certificate[] certificates) {
		List<String> candidates = new ArrayList<>();
		for (int i = 0; i < aliases.length; i++) {
			try {
				// checkValidity compares against the current time, so the same input can give
				// different candidates on different days.
				certificates[i].checkValidity();
				candidates.add(aliases[i]);
			} catch (CertificateException ex) {
				// expired or not yet valid
			}
		}
		// An empty alias array, or one where every certificate fails, gives an empty array rather
		// than null.
		return candidates.toArray(new String[0]);
	}

	// Selection: the alias whose certificate expires last, or null
	public static String latestExpiring(String[] aliases, X509Certificate[] certificates) {
		int selected = -1;
		for (int i = 0; i < aliases.length; i++) {
			// Only a strictly later notAfter replaces the selection, so with equal expiries the
			// earlier alias wins: for {a, b} with the same notAfter, the result is a.
			if (selected < 0 || certificates[i].getNotAfter().after(certificates[selected].getNotAfter())) {
				selected = i;
			}
		}
		return selected < 0 ? null : aliases[selected];
	}
}
