/*
 * Stand-in for the third-party JNI binding to the card reader's PKCS#11
 * library, which no registry serves. It keeps only the two constructors that
 * SmartCardKeys calls; the members reached through its hidden call sites are
 * not known, so none is added. It loads no native library.
 */
package ru.centerinform.transporter.pki.jni;

public class PKCS11JNI {

	private final String libraryPath;

	private final long flags;

	public PKCS11JNI(String libraryPath) {
		this(libraryPath, 0L);
	}

	public PKCS11JNI(String libraryPath, long flags) {
		this.libraryPath = libraryPath;
		this.flags = flags;
	}
}
