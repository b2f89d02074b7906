/*
 * Builds an SSLContext from caller-supplied key managers and from trust managers made from a key
 * store read as a class resource, then passes the context and its socket factory to further
 * helpers. Each JDK step runs through a private helper that links a CallSite on first use through
 * the bootstrap method Cu. The helper caches the outcome, success or LinkageError, in one slot of
 * Linkage.cells so that later calls reuse it. Cu decodes each site's encoded data with a key built
 * from the site name and resolves a static or virtual method handle. Checked exceptions leave the
 * helpers unchanged through Linkage.pass, so a() can catch them.
 */
package es.zensavia.transport.key;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inicializa el contexto SSL con un almacen de confianza cargado como recurso
 */
public class e {

	private static final Logger logger = LoggerFactory.getLogger(e.class);
	/**
	 * When true, a() passes an AcceptingHostnameVerifier to register before calling useContext;
	 * the field is public and mutable, so it must be set before a() runs to have any effect.
	 */
	public static boolean a = true;
	private static boolean initialized = false;

	/**
	 * Assigned by a() only after loadKeyStore returns, so a failed load leaves the previous value,
	 * or null on a first call, in place.
	 */
	private static KeyStore keyStore;

	/**
	 * The steps run in a fixed order: the store must be loaded before the trust factory is
	 * initialised from it, and the context must be initialised before its socket factory is taken
	 * and before it is passed to useContext. Checked failures are logged and rethrown as
	 * IllegalStateException; LinkageErrors from linking a call site are not caught here.
	 */
	public static void a(KeyManager[] keyManagers) {
		try {
			logger.debug(b$f.m(""));
			SSLContext sslContext = getContext(b$f.m(""));

			logger.debug(b$f.m(""));
			logger.debug(b$f.m(""));
			KeyStore store = getKeyStore(keyStoreType());
			// The password object is cast to char[], so a result of any other type fails with
			// ClassCastException, which this catch block does not handle.
			loadKeyStore(store, a(e.class, b$f.m("")), (char[]) getPassword(b$f.m("")));
			keyStore = store;

			logger.debug(b$f.m(""));
			TrustManagerFactory tmf = getTrustManagerFactory(trustAlgorithm());
			initFactory(tmf, keyStore);

			// The trust managers object is cast to TrustManager[], and null is passed as the
			// fourth, random-source argument.
			initContext(sslContext, keyManagers, (TrustManager[]) getTrustManagers(tmf), null);

			logger.debug(b$f.m(""));
			useSocketFactory(socketFactory(sslContext));
			if (a) {
				register(new AcceptingHostnameVerifier());
			}
			useContext(sslContext);
			logger.debug(b$f.m(""));
		} catch (NoSuchAlgorithmException | KeyStoreException
				| KeyManagementException | CertificateException | IOException e) {
			logger.debug(b$f.m(""));
			// The caught exception is kept as the cause, so its type and message survive the wrap.
			throw new IllegalStateException(e);
		}
	}

	public static boolean b_2 = false;

	static Logger logger() {
		return logger;
	}

	// Opens the named resource and wraps the stream
	static InputStream a(Class owner, String resource) throws IOException {
		// Failures from openResource reach the caller unchanged through Linkage.pass, including
		// ones that are not IOException.
		return new lby.gqu.e(openResource(owner, resource));
	}

	/**
	 * Bootstrap method whose all-Object signature matches bootstrapType. Name and encoded data may
	 * each be a String or a char[]. Any failure, including a name shorter than eight chars,
	 * becomes a BootstrapMethodError with no cause. It decodes the data in place, reads a class
	 * name, a member name and a method descriptor from it, resolves a handle with the given
	 * lookup, adapts the handle to the call-site type and returns it in a ConstantCallSite.
	 */
	private static Object Cu(Object lookup, Object name, Object type, Object encoded) {
		CallSite callSite;
		char[] nameChars;
		char[] data;

		try {
			try {
				// The String cast is tried first; a ClassCastException falls through to the char[]
				// cast.
				nameChars = ((String) name).toCharArray();
			} catch (Exception e) {
				nameChars = (char[]) name;
			}
			int[] key = new int[4];
			// Chars are packed pairwise into four 32-bit key words, with the odd index in the high
			// half: chars 1 and 0 form key[0], and so on up to chars 7 and 6.
			key[0] = nameChars[1] << 16 | nameChars[0];
			key[1] = nameChars[3] << 16 | nameChars[2];
			key[2] = nameChars[5] << 16 | nameChars[4];
			key[3] = nameChars[7] << 16 | nameChars[6];

			try {
				data = ((String) encoded).toCharArray();
			} catch (Exception e) {
				data = (char[]) encoded;
			}
			int length = data.length;

			int seedA = 0;
			int seedB = 0;
			int seedC = 0;
			int seedD = 0;
			// Decoding is an XOR stream. At index 0 and every eight chars after it, the four seeds
			// are stirred through 48 rounds using key[round % 4] + round, and the next eight chars
			// are XORed with them. Seeds carry over between blocks, so the chars must be decoded
			// from index 0 in order.
			for (int index = 0; index < length; index++) {
				if (index % 8 == 0) {
					for (int round = 0; round <= 47; round++) {
						seedB += seedA + (seedA << 6 ^ seedA >> 8) + (key[round % 4] + round);
						seedA += seedB + (seedB << 6 ^ seedB >> 8) + (key[round % 4] + round);
						seedD += seedC + (seedC << 6 ^ seedC >> 8) + (key[round % 4] + round);
						seedC += seedD + (seedD << 6 ^ seedD >> 8) + (key[round % 4] + round);
					}
				}
				// The char cast keeps the low 16 bits, so A and C contribute their upper halves
				// through >> 16 and B and D their lower halves. Within a block, positions 0 and 4
				// get the same value, as do 1 and 5, 2 and 6, and 3 and 7.
				switch (index % 8) {
					case 0:
						data[index] = (char) (seedA >> 16 ^ data[index]);
						break;
					case 1:
						data[index] = (char) (seedB ^ data[index]);
						break;
					case 2:
						data[index] = (char) (seedC >> 16 ^ data[index]);
						break;
					case 3:
						data[index] = (char) (seedD ^ data[index]);
						break;
					case 4:
						data[index] = (char) (seedA >> 16 ^ data[index]);
						break;
					case 5:
						data[index] = (char) (seedB ^ data[index]);
						break;
					case 6:
						data[index] = (char) (seedC >> 16 ^ data[index]);
						break;
					case 7:
						data[index] = (char) (seedD ^ data[index]);
						break;
				}
			}
			MethodHandle handle;
			// In the decoded layout, data[0] selects the lookup kind and data[1] is the class-name
			// length, with the name starting at index 2. The next char holds the method-name
			// length, and the rest is the descriptor. With data[1] = 5, the class name spans 2..6,
			// data[7] = L puts the method name at 8..7+L, and the descriptor runs from 8+L to the
			// end.
			Class target = Class.forName(new String(data, 2, data[1]));
			// Any data[0] other than the tested value resolves through findVirtual, where the
			// receiver becomes the handle's first parameter.
			switch (data[0]) {
			case '\u00b8':  // invokestatic opcode
				handle = ((MethodHandles.Lookup) lookup).findStatic(
					target,
					new String(data, data[1]+3, data[data[1]+2]),
					MethodType.fromMethodDescriptorString(
						new String(data, data[1]+data[data[1]+2]+3, data.length-(data[1]+data[data[1]+2]+3)),
						e.class.getClassLoader()));
				break;
			default:
				handle = ((MethodHandles.Lookup) lookup).findVirtual(
					target,
					new String(data, data[1]+3, data[data[1]+2]),
					MethodType.fromMethodDescriptorString(
						new String(data, data[1]+data[data[1]+2]+3, data.length-(data[1]+data[data[1]+2]+3)),
						e.class.getClassLoader()));
				break;
			}
			// asType makes the target type equal the requested call-site type, which is what
			// Linkage.site checks and what invokeExact in each helper requires.
			callSite = new ConstantCallSite(handle.asType((MethodType) type));
		} catch (Exception e) {
			throw new BootstrapMethodError();
		}
		return callSite;
	}

	/**
	 * Slot 1 caches the bootstrap handle, looked up as a static method of e with bootstrapType's
	 * four-Object shape. A lookup failure is stored as a LinkageError, so every later call
	 * rethrows that same error from linkage.get().
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage linkage = Linkage.cells.get(1);
		if (linkage == null) {
			try {
				Object value = MethodHandles.lookup().findStatic(e.class,"",bootstrapType());
				linkage = Linkage.keep(1, value, null);
			} catch (ReflectiveOperationException bootstrapFailure) {
				linkage = Linkage.keep(1, null, Linkage.failure(bootstrapFailure));
			} catch (LinkageError bootstrapFailure) {
				linkage = Linkage.keep(1, null, bootstrapFailure);
			}
		}
		return (MethodHandle) linkage.get();
	}

	private static MethodType bootstrapType() {
		return MethodType.methodType(Object.class, Object.class, Object.class, Object.class, Object.class);
	}

	/**
	 * Every helper below follows the same pattern. It reads its slot of Linkage.cells; when the
	 * slot is empty, Linkage.site links a CallSite of the helper's MethodType and keep stores it
	 * or the LinkageError. The target is then called with invokeExact, which needs the static
	 * argument and return types to match that MethodType exactly, hence the casts. Slot 0 is used
	 * here, slot 1 holds the bootstrap handle, and slots 2 to 15 serve the other helpers.
	 */
	private static SSLContext getContext(Object protocol) throws NoSuchAlgorithmException {
		Linkage linkage = Linkage.cells.get(0);
		if (linkage == null) {
			try {
				Object value = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", contextType(), "");
				linkage = Linkage.keep(0, value, null);
			} catch (LinkageError bootstrapFailure) {
				linkage = Linkage.keep(0, null, bootstrapFailure);
			}
		}
		try {
			// Linkage.pass rethrows whatever the target throws, checked or not, so a
			// NoSuchAlgorithmException reaches a() with its type intact.
			return (SSLContext) ((CallSite) linkage.get()).getTarget().invokeExact(protocol);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static MethodType contextType() {
		return MethodType.methodType(SSLContext.class, Object.class);
	}

	private static KeyStore getKeyStore(Object type) throws KeyStoreException {
		Linkage linkage = Linkage.cells.get(2);
		if (linkage == null) {
			try {
				Object value = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", keyStoreMethodType(), "");
				linkage = Linkage.keep(2, value, null);
			} catch (LinkageError bootstrapFailure) {
				linkage = Linkage.keep(2, null, bootstrapFailure);
			}
		}
		try {
			return (KeyStore) ((CallSite) linkage.get()).getTarget().invokeExact(type);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static MethodType keyStoreMethodType() {
		return MethodType.methodType(KeyStore.class, Object.class);
	}

	private static String keyStoreType() {
		Linkage linkage = Linkage.cells.get(3);
		if (linkage == null) {
			try {
				Object value = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", noArgStringType(), "");
				linkage = Linkage.keep(3, value, null);
			} catch (LinkageError bootstrapFailure) {
				linkage = Linkage.keep(3, null, bootstrapFailure);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact();
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	/**
	 * Shared by keyStoreType and trustAlgorithm, which still link separate call sites in slots 3
	 * and 8.
	 */
	private static MethodType noArgStringType() {
		return MethodType.methodType(String.class);
	}

	/**
	 * Slot 4. Because the type returns void, invokeExact is written as a bare statement, which
	 * invokeExact requires for a void type.
	 */
	private static void loadKeyStore(Object store, Object stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
		Linkage linkage = Linkage.cells.get(4);
		if (linkage == null) {
			try {
				Object value = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", loadType(), "");
				linkage = Linkage.keep(4, value, null);
			} catch (LinkageError bootstrapFailure) {
				linkage = Linkage.keep(4, null, bootstrapFailure);
			}
		}
		try {
			((CallSite) linkage.get()).getTarget().invokeExact(store, stream, password);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static MethodType loadType() {
		return MethodType.methodType(void.class, Object.class, Object.class, char[].class);
	}

	private static Object getPassword(Object key) {
		Linkage linkage = Linkage.cells.get(5);
		if (linkage == null) {
			try {
				Object value = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToObjectType(), "");
				linkage = Linkage.keep(5, value, null);
			} catch (LinkageError bootstrapFailure) {
				linkage = Linkage.keep(5, null, bootstrapFailure);
			}
		}
		try {
			return ((CallSite) linkage.get()).getTarget().invokeExact(key);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	/**
	 * Shared by getPassword and getTrustManagers, whose Object results a() casts to char[] and
	 * TrustManager[].
	 */
	private static MethodType objectToObjectType() {
		return MethodType.methodType(Object.class, Object.class);
	}

	private static void initFactory(Object factory, Object store) {
		Linkage linkage = Linkage.cells.get(6);
		if (linkage == null) {
			try {
				Object value = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", initFactoryType(), "");
				linkage = Linkage.keep(6, value, null);
			} catch (LinkageError bootstrapFailure) {
				linkage = Linkage.keep(6, null, bootstrapFailure);
			}
		}
		try {
			((CallSite) linkage.get()).getTarget().invokeExact(factory, store);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static MethodType initFactoryType() {
		return MethodType.methodType(void.class, Object.class, Object.class);
	}

	private static TrustManagerFactory getTrustManagerFactory(Object algorithm) {
		Linkage linkage = Linkage.cells.get(7);
		if (linkage == null) {
			try {
				Object value = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", factoryType(), "");
				linkage = Linkage.keep(7, value, null);
			} catch (LinkageError bootstrapFailure) {
				linkage = Linkage.keep(7, null, bootstrapFailure);
			}
		}
		try {
			return (TrustManagerFactory) ((CallSite) linkage.get()).getTarget().invokeExact(algorithm);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static MethodType factoryType() {
		return MethodType.methodType(TrustManagerFactory.class, Object.class);
	}

	private static String trustAlgorithm() {
		Linkage linkage = Linkage.cells.get(8);
		if (linkage == null) {
			try {
				Object value = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", noArgStringType(), "");
				linkage = Linkage.keep(8, value, null);
			} catch (LinkageError bootstrapFailure) {
				linkage = Linkage.keep(8, null, bootstrapFailure);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact();
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	/**
	 * Slot 9. The key managers from a() are passed through exactly as given, even when null.
	 */
	private static void initContext(Object context, KeyManager[] keyManagers, TrustManager[] trustManagers, Object random) throws KeyManagementException {
		Linkage linkage = Linkage.cells.get(9);
		if (linkage == null) {
			try {
				Object value = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", initContextType(), "");
				linkage = Linkage.keep(9, value, null);
			} catch (LinkageError bootstrapFailure) {
				linkage = Linkage.keep(9, null, bootstrapFailure);
			}
		}
		try {
			((CallSite) linkage.get()).getTarget().invokeExact(context, keyManagers, trustManagers, random);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static MethodType initContextType() {
		return MethodType.methodType(void.class, Object.class, KeyManager[].class, TrustManager[].class, Object.class);
	}

	private static Object getTrustManagers(Object factory) {
		Linkage linkage = Linkage.cells.get(10);
		if (linkage == null) {
			try {
				Object value = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToObjectType(), "");
				linkage = Linkage.keep(10, value, null);
			} catch (LinkageError bootstrapFailure) {
				linkage = Linkage.keep(10, null, bootstrapFailure);
			}
		}
		try {
			return ((CallSite) linkage.get()).getTarget().invokeExact(factory);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static void useSocketFactory(Object factory) {
		Linkage linkage = Linkage.cells.get(11);
		if (linkage == null) {
			try {
				Object value = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(), "");
				linkage = Linkage.keep(11, value, null);
			} catch (LinkageError bootstrapFailure) {
				linkage = Linkage.keep(11, null, bootstrapFailure);
			}
		}
		try {
			((CallSite) linkage.get()).getTarget().invokeExact(factory);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	/**
	 * Shared by useSocketFactory, register and useContext, which link separate sites in slots 11,
	 * 13 and 14.
	 */
	private static MethodType voidObjectType() {
		return MethodType.methodType(void.class, Object.class);
	}

	private static SSLSocketFactory socketFactory(Object context) {
		Linkage linkage = Linkage.cells.get(12);
		if (linkage == null) {
			try {
				Object value = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", socketFactoryType(), "");
				linkage = Linkage.keep(12, value, null);
			} catch (LinkageError bootstrapFailure) {
				linkage = Linkage.keep(12, null, bootstrapFailure);
			}
		}
		try {
			return (SSLSocketFactory) ((CallSite) linkage.get()).getTarget().invokeExact(context);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static MethodType socketFactoryType() {
		return MethodType.methodType(SSLSocketFactory.class, Object.class);
	}

	private static void register(Object verifier) {
		Linkage linkage = Linkage.cells.get(13);
		if (linkage == null) {
			try {
				Object value = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(), "");
				linkage = Linkage.keep(13, value, null);
			} catch (LinkageError bootstrapFailure) {
				linkage = Linkage.keep(13, null, bootstrapFailure);
			}
		}
		try {
			((CallSite) linkage.get()).getTarget().invokeExact(verifier);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static void useContext(Object context) {
		Linkage linkage = Linkage.cells.get(14);
		if (linkage == null) {
			try {
				Object value = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(), "");
				linkage = Linkage.keep(14, value, null);
			} catch (LinkageError bootstrapFailure) {
				linkage = Linkage.keep(14, null, bootstrapFailure);
			}
		}
		try {
			((CallSite) linkage.get()).getTarget().invokeExact(context);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	/**
	 * Slot 15, the last of the sixteen cells.
	 */
	private static InputStream openResource(Object owner, Object name) {
		Linkage linkage = Linkage.cells.get(15);
		if (linkage == null) {
			try {
				Object value = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", openResourceType(), "");
				linkage = Linkage.keep(15, value, null);
			} catch (LinkageError bootstrapFailure) {
				linkage = Linkage.keep(15, null, bootstrapFailure);
			}
		}
		try {
			return (InputStream) ((CallSite) linkage.get()).getTarget().invokeExact(owner, name);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static MethodType openResourceType() {
		return MethodType.methodType(InputStream.class, Object.class, Object.class);
	}

	private static final class Linkage {

		/**
		 * One cell per linked site plus one for the bootstrap handle; an index of 16 or more would
		 * throw IndexOutOfBoundsException.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(16);

		final Object value;

		final LinkageError failure;

		Linkage(Object value, LinkageError failure) {
			this.value = value;
			this.failure = failure;
		}

		/**
		 * When threads race to link the same slot, compareAndSet lets the first writer win.
		 * Reading the slot back gives every thread that winning entry, so all callers share one
		 * outcome even if a losing thread computed another.
		 */
		static Linkage keep(int index, Object value, LinkageError failure) {
			cells.compareAndSet(index, null, new Linkage(value, failure));
			return cells.get(index);
		}

		/**
		 * A cached failure is rethrown on every call, so a site that failed to link is never
		 * retried.
		 */
		Object get() {
			if (failure != null) {
				throw failure;
			}
			return value;
		}

		/**
		 * args are the lookup, name, MethodType and encoded data in that order, so args[2] is the
		 * requested type. A result that is not a CallSite, or whose target type differs from
		 * args[2], is rejected. Errors pass through unchanged; other throwables are wrapped in
		 * BootstrapMethodError.
		 */
		static Object site(MethodHandle handle, Object... args) {
			try {
				Object value = handle.invokeWithArguments(args);
				if (!(value instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) value).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return value;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Requires a handle taking at least two parameters with a Lookup first. It invokes the
		 * handle with args and passes the result through an identity handle for the class in
		 * args[2], which checks the value against that type.
		 */
		static Object constant(MethodHandle handle, Object... args) {
			try {
				if (handle.type().parameterCount() < 2
						|| handle.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * A LinkageError cause is returned as is. Otherwise the exception's type picks the error,
		 * defaulting to IncompatibleClassChangeError, and the new error's cause is the original
		 * cause, or the exception itself when it has none.
		 */
		static LinkageError failure(ReflectiveOperationException linkageFailure) {
			if (linkageFailure.getCause() instanceof LinkageError) {
				return (LinkageError) linkageFailure.getCause();
			}
			LinkageError translated = new IncompatibleClassChangeError(linkageFailure.getMessage());
			if (linkageFailure instanceof IllegalAccessException) {
				translated = new IllegalAccessError(linkageFailure.getMessage());
			}
			if (linkageFailure instanceof NoSuchMethodException) {
				translated = new NoSuchMethodError(linkageFailure.getMessage());
			}
			if (linkageFailure instanceof NoSuchFieldException) {
				translated = new NoSuchFieldError(linkageFailure.getMessage());
			}
			translated.initCause(linkageFailure.getCause() == null ? linkageFailure : linkageFailure.getCause());
			return translated;
		}

		/**
		 * The unchecked generic cast lets a checked Throwable be thrown without being declared.
		 * The method never returns; its RuntimeException return type only lets callers write throw
		 * Linkage.pass(t).
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}
}
