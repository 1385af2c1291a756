/*
 * Wraps an X509KeyManager so that alias selection ignores key type, issuers and socket and returns
 * the configured alias, while certificate chains, private keys and alias lists come from the
 * wrapped manager.
 */
package jeus.transport.unification;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

/**
 * Key manager that always presents the configured alias, on both the server and the client side.
 */
public class UnifiedTransportKeyManager implements X509KeyManager {
	private final X509KeyManager keyManager;
	private final String alias;

	public UnifiedTransportKeyManager(X509KeyManager keyManager, String alias) {
		this.keyManager = keyManager;
		this.alias = alias;
	}

	public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
		return alias;
	}

	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		return alias;
	}

	/**
	 * Uses the alias argument as given, so the chain looked up is that of whatever alias the
	 * choose methods returned.
	 */
	public X509Certificate[] getCertificateChain(String alias) {
		return keyManager.getCertificateChain(alias);
	}

	public String[] getClientAliases(String keyType, Principal[] issuers) {
		return keyManager.getClientAliases(keyType, issuers);
	}

	public PrivateKey getPrivateKey(String alias) {
		return keyManager.getPrivateKey(alias);
	}

	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return keyManager.getServerAliases(keyType, issuers);
	}
}
