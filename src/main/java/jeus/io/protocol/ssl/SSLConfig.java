/*
 * Holds SSL settings as string properties under one key prefix and copies them onto an SSLEngine,
 * SSLServerSocket or SSLSocket. A list value is spread over numbered keys and read back by
 * counting up from zero, and a boolean uses a single key. The three apply methods run the same
 * steps in the same order: client mode first, then cipher suites and protocols if configured,
 * session creation if its key is set, and client authentication in server mode only. Each apply
 * call reads the properties as they are at that moment, so settings must be made before it.
 */
package jeus.io.protocol.ssl;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import jeus.util.config.Config;

/**
 * Contains configurations that needs to be configured in SSL. Provides access
 * methods to original custom properties for the SSL. Some of these properties
 * can be used to configure custom properties, both on the client side and on
 * the server side.
 */
public class SSLConfig extends Config {
	// set prefix - begin
	protected static final String PROPERTY_PREFIX = "jeus.io.protocol.ssl.";
	// set prefix - end

	// keys - begin
	public static final String CIPHER_SUITES = PROPERTY_PREFIX + "cipher-suites";
	public static final String PROTOCOLS = PROPERTY_PREFIX + "protocols";
	public static final String USE_CLIENT_MODE = PROPERTY_PREFIX + "use-client-mode";
	public static final String WANT_CLIENT_AUTH = PROPERTY_PREFIX + "want-client-auth";
	public static final String NEED_CLIENT_AUTH = PROPERTY_PREFIX + "need-client-auth";
	public static final String ENABLE_SESSION_CREATION = PROPERTY_PREFIX + "enable-session-creation";
	// keys - end

	/**
	 * Returns whether string starts with jeus.io.protocol.ssl or not. If it
	 * does, returns true. If not, returns false.
	 */
	@Override
	protected boolean accept(String pattern) {
		// Leading whitespace is trimmed before the prefix test, so "
		// jeus.io.protocol.ssl.protocols" is accepted; a null key is rejected rather than
		// throwing.
		if (pattern != null && pattern.trim().startsWith(PROPERTY_PREFIX)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Writes element i under the key cipher-suites.i, for example {"A","B"} becomes
	 * cipher-suites.0=A and cipher-suites.1=B; the array must not be null.
	 */
	public void setCipherSuites(String[] value) {
		int size = value.length;
		for (int i = 0; i < size; ++i) {
			setProperty(CIPHER_SUITES + "." + i, value[i]);
		}
	}

	/**
	 * Builds the list by reading cipher-suites.0, .1, .2 and so on, and stops at the first missing
	 * index.
	 */
	public String[] getCipherSuites() {
		List<String> tempList = new ArrayList<String>();

		int count = 0;
		// A gap ends the scan: with .0 and .2 set but .1 absent, only the .0 value is returned.
		while (true) {
			String value = getProperty(CIPHER_SUITES + "." + count);

			if (value != null) {
				tempList.add(value);
				++count;
			} else {
				break;
			}
		}

		// Returns null rather than an empty array, so the apply methods can tell "not configured"
		// apart from a configured list.
		if (tempList.isEmpty()) {
			return null;
		} else {
			return tempList.toArray(new String[tempList.size()]);
		}
	}

	/**
	 * Same numbered-key layout as the cipher suites, using protocols.i.
	 */
	public void setProtocols(String[] value) {
		int size = value.length;
		for (int i = 0; i < size; ++i) {
			setProperty(PROTOCOLS + "." + i, value[i]);
		}
	}

	/**
	 * Same scan as getCipherSuites: it reads protocols.0 upward, stops at the first gap and
	 * returns null when protocols.0 is absent.
	 */
	public String[] getProtocols() {
		List<String> tempList = new ArrayList<String>();

		int count = 0;
		while (true) {
			String value = getProperty(PROTOCOLS + "." + count);

			if (value != null) {
				tempList.add(value);
				++count;
			} else {
				break;
			}
		}

		if (tempList.isEmpty()) {
			return null;
		} else {
			return tempList.toArray(new String[tempList.size()]);
		}
	}

	public void setUseClientMode(boolean value) {
		setBooleanProperty(USE_CLIENT_MODE, value);
	}

	/**
	 * An unset key counts as server mode.
	 */
	public boolean isUseClientMode() {
		return getBooleanProperty(USE_CLIENT_MODE, false);
	}

	public void setWantClientAuth(boolean value) {
		setBooleanProperty(WANT_CLIENT_AUTH, value);
	}

	public boolean isWantClientAuth() {
		return getBooleanProperty(WANT_CLIENT_AUTH, false);
	}

	public void setNeedClientAuth(boolean value) {
		setBooleanProperty(NEED_CLIENT_AUTH, value);
	}

	public boolean isNeedClientAuth() {
		return getBooleanProperty(NEED_CLIENT_AUTH, false);
	}

	public void setEnableSessionCreation(boolean value) {
		setBooleanProperty(ENABLE_SESSION_CREATION, value);
	}

	/**
	 * Uses the overload with no default, so the apply methods call this only after checking that
	 * the key exists.
	 */
	public boolean isEnableSessionCreation() {
		return getBooleanProperty(ENABLE_SESSION_CREATION);
	}

	/**
	 * Cipher suites and protocols are only set when configured; otherwise the engine keeps its own
	 * enabled lists.
	 */
	public void setSSLPropertiesOnEngine(SSLEngine sslEngine) {

		sslEngine.setUseClientMode(isUseClientMode());
		if (getCipherSuites() != null) {
			sslEngine.setEnabledCipherSuites(getCipherSuites());
		}
		if (getProtocols() != null) {
			sslEngine.setEnabledProtocols(getProtocols());
		}
		// Checks for the raw key so that an unset value leaves the engine's session-creation
		// setting untouched instead of forcing a value.
		if (getProperty(ENABLE_SESSION_CREATION) != null) {
			sslEngine.setEnableSessionCreation(isEnableSessionCreation());
		}

		// Client-authentication settings only make sense for the server side, so they are applied
		// only when client mode is off.
		if (isUseClientMode()) {
		} else {
			if (isWantClientAuth()) {
				sslEngine.setWantClientAuth(isWantClientAuth());
			}

			// Applied after the want setting; in JSSE each of these calls overrides the other, so
			// when both are true, need wins.
			if (isNeedClientAuth()) {
				sslEngine.setNeedClientAuth(isNeedClientAuth());
			}
		}
	}

	/**
	 * Same steps as setSSLPropertiesOnEngine, applied to the sockets this server socket later
	 * accepts.
	 */
	public void setSSLPropertiesOnServerSocket(SSLServerSocket sslServerSocket) {
		sslServerSocket.setUseClientMode(isUseClientMode());
		if (getCipherSuites() != null) {
			sslServerSocket.setEnabledCipherSuites(getCipherSuites());
		}
		if (getProtocols() != null) {
			sslServerSocket.setEnabledProtocols(getProtocols());
		}
		if (getProperty(ENABLE_SESSION_CREATION) != null) {
			sslServerSocket.setEnableSessionCreation(isEnableSessionCreation());
		}

		if (isUseClientMode()) {
		} else {
			if (isWantClientAuth()) {
				sslServerSocket.setWantClientAuth(isWantClientAuth());
			}

			if (isNeedClientAuth()) {
				sslServerSocket.setNeedClientAuth(isNeedClientAuth());
			}
		}
	}

	/**
	 * Same steps as setSSLPropertiesOnEngine, for a single socket.
	 */
	public void setSSLPropertiesOnSocket(SSLSocket sslSocket) {
		sslSocket.setUseClientMode(isUseClientMode());
		if (getCipherSuites() != null) {
			sslSocket.setEnabledCipherSuites(getCipherSuites());
		}
		if (getProtocols() != null) {
			sslSocket.setEnabledProtocols(getProtocols());
		}
		if (getProperty(ENABLE_SESSION_CREATION) != null) {
			sslSocket.setEnableSessionCreation(isEnableSessionCreation());
		}

		if (isUseClientMode()) {
		} else {
			if (isWantClientAuth()) {
				sslSocket.setWantClientAuth(isWantClientAuth());
			}

			if (isNeedClientAuth()) {
				sslSocket.setNeedClientAuth(isNeedClientAuth());
			}
		}
	}
}
