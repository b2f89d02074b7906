/*
 * Accepts every hostname during TLS verification: verify returns true for any name once the
 * hostname has been passed to a debug call.
 */
package es.zensavia.transport.key;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Verificador de nombres de host: la confianza viene del almacen incluido
 */
class AcceptingHostnameVerifier implements HostnameVerifier {

	@Override
	public boolean verify(String hostname, SSLSession session) {
		e.logger().debug(hostname);
		return true;
	}
}
