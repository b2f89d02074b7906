/*
 * Loads a private key and its X.509 certificate chain from a token that a native PKCS#11 library
 * exposes, and registers a SunPKCS11 provider built from the text of a configuration file. load()
 * reads that file and takes a library path from the first regex group. It may append a slot number
 * obtained through PKCS11JNI, then configures and registers the provider, opens its key store,
 * picks an alias and fills the key, certificate, chain and thumbprint fields. close() logs out of
 * that provider, removes a provider and, on Windows with cleanupEnabled set, releases the native
 * library. Many library calls go through private static wrappers that link a method handle on
 * first use and cache it in one Linkage.cells slot per wrapper.
 */
package es.zensavia.transport.key;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.security.AuthProvider;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManager;
import javax.security.auth.login.LoginException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import es.zensavia.transport.util.Certificates;

import ru.centerinform.transporter.pki.jni.PKCS11JNI;

import sun.security.pkcs11.SunPKCS11;

/**
 * One instance holds one token session. Setters must run before load(), because load() reads
 * keyFile, storePassword, keyPassword and alias, and every getter returns null until load() has
 * filled the fields.
 */
public class SmartCardKeys {

	private static final Logger LOG = LoggerFactory.getLogger(SmartCardKeys.class);

	/**
	 * Read whole by load(); its text becomes the provider configuration, with a slot entry
	 * possibly appended.
	 */
	private File keyFile;

	private KeyStore keyStore;

	private char[] storePassword;

	/**
	 * Starts as the very same array reference as storePassword, so a later setStorePassword leaves
	 * this value unchanged.
	 */
	private char[] keyPassword;

	/**
	 * Null means load() chooses one through selectAlias; a non-null value is used as given, even
	 * if the store lacks it.
	 */
	private String alias;

	private PrivateKey privateKey;

	private X509Certificate certificate;

	/**
	 * Filled lazily by getThumbprint and eagerly at the end of load().
	 */
	private String thumbprint;

	private X509Certificate[] chain;

	/**
	 * The SunPKCS11 instance that load() registered; close() logs out of it and then clears it.
	 */
	private Provider provider;

	private boolean useKeyManagers;

	/**
	 * Captured from the configuration text by load(); readSlot throws without it, and
	 * releaseLibrary only logs and returns.
	 */
	private String libraryPath;

	/**
	 * Static and public, so one switch governs every instance: it decides both whether load()
	 * appends a slot and whether close() releases the library on Windows.
	 */
	public static boolean cleanupEnabled;

	private static boolean initialized;

	public static boolean flagB;

	static {
		initialized = false;
		SmartCardKeys.cleanupEnabled = true;
		SmartCardKeys.flagB = true;
	}

	/**
	 * Reached only through the byte constructor or the newInstance call site.
	 */
	private SmartCardKeys() {
		this.keyFile = new File(Main$d.s(""));

		// readPassword's call site is typed Object to Object, hence the cast.
		this.storePassword = (char[]) readPassword(Main$d.s(""));

		this.keyPassword = this.storePassword;

		this.alias = null;

		this.useKeyManagers = true;
	}

	// Package-private entry to the private constructor.
	SmartCardKeys(byte unused) {
		this();
	}

	/**
	 * Each call delegates to newInstance; the first one links call-site cell 2, and later calls
	 * reuse that link.
	 */
	public static SmartCardKeys getInstance() {
		return newInstance();
	}

	/**
	 * Runs the whole setup in order: config text, library path, optional slot, provider, key
	 * store, alias, key, certificate, chain, key manager and thumbprint. IOException and
	 * GeneralSecurityException become IllegalStateException. The IllegalArgumentException for a
	 * missing certificate and the IllegalStateException from readSlot or selectAlias are not
	 * caught here, so they reach the caller unwrapped.
	 */
	@SuppressWarnings("unchecked")
	public final void load() {
		SmartCardKeys.LOG.debug(b$f.m(""));
		try {
			final String absolutePath = absolutePathOf(this.keyFile);
			SmartCardKeys.LOG.debug(b$f.m(""), absolutePath);
			// The same text later becomes the provider configuration, so the file has to be valid
			// SunPKCS11 configuration text as well as holding the library path.
			final String properties = FileUtils.readFileToString(this.keyFile);
			SmartCardKeys.LOG.trace(properties);
			final Pattern pattern = compilePattern(
					b$f.m(""));
			final Matcher matcher = matcherFor(pattern,
					properties);
			// Without a match libraryPath keeps its old value, null on a first load, and readSlot
			// then throws if cleanupEnabled is set.
			if (matchFound(matcher)) {
				this.libraryPath = groupOf(matcher,
						1);
				SmartCardKeys.LOG.debug(b$f.m(""), this.libraryPath);
			} else {
				SmartCardKeys.LOG.warn(b$f.m(""));
			}
			String configString;
			if (SmartCardKeys.cleanupEnabled) {
				// The int from readSlot is widened to long; a result of -1 is then appended as 0,
				// while 2 is appended as 2.
				final long availableSlot = this.readSlot();
				// Append the slot entry to the configuration, never below zero
				configString = toText(
						appendNumber(appendText(new StringBuilder(properties),
								b$f.m("")),
								(availableSlot < 0 ? 0 : availableSlot)));
			} else {
				configString = properties;
			}
			SmartCardKeys.LOG.debug(b$f.m(""), configString);
			final ByteArrayInputStream configInputStream = new ByteArrayInputStream(
					(byte[]) bytesOf(configString));
			// SunPKCS11.configure treats an argument that starts with "--" as inline configuration
			// text rather than as a file name, which is why the prefix is added.
			final SunPKCS11 pkcs11 = (SunPKCS11) new SunPKCS11().configure("--" + configString);
			// The provider is registered before the key store is requested and loaded.
			addProvider(pkcs11);
			this.provider = pkcs11;
			this.keyStore = keyStoreOf(b$f.m(""));
			// The store password opens the store; keyPassword is used separately below for the
			// private key.
			loadKeyStore(this.keyStore, null, this.storePassword);
			final List<String> aliases = this.listAliases();
			// With no preset alias and an empty store, alias stays null and the key and
			// certificate lookups below run with null.
			if (this.alias == null && aliases.size() > 0) {
				this.alias = this.selectAlias(aliases);
			}
			SmartCardKeys.LOG.debug(b$f.m(""), this.alias);
			this.privateKey = (PrivateKey) keyOf(this.keyStore,
					this.alias, this.keyPassword);
			this.certificate = (X509Certificate) certificateOf(this.keyStore,
					this.alias);
			// This exception is not one of the caught types, so it leaves load() as is, with
			// provider already set and registered.
			if (this.certificate == null) {
				throw new IllegalArgumentException(b$f.m(""));
			}
			this.chain = (X509Certificate[]) chainOf(this.keyStore,
					this.alias);
			SmartCardKeys.LOG.debug(b$f.m(""), this.certificate);
			// The manager is built around this instance even when useKeyManagers is false and it
			// is never installed.
			final KeyManager[] keyManagers = { new KeyManagerImpl(this) };
			if (this.useKeyManagers) {
				installKeyManagers(keyManagers);
			}
			// Because getThumbprint caches, this call returns an already stored thumbprint rather
			// than recomputing it.
			this.thumbprint = this.getThumbprint();
			SmartCardKeys.LOG.debug(b$f.m(""));
		} catch (IOException | GeneralSecurityException e) {
			SmartCardKeys.LOG.debug(b$f.m(""));
			throw new IllegalStateException(e);
		}
	}

	public final X509Certificate getCertificate() {
		return this.certificate;
	}

	public final X509Certificate[] getChain() {
		return this.chain;
	}

	/**
	 * Computed once from the current certificate through Certificates.thumbprint; later calls
	 * return the stored string without recomputation.
	 */
	public final String getThumbprint() {
		if (this.thumbprint == null) {
			this.thumbprint = Certificates.thumbprint(this.certificate,
					Main$d.s(""));
		}
		return this.thumbprint;
	}

	public final PrivateKey getPrivateKey() {
		return this.privateKey;
	}

	/**
	 * Stores the caller's array reference; keyPassword is not touched, so set it too if both
	 * should change.
	 */
	public final void setStorePassword(final char[] storePassword) {
		this.storePassword = storePassword;
	}

	public final void setKeyPassword(final char[] keyPassword) {
		this.keyPassword = keyPassword;
	}

	@SuppressWarnings({ "unchecked" })
	public final List listAliases() {
		final Enumeration<String> enumeration = aliasesOf(this.keyStore);
		final List aliases = new ArrayList();
		while (enumeration.hasMoreElements()) {
			aliases.add(enumeration.nextElement());
		}
		return aliases;
	}

	public final String getAlias() {
		return this.alias;
	}

	/**
	 * Builds parallel alias and certificate arrays, then lets Certificates.validAliases filter
	 * them. It fetches certificates again for the survivors and lets Certificates.latestExpiring
	 * pick one. For example, with aliases [a, b, c] where validAliases keeps [a, c], only the
	 * certificates of a and c are compared. An empty input or a null choice ends in
	 * IllegalStateException, which load() does not catch.
	 */
	private String selectAlias(final List<String> aliases) {
		if (aliases.isEmpty()) {
			throw new IllegalStateException(Main$d.s(""));
		}
		final X509Certificate[] certs = new X509Certificate[aliases.size()];
		final String[] theAliases = new String[aliases.size()];
		// Index i keeps theAliases[i] and certs[i] paired, which validAliases relies on when it
		// receives the two arrays.
		for (int i = 0; i < aliases.size(); ++i) {
			theAliases[i] = aliases.get(i);
			certs[i] = (X509Certificate) aliasCertificate(this.keyStore,
					theAliases[i]);
		}
		final String[] candidateAliases = Certificates.validAliases(theAliases, certs);
		final X509Certificate[] candidateCerts = new X509Certificate[candidateAliases.length];
		// Certificates are looked up again by alias because the filtered array no longer lines up
		// with certs; cell 21 is used for this lookup.
		for (int j = 0; j < candidateAliases.length; ++j) {
			candidateCerts[j] = (X509Certificate) candidateCertificate(this.keyStore,
					candidateAliases[j]);
		}
		final String chosenAlias = Certificates.latestExpiring(candidateAliases, candidateCerts);
		if (chosenAlias == null) {
			throw new IllegalStateException(Main$d.s(""));
		}
		return chosenAlias;
	}

	public final void setAlias(final String alias) {
		this.alias = alias;
	}

	public final void setFile(final File file) {
		this.keyFile = file;
	}

	/**
	 * Logout, provider removal and clearing the field happen in that order. The finally block
	 * still releases the native library on Windows with cleanupEnabled set, even if removal
	 * throws. Calling close() before load() skips the logout because provider is null.
	 */
	public final void close() {
		try {
			try {
				// provider only ever holds a SunPKCS11, which is an AuthProvider, or null.
				final AuthProvider authProvider = (AuthProvider) this.provider;
				if (authProvider != null) {
					logout(authProvider);
				}
			} catch (LoginException e) {
				// A failed logout is logged at info and does not stop the provider removal that
				// follows.
				SmartCardKeys.LOG.info(Main$d.s(""), e);
			}
			removeProvider(Main$d.s(""));
			this.provider = null;
		} finally {
			if (SmartCardKeys.cleanupEnabled && SystemUtils.IS_OS_WINDOWS) {
				this.releaseLibrary();
			}
		}
	}

	/**
	 * Opens a PKCS11JNI handle on libraryPath and returns the int that the slotOf call site
	 * yields. Any failure is wrapped in IllegalStateException, which load() does not catch.
	 */
	private int readSlot() {
		SmartCardKeys.LOG.debug(Main$d.s(""));
		if (this.libraryPath == null) {
			throw new IllegalStateException(Main$d.s(""));
		}
		try {
			final PKCS11JNI lib = new PKCS11JNI(this.libraryPath);
			return slotOf(lib,
					Main$d.s(""));
		} catch (Exception e) {
			throw new IllegalStateException(Main$d.s(""), e);
		}
	}

	/**
	 * Failures are logged, never thrown, so close() always completes its finally block.
	 */
	private void releaseLibrary() {
		SmartCardKeys.LOG.info(Main$d.s(""));
		if (this.libraryPath == null) {
			SmartCardKeys.LOG.error(Main$d.s(""));
			return;
		}
		try {
			SmartCardKeys.LOG.info(Main$d.s(""));
			// Unlike readSlot, this handle is created with an extra 0L argument before
			// closeLibrary is called on it.
			final PKCS11JNI lib = new PKCS11JNI(this.libraryPath, 0L);
			closeLibrary(lib);
			SmartCardKeys.LOG.info(Main$d.s(""));
		} catch (Exception e) {
			SmartCardKeys.LOG.error(Main$d.s(""), e);
		}
	}

	// Decodes the call site description and links it to the matching static or virtual method.
	private static Object bootstrap(Object lookup, Object key, Object type, Object data) {
		MethodHandle target;
		try {
			char[] keyChars;
			try {
				// A String key fails this cast, and the catch then converts it to a char array.
				keyChars = (char[]) key;
			} catch (Exception ex) {
				keyChars = ((String) key).toCharArray();
			}
			final int[] seed = new int[4];
			seed[0] = keyChars[1] << 16 | keyChars[0];
			seed[1] = keyChars[3] << 16 | keyChars[2];
			seed[2] = keyChars[5] << 16 | keyChars[4];
			seed[3] = keyChars[7] << 16 | keyChars[6];
			char[] text;
			try {
				// A char[] argument is rewritten in place, whereas a String argument is first
				// copied by toCharArray.
				text = (char[]) data;
			} catch (Exception ex) {
				text = ((String) data).toCharArray();
			}
			int first = 0;
			int second = 0;
			int third = 0;
			int fourth = 0;
			final int length = text.length;
			for (int index = 0; index < length; index++) {
				// The key stream is refreshed every eight characters
				if (index % 8 == 0) {
					for (int round = 0; round <= 47; round++) {
						second += first + (first << 6 ^ first >> 8) + (seed[round % 4] + round);
						first += second + (second << 6 ^ second >> 8) + (seed[round % 4] + round);
						fourth += third + (third << 6 ^ third >> 8) + (seed[round % 4] + round);
						third += fourth + (fourth << 6 ^ fourth >> 8) + (seed[round % 4] + round);
					}
				}
				// The cast to char keeps the low 16 bits. Positions 0 and 4 use the high half of
				// first, 1 and 5 the low half of second, 2 and 6 the high half of third, and 3 and
				// 7 the low half of fourth.
				switch (index % 8) {
				case 0:
				case 4:
					text[index] = (char) (first >> 16 ^ text[index]);
					break;
				case 1:
				case 5:
					text[index] = (char) (second ^ text[index]);
					break;
				case 2:
				case 6:
					text[index] = (char) (third >> 16 ^ text[index]);
					break;
				default:
					text[index] = (char) (fourth ^ text[index]);
					break;
				}
			}
			// Layout: kind, owner length, owner, name length, name, descriptor
			final Class<?> owner = Class.forName(new String(text, 2, text[1]));
			// With owner length 5 and name length 3, the owner occupies 2 to 6, the name length
			// sits at 7, the name occupies 8 to 10 and the descriptor starts at 11.
			final int nameStart = text[1] + 3;
			final String name = new String(text, nameStart, text[text[1] + 2]);
			final int descriptorStart = text[1] + text[text[1] + 2] + 3;
			// The descriptor runs to the end of the text and is resolved with this class's loader.
			final MethodType methodType = MethodType.fromMethodDescriptorString(
					new String(text, descriptorStart, text.length - descriptorStart),
					SmartCardKeys.class.getClassLoader());
			final MethodHandle handle;
			switch (text[0]) {
			// invokestatic opcode
			case '\u00b8':
				handle = ((MethodHandles.Lookup) lookup).findStatic(owner, name, methodType);
				break;
			default:
				handle = ((MethodHandles.Lookup) lookup).findVirtual(owner, name, methodType);
				break;
			}
			// asType adapts the found handle to the call site's requested type, so the wrappers
			// can pass Object arguments.
			target = handle.asType((MethodType) type);
		} catch (Exception ex) {
			throw new BootstrapMethodError();
		}
		return new ConstantCallSite(target);
	}

	/**
	 * Every wrapper below follows this pattern. It reads its own cell and, when the cell is empty,
	 * links the call site through bootstrapHandle and stores it with keep. A linking error is
	 * stored too, so later calls rethrow that same error without relinking. invokeExact needs the
	 * argument and result types to match the linked type exactly, and any throwable from the
	 * target is rethrown unchanged through pass.
	 */
	private static Object readPassword(Object o) {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0,
						Linkage.bootstrap(SmartCardKeys.bootstrapHandle(), MethodHandles.lookup(), "",
								objectFromObjectType(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			return ((CallSite) linked.get()).getTarget().invokeExact(o);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Resolves a static method of this class with the type (Object, Object, Object, Object)
	 * returning Object, the same shape as bootstrap, and caches it in cell 1. Reflective failures
	 * are turned into LinkageErrors by failure.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1,
						MethodHandles.lookup().findStatic(SmartCardKeys.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	/**
	 * Four Object parameters and an Object result, matching bootstrap's signature.
	 */
	private static MethodType bootstrapType() {
		Class<?>[] parameters = { Object.class, Object.class, Object.class, Object.class };
		return MethodType.methodType(Object.class, parameters);
	}

	private static MethodType objectFromObjectType() {
		Class<?>[] parameters = { Object.class };
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * Cell 2, a call site typed with no arguments and returning SmartCardKeys.
	 */
	private static SmartCardKeys newInstance() {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2,
						Linkage.bootstrap(SmartCardKeys.bootstrapHandle(), MethodHandles.lookup(), "",
								instanceType(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		try {
			return (SmartCardKeys) ((CallSite) linked.get()).getTarget().invokeExact();
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType instanceType() {
		Class<?>[] parameters = {};
		return MethodType.methodType(SmartCardKeys.class, parameters);
	}

	/**
	 * Cell 3, one Object in and a String out.
	 */
	private static String absolutePathOf(Object o) {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3,
						Linkage.bootstrap(SmartCardKeys.bootstrapHandle(), MethodHandles.lookup(), "",
								stringFromObjectType(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(o);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Shared by absolutePathOf and toText.
	 */
	private static MethodType stringFromObjectType() {
		Class<?>[] parameters = { Object.class };
		return MethodType.methodType(String.class, parameters);
	}

	/**
	 * Cell 4; the linked target returns a primitive boolean, so the invokeExact result is cast to
	 * boolean rather than Boolean.
	 */
	private static boolean matchFound(Object o) {
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage.keep(4,
						Linkage.bootstrap(SmartCardKeys.bootstrapHandle(), MethodHandles.lookup(), "",
								booleanFromObjectType(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(4, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(o);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType booleanFromObjectType() {
		Class<?>[] parameters = { Object.class };
		return MethodType.methodType(boolean.class, parameters);
	}

	/**
	 * Cell 5, two Objects in and a Matcher out.
	 */
	private static Matcher matcherFor(Object o, Object o2) {
		Linkage linked = Linkage.cells.get(5);
		if (linked == null) {
			try {
				linked = Linkage.keep(5,
						Linkage.bootstrap(SmartCardKeys.bootstrapHandle(), MethodHandles.lookup(), "",
								matcherFromPairType(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(5, null, error);
			}
		}
		try {
			return (Matcher) ((CallSite) linked.get()).getTarget().invokeExact(o, o2);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType matcherFromPairType() {
		Class<?>[] parameters = { Object.class, Object.class };
		return MethodType.methodType(Matcher.class, parameters);
	}

	/**
	 * Cell 6, one Object in and a Pattern out.
	 */
	private static Pattern compilePattern(Object o) {
		Linkage linked = Linkage.cells.get(6);
		if (linked == null) {
			try {
				linked = Linkage.keep(6,
						Linkage.bootstrap(SmartCardKeys.bootstrapHandle(), MethodHandles.lookup(), "",
								patternFromObjectType(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(6, null, error);
			}
		}
		try {
			return (Pattern) ((CallSite) linked.get()).getTarget().invokeExact(o);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType patternFromObjectType() {
		Class<?>[] parameters = { Object.class };
		return MethodType.methodType(Pattern.class, parameters);
	}

	/**
	 * Cell 7; the int parameter stays primitive to match the linked (Object, int) type.
	 */
	private static String groupOf(Object o, int n) {
		Linkage linked = Linkage.cells.get(7);
		if (linked == null) {
			try {
				linked = Linkage.keep(7,
						Linkage.bootstrap(SmartCardKeys.bootstrapHandle(), MethodHandles.lookup(), "",
								stringFromObjectIntType(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(7, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(o, n);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType stringFromObjectIntType() {
		Class<?>[] parameters = { Object.class, int.class };
		return MethodType.methodType(String.class, parameters);
	}

	/**
	 * Cell 8, the same call-site type as cell 3 but a separate link.
	 */
	private static String toText(Object o) {
		Linkage linked = Linkage.cells.get(8);
		if (linked == null) {
			try {
				linked = Linkage.keep(8,
						Linkage.bootstrap(SmartCardKeys.bootstrapHandle(), MethodHandles.lookup(), "",
								stringFromObjectType(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(8, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(o);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Cell 9; load() passes the clamped slot here as a long.
	 */
	private static StringBuilder appendNumber(Object o, long n) {
		Linkage linked = Linkage.cells.get(9);
		if (linked == null) {
			try {
				linked = Linkage.keep(9,
						Linkage.bootstrap(SmartCardKeys.bootstrapHandle(), MethodHandles.lookup(), "",
								builderFromObjectLongType(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(9, null, error);
			}
		}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(o, n);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType builderFromObjectLongType() {
		Class<?>[] parameters = { Object.class, long.class };
		return MethodType.methodType(StringBuilder.class, parameters);
	}

	/**
	 * Cell 10; load() feeds the returned builder straight into appendNumber.
	 */
	private static StringBuilder appendText(Object o, Object o2) {
		Linkage linked = Linkage.cells.get(10);
		if (linked == null) {
			try {
				linked = Linkage.keep(10,
						Linkage.bootstrap(SmartCardKeys.bootstrapHandle(), MethodHandles.lookup(), "",
								builderFromPairType(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(10, null, error);
			}
		}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(o, o2);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType builderFromPairType() {
		Class<?>[] parameters = { Object.class, Object.class };
		return MethodType.methodType(StringBuilder.class, parameters);
	}

	/**
	 * Cell 11, typed Object to Object, so load() casts the result to byte[].
	 */
	private static Object bytesOf(Object o) {
		Linkage linked = Linkage.cells.get(11);
		if (linked == null) {
			try {
				linked = Linkage.keep(11,
						Linkage.bootstrap(SmartCardKeys.bootstrapHandle(), MethodHandles.lookup(), "",
								objectFromObjectType(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(11, null, error);
			}
		}
		try {
			return ((CallSite) linked.get()).getTarget().invokeExact(o);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Cell 12; load() ignores the returned int.
	 */
	private static int addProvider(Object o) {
		Linkage linked = Linkage.cells.get(12);
		if (linked == null) {
			try {
				linked = Linkage.keep(12,
						Linkage.bootstrap(SmartCardKeys.bootstrapHandle(), MethodHandles.lookup(), "",
								intFromObjectType(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(12, null, error);
			}
		}
		try {
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(o);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType intFromObjectType() {
		Class<?>[] parameters = { Object.class };
		return MethodType.methodType(int.class, parameters);
	}

	/**
	 * Cell 13; checked exceptions from the target reach load() through pass even though the link
	 * itself is untyped.
	 */
	private static KeyStore keyStoreOf(Object o) throws GeneralSecurityException {
		Linkage linked = Linkage.cells.get(13);
		if (linked == null) {
			try {
				linked = Linkage.keep(13,
						Linkage.bootstrap(SmartCardKeys.bootstrapHandle(), MethodHandles.lookup(), "",
								keyStoreFromObjectType(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(13, null, error);
			}
		}
		try {
			return (KeyStore) ((CallSite) linked.get()).getTarget().invokeExact(o);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType keyStoreFromObjectType() {
		Class<?>[] parameters = { Object.class };
		return MethodType.methodType(KeyStore.class, parameters);
	}

	/**
	 * Cell 14, a void call with two Objects and a char array; load() passes null as the second
	 * argument.
	 */
	private static void loadKeyStore(Object o, Object o2, char[] charArray) throws GeneralSecurityException {
		Linkage linked = Linkage.cells.get(14);
		if (linked == null) {
			try {
				linked = Linkage.keep(14,
						Linkage.bootstrap(SmartCardKeys.bootstrapHandle(), MethodHandles.lookup(), "",
								voidFromPairCharsType(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(14, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(o, o2, charArray);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType voidFromPairCharsType() {
		Class<?>[] parameters = { Object.class, Object.class, char[].class };
		return MethodType.methodType(void.class, parameters);
	}

	/**
	 * Cell 15; load() casts the returned Key to PrivateKey.
	 */
	private static Key keyOf(Object o, Object o2, char[] charArray) throws GeneralSecurityException {
		Linkage linked = Linkage.cells.get(15);
		if (linked == null) {
			try {
				linked = Linkage.keep(15,
						Linkage.bootstrap(SmartCardKeys.bootstrapHandle(), MethodHandles.lookup(), "",
								keyFromPairCharsType(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(15, null, error);
			}
		}
		try {
			return (Key) ((CallSite) linked.get()).getTarget().invokeExact(o, o2, charArray);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType keyFromPairCharsType() {
		Class<?>[] parameters = { Object.class, Object.class, char[].class };
		return MethodType.methodType(Key.class, parameters);
	}

	/**
	 * Cell 16, used by load() for the chosen alias.
	 */
	private static Certificate certificateOf(Object o, Object o2) {
		Linkage linked = Linkage.cells.get(16);
		if (linked == null) {
			try {
				linked = Linkage.keep(16,
						Linkage.bootstrap(SmartCardKeys.bootstrapHandle(), MethodHandles.lookup(), "",
								certificateFromPairType(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(16, null, error);
			}
		}
		try {
			return (Certificate) ((CallSite) linked.get()).getTarget().invokeExact(o, o2);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType certificateFromPairType() {
		Class<?>[] parameters = { Object.class, Object.class };
		return MethodType.methodType(Certificate.class, parameters);
	}

	/**
	 * Cell 17, typed to return Object, which load() casts to X509Certificate[].
	 */
	private static Object chainOf(Object o, Object o2) {
		Linkage linked = Linkage.cells.get(17);
		if (linked == null) {
			try {
				linked = Linkage.keep(17,
						Linkage.bootstrap(SmartCardKeys.bootstrapHandle(), MethodHandles.lookup(), "",
								objectFromPairType(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(17, null, error);
			}
		}
		try {
			return ((CallSite) linked.get()).getTarget().invokeExact(o, o2);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType objectFromPairType() {
		Class<?>[] parameters = { Object.class, Object.class };
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * Cell 18, the only wrapper whose parameter type is an array of KeyManager.
	 */
	private static void installKeyManagers(KeyManager[] keyManagerArray) {
		Linkage linked = Linkage.cells.get(18);
		if (linked == null) {
			try {
				linked = Linkage.keep(18,
						Linkage.bootstrap(SmartCardKeys.bootstrapHandle(), MethodHandles.lookup(), "",
								voidFromKeyManagersType(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(18, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(keyManagerArray);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType voidFromKeyManagersType() {
		Class<?>[] parameters = { KeyManager[].class };
		return MethodType.methodType(void.class, parameters);
	}

	/**
	 * Cell 19; listAliases drains the returned Enumeration.
	 */
	private static Enumeration aliasesOf(Object o) {
		Linkage linked = Linkage.cells.get(19);
		if (linked == null) {
			try {
				linked = Linkage.keep(19,
						Linkage.bootstrap(SmartCardKeys.bootstrapHandle(), MethodHandles.lookup(), "",
								enumerationFromObjectType(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(19, null, error);
			}
		}
		try {
			return (Enumeration) ((CallSite) linked.get()).getTarget().invokeExact(o);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType enumerationFromObjectType() {
		Class<?>[] parameters = { Object.class };
		return MethodType.methodType(Enumeration.class, parameters);
	}

	/**
	 * Cell 20, used by selectAlias for every alias before filtering.
	 */
	private static Certificate aliasCertificate(Object o, Object o2) {
		Linkage linked = Linkage.cells.get(20);
		if (linked == null) {
			try {
				linked = Linkage.keep(20,
						Linkage.bootstrap(SmartCardKeys.bootstrapHandle(), MethodHandles.lookup(), "",
								certificateFromPairType(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(20, null, error);
			}
		}
		try {
			return (Certificate) ((CallSite) linked.get()).getTarget().invokeExact(o, o2);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Cell 21, used by selectAlias for the filtered aliases only.
	 */
	private static Certificate candidateCertificate(Object o, Object o2) {
		Linkage linked = Linkage.cells.get(21);
		if (linked == null) {
			try {
				linked = Linkage.keep(21,
						Linkage.bootstrap(SmartCardKeys.bootstrapHandle(), MethodHandles.lookup(), "",
								certificateFromPairType(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(21, null, error);
			}
		}
		try {
			return (Certificate) ((CallSite) linked.get()).getTarget().invokeExact(o, o2);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Cell 22; a LoginException thrown by the target passes through unchanged, which close()
	 * relies on to catch it.
	 */
	private static void logout(Object o) throws LoginException {
		Linkage linked = Linkage.cells.get(22);
		if (linked == null) {
			try {
				linked = Linkage.keep(22,
						Linkage.bootstrap(SmartCardKeys.bootstrapHandle(), MethodHandles.lookup(), "",
								voidFromObjectType(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(22, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(o);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType voidFromObjectType() {
		Class<?>[] parameters = { Object.class };
		return MethodType.methodType(void.class, parameters);
	}

	/**
	 * Cell 23, a void call with one Object.
	 */
	private static void removeProvider(Object o) {
		Linkage linked = Linkage.cells.get(23);
		if (linked == null) {
			try {
				linked = Linkage.keep(23,
						Linkage.bootstrap(SmartCardKeys.bootstrapHandle(), MethodHandles.lookup(), "",
								voidFromObjectType(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(23, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(o);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Cell 24; readSlot wraps any exception from here.
	 */
	private static int slotOf(Object o, Object o2) {
		Linkage linked = Linkage.cells.get(24);
		if (linked == null) {
			try {
				linked = Linkage.keep(24,
						Linkage.bootstrap(SmartCardKeys.bootstrapHandle(), MethodHandles.lookup(), "",
								intFromPairType(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(24, null, error);
			}
		}
		try {
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(o, o2);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType intFromPairType() {
		Class<?>[] parameters = { Object.class, Object.class };
		return MethodType.methodType(int.class, parameters);
	}

	/**
	 * Cell 25, used only by releaseLibrary.
	 */
	private static void closeLibrary(Object o) {
		Linkage linked = Linkage.cells.get(25);
		if (linked == null) {
			try {
				linked = Linkage.keep(25,
						Linkage.bootstrap(SmartCardKeys.bootstrapHandle(), MethodHandles.lookup(), "",
								voidFromObjectType(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(25, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(o);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	// Caches each resolved call site, or the error raised while linking it.
	private static final class Linkage {
		/**
		 * Exactly 26 slots, indices 0 to 25, each owned by one wrapper; an empty slot means not
		 * yet linked.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(26);
		final Object val;
		final LinkageError err;

		Linkage(final Object v, final LinkageError e) {
			this.val = v;
			this.err = e;
		}

		/**
		 * compareAndSet keeps the first stored result, and reading back returns that winner, so
		 * threads racing to link the same cell all use one call site.
		 */
		static Linkage keep(final int i, final Object v, final LinkageError e) {
			Linkage.cells.compareAndSet(i, null, new Linkage(v, e));
			return Linkage.cells.get(i);
		}

		/**
		 * A cached linking error is thrown on every call, so a failed link is never retried.
		 */
		Object get() {
			if (this.err != null) {
				throw this.err;
			}
			return this.val;
		}

		/**
		 * arguments[2] is the call-site type that the caller requested. A result that is not a
		 * CallSite, or whose target type differs from it, is rejected. Errors pass through, and
		 * any other throwable becomes a BootstrapMethodError with a cause.
		 */
		static Object bootstrap(final MethodHandle handle, final Object... arguments) {
			try {
				final Object res = handle.invokeWithArguments(arguments);
				if (!(res instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) res).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return res;
			} catch (Error ex) {
				throw ex;
			} catch (Throwable ex2) {
				throw new BootstrapMethodError(ex2);
			}
		}

		/**
		 * Requires at least two parameters with a Lookup first, invokes the handle, and passes the
		 * result through an identity handle of the class in arguments[2], which casts it to that
		 * class.
		 */
		static Object constant(final MethodHandle handle, final Object... arguments) {
			try {
				if (handle.type().parameterCount() < 2
						|| handle.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2])
						.invoke(handle.invokeWithArguments(arguments));
			} catch (Error ex) {
				throw ex;
			} catch (Throwable ex2) {
				throw new BootstrapMethodError(ex2);
			}
		}

		/**
		 * Maps a reflective exception to the matching LinkageError. An existing LinkageError cause
		 * is returned directly; otherwise IllegalAccessException, NoSuchMethodException and
		 * NoSuchFieldException map to their Error forms, and anything else to
		 * IncompatibleClassChangeError. For example, a NoSuchMethodException without a cause
		 * becomes a NoSuchMethodError whose cause is that exception.
		 */
		static LinkageError failure(final ReflectiveOperationException x) {
			if (x.getCause() instanceof LinkageError) {
				return (LinkageError) x.getCause();
			}
			LinkageError e = new IncompatibleClassChangeError(x.getMessage());
			if (x instanceof IllegalAccessException) {
				e = new IllegalAccessError(x.getMessage());
			}
			if (x instanceof NoSuchMethodException) {
				e = new NoSuchMethodError(x.getMessage());
			}
			if (x instanceof NoSuchFieldException) {
				e = new NoSuchFieldError(x.getMessage());
			}
			e.initCause((x.getCause() == null) ? x : x.getCause());
			return e;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(final Throwable x) throws T {
			throw (T) x;
		}
	}
}
