/*
 * Resolves the SSL key store and trust store settings once at class initialization. A static block
 * fills in the passwords and paths with getValueFromTwoSystemProperty, which is given a JEUS
 * property, a standard javax.net.ssl property and a fallback. Store types fall back to JKS.
 */
package jeus.util.properties;

import jeus.server.JeusEnvironment;
import jeus.util.JDKVendor;
import jeus.util.JeusBootstrapPropertyValues;
import jeus.util.JeusProperties;

public class JeusSslProperties extends JeusProperties {
    public static final String SSL_KEY_STORE_PASSWORD;
    public static final String SSL_KEY_STORE_PATH;

    public static final String SSL_TRUST_STORE_PASSWORD;
    public static final String SSL_TRUST_STORE_PATH;

    public static final String SSL_KEY_STORE_TYPE = getSystemProperty("javax.net.ssl.keyStoreType", "JKS");
    /**
     * The manager algorithm falls back to IbmX509 when JDKVendor reports an IBM JDK, and to
     * SunX509 otherwise.
     */
    public static final String SSL_KEY_MANAGEMENT_ALGO = getSystemProperty("ssl.KeyManagerFactory.algorithm", JDKVendor.isIBMJDK() ? "IbmX509" : "SunX509");

    public static final String SSL_TRUST_STORE_TYPE = getSystemProperty("javax.net.ssl.trustStoreType", "JKS");
    public static final String SSL_TRUST_MANAGEMENT_ALGO = getSystemProperty("ssl.TrustManagerFactory.algorithm", JDKVendor.isIBMJDK() ? "IbmX509" : "SunX509");

    public static final boolean SSL_FOR_CLIENT = getBooleanSystemProperty("jeus.net.client.use-ssl", false);

    static {
        SSL_KEY_STORE_PASSWORD = getValueFromTwoSystemProperty("jeus.ssl.keypass", "javax.net.ssl.keyStorePassword", "jeuskeypass");
        // The fallback path is the current domain's config directory, then the separator fs, then
        // keystore. It is null when currentDomain() returns null.
        SSL_KEY_STORE_PATH = getValueFromTwoSystemProperty("jeus.ssl.keystore",
                "javax.net.ssl.keyStore",
                (JeusEnvironment.currentDomain() != null) ? JeusEnvironment.currentDomain().getConfigDirPath() + JeusBootstrapPropertyValues.fs + "keystore" : null);

        SSL_TRUST_STORE_PASSWORD = getValueFromTwoSystemProperty("jeus.ssl.trustpass", "javax.net.ssl.trustStorePassword", "jeustrustpass");
        // Built the same way as the key store path, but it ends in truststore.
        SSL_TRUST_STORE_PATH = getValueFromTwoSystemProperty("jeus.ssl.truststore",
                "javax.net.ssl.trustStore",
                (JeusEnvironment.currentDomain() != null) ? JeusEnvironment.currentDomain().getConfigDirPath() + JeusBootstrapPropertyValues.fs + "truststore" : null);
    }
}
