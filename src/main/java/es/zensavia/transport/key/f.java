package es.zensavia.transport.key;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Verificador de nombres de host: la confianza viene del almacen incluido
 */
class f implements HostnameVerifier {

	@Override
	public boolean verify(String hostname, SSLSession session) {
		e.access$000().debug(hostname);
		return true;
	}
}
