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
	public static boolean a = true;
	private static boolean initialized = false;

	private static KeyStore keyStore;

	public static void a(KeyManager[] keyManagers) {
		try {
			logger.debug(b$f.m(""));
			SSLContext sslContext = getContext(b$f.m(""));

			logger.debug(b$f.m(""));
			logger.debug(b$f.m(""));
			KeyStore store = getKeyStore(keyStoreType());
			loadKeyStore(store, a(e.class, b$f.m("")), (char[]) getPassword(b$f.m("")));
			keyStore = store;

			logger.debug(b$f.m(""));
			TrustManagerFactory tmf = getTrustManagerFactory(trustAlgorithm());
			initFactory(tmf, keyStore);

			initContext(sslContext, keyManagers, (TrustManager[]) getTrustManagers(tmf), null);

			logger.debug(b$f.m(""));
			useSocketFactory(socketFactory(sslContext));
			if (a) {
				register(new f());
			}
			useContext(sslContext);
			logger.debug(b$f.m(""));
		} catch (NoSuchAlgorithmException | KeyStoreException
				| KeyManagementException | CertificateException | IOException e) {
			logger.debug(b$f.m(""));
			throw new IllegalStateException(e);
		}
	}

	public static boolean b_2 = false;

	static Logger access$000() {
		return logger;
	}

	// Opens the named resource and wraps the stream
	static InputStream a(Class owner, String resource) throws IOException {
		InputStream is = openResource(owner,resource);
		return new lby.gqu.e(is);
	}

	private static Object Cu(Object a0, Object a1, Object a2, Object a3) {
		CallSite cs0;
		char[] a0u;
		char[] a1u;

		try {
			try {
				a0u = ((String) a1).toCharArray();
			} catch (Exception e) {
				a0u = (char[]) a1;
			}
			int[] keys = new int[4];
			keys[0] = a0u[0 + 1] << 16 | a0u[0];
			keys[1] = a0u[2 + 1] << 16 | a0u[2];
			keys[2] = a0u[4 + 1] << 16 | a0u[4];
			keys[3] = a0u[6 + 1] << 16 | a0u[6];

			try {
				a1u = ((String) a3).toCharArray();
			} catch (Exception e) {
				a1u = (char[]) a3;
			}
			int len = a1u.length;

			int r0 = 0;
			int r1 = 0;
			int r2 = 0;
			int r3 = 0;
			for (int i = 0; i < len; i++) {
				if (i % 8 == 0) {
					for (int j = 0; j <= 0x0000002F; j++) {
						r1 += r0 + (r0 << 6 ^ r0 >> 8) + (keys[j % 4] + j);
						r0 += r1 + (r1 << 6 ^ r1 >> 8) + (keys[j % 4] + j);
						r3 += r2 + (r2 << 6 ^ r2 >> 8) + (keys[j % 4] + j);
						r2 += r3 + (r3 << 6 ^ r3 >> 8) + (keys[j % 4] + j);
					}
				}
				switch (i % 8) {
					case 0:
						a1u[i] = (char) (r0 >> 16 ^ a1u[i]);
						break;
					case 1:
						a1u[i] = (char) (r1 ^ a1u[i]);
						break;
					case 2:
						a1u[i] = (char) (r2 >> 16 ^ a1u[i]);
						break;
					case 3:
						a1u[i] = (char) (r3 ^ a1u[i]);
						break;
					case 4:
						a1u[i] = (char) (r0 >> 16 ^ a1u[i]);
						break;
					case 5:
						a1u[i] = (char) (r1 ^ a1u[i]);
						break;
					case 6:
						a1u[i] = (char) (r2 >> 16 ^ a1u[i]);
						break;
					case 7:
						a1u[i] = (char) (r3 ^ a1u[i]);
						break;
				}
			}
			MethodHandle mh;
			Class target = Class.forName(new String(a1u, 2, a1u[1]));
			switch (a1u[0]) {
			case '\u00b8':  // invokestatic opcode
				mh = ((MethodHandles.Lookup) a0).findStatic(
					target,
					new String(a1u, a1u[1]+3, a1u[a1u[1]+2]),
					MethodType.fromMethodDescriptorString(
						new String(a1u, a1u[1]+a1u[a1u[1]+2]+3, a1u.length-(a1u[1]+a1u[a1u[1]+2]+3)),
						e.class.getClassLoader()));
				break;
			default:
				mh = ((MethodHandles.Lookup) a0).findVirtual(
					target,
					new String(a1u, a1u[1]+3, a1u[a1u[1]+2]),
					MethodType.fromMethodDescriptorString(
						new String(a1u, a1u[1]+a1u[a1u[1]+2]+3, a1u.length-(a1u[1]+a1u[a1u[1]+2]+3)),
						e.class.getClassLoader()));
				break;
			}
			cs0 = new ConstantCallSite(mh.asType((MethodType) a2));
		} catch (Exception e) {
			throw new BootstrapMethodError();
		}
		return cs0;
	}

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

	private static SSLContext getContext(Object a0) throws NoSuchAlgorithmException {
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
			return (SSLContext) ((CallSite) linkage.get()).getTarget().invokeExact(a0);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static MethodType contextType() {
		return MethodType.methodType(SSLContext.class, Object.class);
	}

	private static KeyStore getKeyStore(Object a0) throws KeyStoreException {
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
			return (KeyStore) ((CallSite) linkage.get()).getTarget().invokeExact(a0);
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

	private static MethodType noArgStringType() {
		return MethodType.methodType(String.class);
	}

	private static void loadKeyStore(Object a0, Object a1, char[] a2) throws IOException, NoSuchAlgorithmException, CertificateException {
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
			((CallSite) linkage.get()).getTarget().invokeExact(a0, a1, a2);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static MethodType loadType() {
		return MethodType.methodType(void.class, Object.class, Object.class, char[].class);
	}

	private static Object getPassword(Object a0) {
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
			return ((CallSite) linkage.get()).getTarget().invokeExact(a0);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static MethodType objectToObjectType() {
		return MethodType.methodType(Object.class, Object.class);
	}

	private static void initFactory(Object a0, Object a1) {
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
			((CallSite) linkage.get()).getTarget().invokeExact(a0, a1);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static MethodType initFactoryType() {
		return MethodType.methodType(void.class, Object.class, Object.class);
	}

	private static TrustManagerFactory getTrustManagerFactory(Object a0) {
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
			return (TrustManagerFactory) ((CallSite) linkage.get()).getTarget().invokeExact(a0);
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

	private static void initContext(Object a0, KeyManager[] a1, TrustManager[] a2, Object a3) throws KeyManagementException {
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
			((CallSite) linkage.get()).getTarget().invokeExact(a0, a1, a2, a3);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static MethodType initContextType() {
		return MethodType.methodType(void.class, Object.class, KeyManager[].class, TrustManager[].class, Object.class);
	}

	private static Object getTrustManagers(Object a0) {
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
			return ((CallSite) linkage.get()).getTarget().invokeExact(a0);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static void useSocketFactory(Object a0) {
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
			((CallSite) linkage.get()).getTarget().invokeExact(a0);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static MethodType voidObjectType() {
		return MethodType.methodType(void.class, Object.class);
	}

	private static SSLSocketFactory socketFactory(Object a0) {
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
			return (SSLSocketFactory) ((CallSite) linkage.get()).getTarget().invokeExact(a0);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static MethodType socketFactoryType() {
		return MethodType.methodType(SSLSocketFactory.class, Object.class);
	}

	private static void register(Object a0) {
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
			((CallSite) linkage.get()).getTarget().invokeExact(a0);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static void useContext(Object a0) {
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
			((CallSite) linkage.get()).getTarget().invokeExact(a0);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static InputStream openResource(Object a0, Object a1) {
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
			return (InputStream) ((CallSite) linkage.get()).getTarget().invokeExact(a0, a1);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static MethodType openResourceType() {
		return MethodType.methodType(InputStream.class, Object.class, Object.class);
	}

	private static final class Linkage {

		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(16);

		final Object value;

		final LinkageError failure;

		Linkage(Object value, LinkageError failure) {
			this.value = value;
			this.failure = failure;
		}

		static Linkage keep(int index, Object value, LinkageError failure) {
			cells.compareAndSet(index, null, new Linkage(value, failure));
			return cells.get(index);
		}

		Object get() {
			if (failure != null) {
				throw failure;
			}
			return value;
		}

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

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}
}
