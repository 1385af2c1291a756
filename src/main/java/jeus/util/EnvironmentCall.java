/*
 * Holds one EnvironmentCall instance, and the static getters delegate to it through protected
 * Internal methods so a subclass can replace the defaults. The static block installs a plain
 * instance, then tries to load and instantiate jeus.util.ServerEnvironmentCall by name, keeping
 * the plain instance if that fails. Base defaults return null for the config archive, env name and
 * paths, 9736 for the base port, and host names from InetAddress. getSSLContext builds a TLS
 * context from JKS key and trust stores named by system properties.
 */
package jeus.util;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import jeus.deploy.archivist.FileArchive;

public class EnvironmentCall {
	private static EnvironmentCall call;

	static {
		call = new EnvironmentCall();

		try {
			// Any failure is swallowed and the default instance stays: a missing class, no usable
			// no-argument constructor, or a type that cannot be cast.
			Class c = EnvironmentCall.class.getClassLoader().loadClass("jeus.util.ServerEnvironmentCall");
			call = (EnvironmentCall) c.newInstance();
		} catch (Exception e) {
		}
	}

	public static EnvironmentCall getCall() {
		return call;
	}

	public static FileArchive getConfigArchive() {
		return call.getConfigArchiveInternal();
	}

	protected FileArchive getConfigArchiveInternal() {
		return null;
	}

	public static String getEnvName() {
		return call.getEnvNameInternal();
	}

	protected String getEnvNameInternal() {
		return null;
	}

	public static int getJeusBasePort() {
		return call.getJeusBasePortInternal();
	}

	protected int getJeusBasePortInternal() {
		return 9736;
	}

	public static String getLocalFullHostName() {
		return call.getLocalFullHostNameInternal();
	}

	protected String getLocalFullHostNameInternal() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			e.printStackTrace();
			// If the local host cannot be resolved, the literal "localhost" is used.
			return "localhost";
		}
	}

	public static String getLocalHostName() {
		return call.getLocalHostNameInternal();
	}

	protected String getLocalHostNameInternal() {
		// This goes through the static getter, so an overridden full-name method also applies. For
		// example, "a.b.c" yields "a", and a name without dots is returned unchanged.
		String localHostName = getLocalFullHostName();
		if (localHostName.indexOf('.') != -1)
			return localHostName.substring(0, localHostName.indexOf('.'));
		else
			return localHostName;
	}

	public SSLContext getSSLContext(boolean enableSSL) {
		return getSSLContextInternal(enableSSL);
	}

	/**
	 * Returns null when enableSSL is false. Store paths come from jeus.ssl.keystore and
	 * jeus.ssl.truststore; relative values resolve against the working directory.
	 */
	private static SSLContext getSSLContextInternal(boolean enableSSL) {
		if (enableSSL) {
			try {
				KeyStore ks = KeyStore.getInstance("JKS");
				String keypass = System.getProperty("jeus.ssl.keypass", "jeuskeypass");
				String keystorePath = System.getProperty("jeus.ssl.keystore", "keystore");
				char[] passphrase = keypass.toCharArray();
				FileInputStream fin = new FileInputStream(keystorePath);
				try {
					ks.load(fin, passphrase);
				} finally {
					fin.close();
				}

				KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
				// The key store password also serves as the password for the private keys.
				kmf.init(ks, passphrase);

				KeyStore ts = KeyStore.getInstance("JKS");
				String trustpass = System.getProperty("jeus.ssl.trustpass", "jeustrustpass");
				String truststorePath = System.getProperty("jeus.ssl.truststore", "truststore");
				passphrase = trustpass.toCharArray();
				fin = new FileInputStream(truststorePath);
				try {
					ts.load(fin, passphrase);
				} finally {
					fin.close();
				}

				TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
				tmf.init(ts);

				SSLContext sslContext = SSLContext.getInstance("TLS");
				// A null SecureRandom makes the context use the default randomness source.
				sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
				return sslContext;

			} catch (Throwable ex) {
				// Only the message is kept, so the original exception type and stack trace are
				// lost.
				throw new RuntimeException(ex.getMessage());
			}
		} else {
			return null;
		}
	}

	/**
	 * These instance getters return null here. Being public and non-final, they can be overridden
	 * by the subclass instance the static block installs.
	 */
	public String getConfigSecurityDirPath() {
		return null;
	}

	public String getKeyStorePath() {
		return null;
	}

	public String getTrustStorePath() {
		return null;
	}

	public String getClusterAddress(String clusterName) {
		return null;
	}
}
