/*
 * Serves the client side of TLS authentication from a single SmartCardKeys holder: every client
 * alias query yields that holder's one alias, and the chain and private key come from it whatever
 * alias is requested. Server-side alias queries return null, so this manager never offers a key
 * when acting as a server.
 */
package es.zensavia.transport.key;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

/**
 * Gestor de claves para la autenticacion de cliente TLS con la clave de la tarjeta
 */
public class KeyManagerImpl implements X509KeyManager {

	private final SmartCardKeys keys;

	public KeyManagerImpl(SmartCardKeys keys) {
		this.keys = keys;
	}

	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		return new String[] { keys.getAlias() };
	}

	@Override
	public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
		return keys.getAlias();
	}

	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return null;
	}

	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		return null;
	}

	@Override
	public X509Certificate[] getCertificateChain(String alias) {
		return keys.getChain();
	}

	@Override
	public PrivateKey getPrivateKey(String alias) {
		return keys.getPrivateKey();
	}
}
