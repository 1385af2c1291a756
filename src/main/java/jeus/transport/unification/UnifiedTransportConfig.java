/*
 * Holds the settings of one unified transport endpoint as string properties under a shared key
 * prefix, stored in the inherited TransportConfig. Typed getters supply defaults and also derive
 * values from one another: enabling SSL forces BLOCKING I/O, and BLOCKING forces one selector and
 * turns off the dual selector. List settings such as cipher suites and protocols are stored as
 * numbered keys. getSSLContext loads the key store and, when peer certificates must be checked,
 * the trust store through getStore, then builds the context. getSSLConfig turns the SSL flags and
 * lists into an SSLConfig, keeping only requested ciphers that are also supported.
 */
package jeus.transport.unification;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CRLException;
import java.security.cert.CertPathParameters;
import java.security.cert.CertStore;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509CertSelector;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

import jeus.io.protocol.ssl.SSLConfig;
import jeus.server.work.ManagedThreadPool;
import jeus.server.work.ManagedThreadPoolFactory;
import jeus.transport.TransportConfig;
import jeus.transport.TransportException;
import jeus.util.properties.JeusNetProperties;

public class UnifiedTransportConfig extends TransportConfig {
    /**
     * Every key below starts with this prefix, and accept() admits only names that start with it,
     * so any new key must keep it.
     */
    protected static final String PROPERTY_PREFIX = "jeus.transport.unification.";

    public static final String NAME                                = PROPERTY_PREFIX + "name";
    public static final String HOST_NAME                           = PROPERTY_PREFIX + "host-name";
    public static final String PORT                                = PROPERTY_PREFIX + "port";
    public static final String IO_TYPE                             = PROPERTY_PREFIX + "io-type";
    public static final String BACK_LOG                            = PROPERTY_PREFIX + "back-log";
    public static final String READ_TIMEOUT                        = PROPERTY_PREFIX + "read-timeout";
    public static final String RESERVED_THREADS                    = PROPERTY_PREFIX + "reserved-threads";
    public static final String SELECTORS                           = PROPERTY_PREFIX + "selectors";
    public static final String USE_DUAL_SELECTOR                   = PROPERTY_PREFIX + "use-dual-selector";
    public static final String WRITE_LIMIT                         = PROPERTY_PREFIX + "write-limit";
    public static final String WRITE_RESTART                       = PROPERTY_PREFIX + "write-restart";
    public static final String WRITE_REPEAT_COUNT                  = PROPERTY_PREFIX + "write-repeat-count";

    /* SSL */
    public static final String ENABLE_SSL                          = PROPERTY_PREFIX + "enable-ssl";
    public static final String SSL_CIPHER_SUITES                   = PROPERTY_PREFIX + "ssl.cipher-suites";
    public static final String SSL_PROTOCOLS                       = PROPERTY_PREFIX + "ssl.protocols";
    public static final String SSL_ENABLE_SESSION_CREATION         = PROPERTY_PREFIX + "ssl.enable-session-creation";
    public static final String SSL_WANT_CLIENT_AUTH                = PROPERTY_PREFIX + "ssl.want-client-auth";
    public static final String SSL_NEED_CLIENT_AUTH                = PROPERTY_PREFIX + "ssl.need-client-auth";
    public static final String SSL_KEY_STORE_TYPE                  = PROPERTY_PREFIX + "ssl.key-store-type";
    public static final String SSL_KEY_STORE_PASS                  = PROPERTY_PREFIX + "ssl.key-store-passphrase";
    public static final String SSL_KEY_STORE_KEY_PASS              = PROPERTY_PREFIX + "ssl.key-store-key-passphrase";
    public static final String SSL_KEY_ALIAS                       = PROPERTY_PREFIX + "ssl.key-alias";
    public static final String SSL_KEY_STORE_FILE                  = PROPERTY_PREFIX + "ssl.key-store-file";
    public static final String SSL_KEY_MANAGEMENT_ALGORITHM        = PROPERTY_PREFIX + "ssl.key-management-algorithm";
    public static final String SSL_CLRS_FILE                       = PROPERTY_PREFIX + "ssl.clrs-file";
    public static final String SSL_TRUST_STORE_TYPE                = PROPERTY_PREFIX + "ssl.trust-store-type";
    public static final String SSL_TRUST_STORE_PASS                = PROPERTY_PREFIX + "ssl.trust-store-passphrase";
    public static final String SSL_TRUST_STORE_FILE                = PROPERTY_PREFIX + "ssl.trust-store-file";
    public static final String SSL_TRUST_MANAGEMENT_ALGORITHM      = PROPERTY_PREFIX + "ssl.trust-management-algorithm";
    public static final String SSL_PROTOCOL                        = PROPERTY_PREFIX + "ssl.protocol";
    public static final String SSL_USE_CLIENT_MODE                 = PROPERTY_PREFIX + "ssl.use-client-mode";

    /**
     * Default type for both the key store and the trust store when no type is set.
     */
    public static final String SSL_DEFAULT_KEY_STORE_TYPE          = "JKS";

    public UnifiedTransportConfig() {
    }

    /**
     * Starts from the properties of another config, passed to the inherited load; later setters
     * change only this instance's keys.
     */
    public UnifiedTransportConfig(UnifiedTransportConfig config) {
        load(config);
    }

    public void setName(String name) {
        setProperty(NAME, name);
    }

    public String getName() {
        return getProperty(NAME);
    }

    public String getHostName() {
        // An unset host falls back to localhost.
        return getProperty(HOST_NAME, "localhost");
    }

    public void setHostName(String hostName) {
        setProperty(HOST_NAME, hostName);
    }

    public int getPort() {
        // An unset port falls back to 9736.
        return getIntProperty(PORT, 9736);
    }

    public void setPort(int port) {
        setIntProperty(PORT, port);
    }

    public InetAddress getInetAddress() throws UnknownHostException {
        // Resolves the host name on each call, so an unresolvable name raises UnknownHostException
        // here rather than when the value was set.
        return InetAddress.getByName(getHostName());
    }

    public InetSocketAddress getInetSocketAddress() throws UnknownHostException {
        return new InetSocketAddress(getInetAddress(), getPort());
    }

    public void setIoType(UnifiedTransportIoType type) {
        setProperty(IO_TYPE, type.name());
    }

    public UnifiedTransportIoType getIoType() {
        // The SSL flag overrides any stored I/O type, because SSL is only served in blocking mode.
        // The stored string is parsed with valueOf, so a value that is not an exact constant name
        // throws IllegalArgumentException.
        if (isEnableSSL()) {
            // SSL NonBlocking is not supported
            return UnifiedTransportIoType.BLOCKING;
        } else {
            return UnifiedTransportIoType.valueOf(getProperty(IO_TYPE, UnifiedTransportIoType.NON_BLOCKING.name()));
        }
    }

    public void setReadTimeout(int readTimeout) {
        setIntProperty(READ_TIMEOUT, readTimeout);
    }

    public int getReadTimeout() {
        // An unset read timeout falls back to 30.
        return getIntProperty(READ_TIMEOUT, 30);
    }

    public void setReservedThreads(int reservedThreads) {
        setIntProperty(RESERVED_THREADS, reservedThreads);
    }

    public int getReservedThreads() {
        // No default is passed here, so an unset value comes from the inherited
        // getIntProperty(name).
        return getIntProperty(RESERVED_THREADS);
    }

    public ManagedThreadPool getManagedThreadPool() {
        // A positive count, for example 4, gets a reserved pool of 4 threads keyed by this
        // config's name under the system pool. Zero or a negative count uses the shared system
        // pool instead.
        if (getReservedThreads() > 0) {
            return ManagedThreadPoolFactory.getReservedThreadPool("threadpool.System", getName(), getReservedThreads());
        } else {
            return ManagedThreadPoolFactory.getSystemThreadPool();
        }
    }

    public void setBackLog(int backLog) {
        setIntProperty(BACK_LOG, backLog);
    }

    public int getBackLog() {
        // An unset back log falls back to 5.
        return getIntProperty(BACK_LOG, 5);
    }

    public void setSelectors(int selectors) {
        setIntProperty(SELECTORS, selectors);
    }

    public int getSelectors() {
        // Returns the effective selector count. BLOCKING, including BLOCKING forced by SSL, always
        // yields 1 whatever value is stored.
        if (getIoType() == UnifiedTransportIoType.BLOCKING) {
            // always use 1 selector for BLOCKING
            return 1;
        } else {
            return getIntProperty(SELECTORS);
        }
    }

    /* SSL */

    public void setEnableSSL(boolean enable) {
        setBooleanProperty(ENABLE_SSL, enable);
    }

    public boolean isEnableSSL() {
        return getBooleanProperty(ENABLE_SSL, false);
    }

    public void setSSLCipherSuites(String[] suites) {
        // Writes entries as numbered keys from .0 upward; a null array throws
        // NullPointerException. Keys left from an earlier, longer list are not removed, so they
        // stay readable after index suites.length.
        for (int i = 0; i < suites.length; i++) {
            setProperty(SSL_CIPHER_SUITES + "." + i, suites[i]);
        }
    }

    public void setSSLCipherSuites(List<String> suites) {
        // Same numbered layout as the array form, but a null list is ignored.
        if (suites == null) {
            return;
        }
        Iterator<String> iter = suites.iterator();
        int i = 0;
        while (iter.hasNext()) {
            setProperty(SSL_CIPHER_SUITES + "." + i, iter.next());
            i++;
        }
    }

    public String[] getSSLCipherSuites() {
        List<String> suites = new ArrayList<String>();
        // Reads .0, .1, … and stops at the first missing index, so a gap ends the list: with .0
        // and .2 set, only the .0 value is returned.
        for (int i = 0;; i++) {
            String suite = getProperty(SSL_CIPHER_SUITES + "." + i);
            if (suite == null) {
                break;
            } else {
                suites.add(suite);
            }
        }
        // Returns null rather than an empty array, which getSSLConfig uses to leave cipher suites
        // unset.
        if (suites.isEmpty()) {
            return null;
        } else {
            return suites.toArray(new String[0]);
        }
    }

    public void setSSLProtocols(String[] protocols) {
        for (int i = 0; i < protocols.length; i++) {
            setProperty(SSL_PROTOCOLS + "." + i, protocols[i]);
        }
    }

    public String[] getSSLProtocols() {
        List<String> protocols = new ArrayList<String>();
        // Same numbered scan as getSSLCipherSuites, stopping at the first missing index and
        // returning null when .0 is absent.
        for (int i = 0;; i++) {
            String protocol = getProperty(SSL_PROTOCOLS + "." + i);
            if (protocol == null) {
                break;
            } else {
                protocols.add(protocol);
            }
        }
        if (protocols.isEmpty()) {
            return null;
        } else {
            return protocols.toArray(new String[0]);
        }
    }

    public void setSSLEnableSessionCreation(boolean enable) {
        setBooleanProperty(SSL_ENABLE_SESSION_CREATION, enable);
    }

    public boolean isSSLEnableSessionCreation() {
        // Unlike the other flags, no default is given here, so an unset value comes from the
        // inherited getBooleanProperty(name).
        return getBooleanProperty(SSL_ENABLE_SESSION_CREATION);
    }

    public void setSSLKeyStoreType(String type) {
        if (type != null) {
            setProperty(SSL_KEY_STORE_TYPE, type);
        }
    }

    public String getSSLKeyStoreType() {
        return getProperty(SSL_KEY_STORE_TYPE, SSL_DEFAULT_KEY_STORE_TYPE);
    }

    public void setSSLKeyStorePass(String pass) {
        if (pass != null) {
            setProperty(SSL_KEY_STORE_PASS, pass);
        }
    }

    public String getSSLKeyStorePass() {
        // Falls back to a fixed default passphrase when none is configured.
        return getProperty(SSL_KEY_STORE_PASS, "changeit");
    }

    public void setSSLKeyAlias(String alias) {
        if (alias != null) {
            setProperty(SSL_KEY_ALIAS, alias);
        }
    }

    public String getSSLKeyAlias() {
        return getProperty(SSL_KEY_ALIAS);
    }

    public void setSSLKeyStoreKeyPass(String keypass) {
        if (keypass != null) {
            setProperty(SSL_KEY_STORE_KEY_PASS, keypass);
        }
    }

    public String getSSLKeyStoreKeyPass() {
        // The key passphrase falls back to the store passphrase, so one setting serves both when
        // the key shares the store's passphrase.
        return getProperty(SSL_KEY_STORE_KEY_PASS, getSSLKeyStorePass());
    }

    public void setSSLKeyStoreFile(String file) {
        if (file != null) {
            setProperty(SSL_KEY_STORE_FILE, file);
        }
    }

    public String getSSLKeyStoreFile() {
        return getProperty(SSL_KEY_STORE_FILE);
    }

    public void setSSLKeyManagementAlgorithm(String algorithm) {
        if (algorithm != null) {
            setProperty(SSL_KEY_MANAGEMENT_ALGORITHM, algorithm);
        }
    }

    public String getSSLKeyManagementAlgorithm() {
        // Defaults to the SunX509 key manager algorithm.
        return getProperty(SSL_KEY_MANAGEMENT_ALGORITHM, "SunX509");
    }

    public void setSSLCRLsFile(String clrsFile) {
        // Unlike the other SSL setters, this one has no null check and passes the value straight
        // to setProperty.
        setProperty(SSL_CLRS_FILE, clrsFile);
    }

    public String getSSLCRLsFile() {
        return getProperty(SSL_CLRS_FILE);
    }

    public void setSSLTrustStoreType(String type) {
        if (type != null) {
            setProperty(SSL_TRUST_STORE_TYPE, type);
        }
    }

    public String getSSLTrustStoreType() {
        // Shares the key store default type.
        return getProperty(SSL_TRUST_STORE_TYPE, SSL_DEFAULT_KEY_STORE_TYPE);
    }

    public void setSSLTrustStorePass(String pass) {
        if (pass != null) {
            setProperty(SSL_TRUST_STORE_PASS, pass);
        }
    }

    public String getSSLTrustStorePass() {
        // Falls back to the same fixed default passphrase as the key store.
        return getProperty(SSL_TRUST_STORE_PASS, "changeit");
    }

    public void setSSLTrustStoreFile(String file) {
        if (file != null) {
            setProperty(SSL_TRUST_STORE_FILE, file);
        }
    }

    public String getSSLTrustStoreFile() {
        return getProperty(SSL_TRUST_STORE_FILE);
    }

    public void setSSLTrustManagementAlgorithm(String algorithm) {
        if (algorithm != null) {
            setProperty(SSL_TRUST_MANAGEMENT_ALGORITHM, algorithm);
        }
    }

    public String getSSLTrustManagementAlgorithm() {
        // Defaults to the SunX509 trust manager algorithm.
        return getProperty(SSL_TRUST_MANAGEMENT_ALGORITHM, "SunX509");
    }

    public void setSSLProtocol(String protocol) {
        if (protocol != null) {
            setProperty(SSL_PROTOCOL, protocol);
        }
    }

    public String getSSLProtocol() {
        // Defaults to the TLS context protocol.
        return getProperty(SSL_PROTOCOL, "TLS");
    }

    public void setSSLUseClientMode(boolean useClientMode) {
        setBooleanProperty(SSL_USE_CLIENT_MODE, useClientMode);
    }

    public boolean isSSLUseClientMode() {
        return getBooleanProperty(SSL_USE_CLIENT_MODE, false);
    }

    public SSLContext getSSLContext() throws TransportException {
        // A null result means SSL is off, and callers must treat the transport as plain.
        if (!isEnableSSL()) {
            return null;
        }

        try {
            SSLContext ctx = SSLContext.getInstance(getSSLProtocol());
            // Key managers are built before trust managers. A null trust manager array, returned
            // when peer certificates need no check, makes SSLContext.init fall back to the
            // installed default trust managers.
            ctx.init(getKeyManagers(), getTrustManagers(), new SecureRandom());
            return ctx;
        } catch (NoSuchAlgorithmException e) {
            throw new TransportException(e);
        } catch (KeyManagementException e) {
            throw new TransportException(e);
        } catch (Exception e) {
            throw new TransportException(e);
        }
    }

    private KeyManager[] getKeyManagers() throws Exception {
        // The alias is checked against the loaded store before the factory is built, so a wrong
        // alias fails with a clear message instead of a handshake with no usable key.
        KeyStore ks = getStore(getSSLKeyStoreType(), getSSLKeyStoreFile(), getSSLKeyStorePass());
        String keyAlias = getSSLKeyAlias();
        if (keyAlias != null && !ks.isKeyEntry(keyAlias)) {
            throw new TransportException("key alias is no entry. alias=" + keyAlias);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(getSSLKeyManagementAlgorithm());
        // The factory unlocks private keys with the key passphrase, not the store passphrase,
        // though the two are the same unless the key passphrase is set.
        kmf.init(ks, getSSLKeyStoreKeyPass().toCharArray());
        KeyManager[] kms = kmf.getKeyManagers();
        if (keyAlias != null) {
            // The comparison is exact and case-sensitive, so only the type string "JKS" lowers the
            // alias, for example "MyServer" becomes "myserver"; a configured "jks" skips it.
            if ("JKS".equals(getSSLKeyStoreType())) {
                // The alias in java keystore is always converted to lower case.
                keyAlias = keyAlias.toLowerCase();
            }
            for (int i = 0; i < kms.length; i++) {
                // Each manager is wrapped so the configured alias is used. The cast expects the
                // factory to return X509KeyManager instances, and any other type throws
                // ClassCastException.
                kms[i] = new UnifiedTransportKeyManager((X509KeyManager) kms[i], keyAlias);
            }
        }
        return kms;
    }

    protected TrustManager[] getTrustManagers() throws Exception {
        TrustManager[] tms = null;
        // Trust managers are built only when peer certificates are checked; otherwise null is
        // returned. This version never consults the CRL file.
        if (isSSLNeedTrustManagerFactoryCreation()) {
            KeyStore trustStore = getStore(getSSLTrustStoreType(), getSSLTrustStoreFile(), getSSLTrustStorePass());
            if (trustStore != null) {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(getSSLTrustManagementAlgorithm());
                tmf.init(trustStore);
                tms = tmf.getTrustManagers();
            }
        }
        return tms;
    }

    protected TrustManager[] getTrustManagers(String truststoreType, String algorithm, String path, String pass) throws Exception {
        // Without a CRL file, the trust store comes from this config's settings and the arguments
        // are not used. With a CRL file, the given type, path, passphrase and algorithm build a
        // CertPath-based factory with revocation checking.
        if (!isSSLNeedTrustManagerFactoryCreation()) {
            return null;
        }

        String crlf = getSSLCRLsFile();
        if (crlf == null) {
            KeyStore trustStore = getStore(getSSLTrustStoreType(), getSSLTrustStoreFile(), getSSLTrustStorePass());
            if (trustStore != null) {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(getSSLTrustManagementAlgorithm());
                tmf.init(trustStore);
                return tmf.getTrustManagers();
            }
        }

        TrustManager[] tms = null;
        KeyStore trustStore = getStore(truststoreType, path, pass);
        if (trustStore != null) {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(algorithm);
            CertPathParameters params = getParameters(algorithm, crlf, trustStore);
            ManagerFactoryParameters mfp = new CertPathTrustManagerParameters(params);
            tmf.init(mfp);
            tms = tmf.getTrustManagers();
        }

        return tms;
    }

    private CertPathParameters getParameters(String algorithm, String crlf, KeyStore trustStore) throws Exception {
        CertPathParameters params = null;
        // Only PKIX accepts CertPath parameters here; any other algorithm throws CRLException
        // after the trust store has already been loaded.
        if ("PKIX".equalsIgnoreCase(algorithm)) {
            // An empty X509CertSelector sets no constraints on the target certificate.
            PKIXBuilderParameters xparams = new PKIXBuilderParameters(trustStore, new X509CertSelector());
            Collection crls = getCRLs(crlf);
            CertStoreParameters csp = new CollectionCertStoreParameters(crls);
            CertStore store = CertStore.getInstance("Collection", csp);
            xparams.addCertStore(store);
            // The CRLs are exposed through a Collection CertStore, and revocation checking is
            // turned on so certificates listed in them are rejected during path validation.
            xparams.setRevocationEnabled(true);
            params = xparams;
        } else {
            throw new CRLException("CRLs not supported for type: " + algorithm);
        }
        return params;
    }

    private Collection getCRLs(String crlf) throws IOException, CRLException, CertificateException {
        Collection crls = null;
        InputStream is = null;
        try {
            // Parses every CRL in the single file with the standard X.509 certificate factory.
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            is = new FileInputStream(crlf);
            crls = cf.generateCRLs(is);
        } finally {
            if (is != null) {
                try {
                    // The stream is closed whether parsing succeeds or fails, and close errors are
                    // ignored so they cannot hide a parsing exception.
                    is.close();
                } catch (Exception ignore) {

                }
            }
        }
        return crls;
    }

    private KeyStore getStore(String type, String path, String pass) throws TransportException {
        KeyStore ks = null;
        InputStream istream = null;

        try {
            ks = KeyStore.getInstance(type);
            // PKCS11 stores are loaded with a null stream, so no path is needed for them. Every
            // other type opens the file at path, and a null path fails here.
            if (!"PKCS11".equalsIgnoreCase(type)) {
                istream = new FileInputStream(path);
            }
            // A null passphrase throws NullPointerException inside the try, so it is wrapped as a
            // TransportException like any load failure.
            ks.load(istream, pass.toCharArray());
        } catch (Exception e) {
            throw new TransportException(e);
        } finally {
            if (istream != null) {
                try {
                    istream.close();
                } catch (IOException ioe) { }
            }
        }

        return ks;
    }

    public SSLConfig getSSLConfig(String[] supportedCipherSuites) {
        // Cipher suites are reduced to the supported ones, protocols are passed as they are, and
        // each boolean is set only when true, so a false or unset flag leaves SSLConfig's own
        // default in place.
        SSLConfig config = new SSLConfig();

        String[] cipherSuites = getSSLCipherSuites();
        if (cipherSuites != null) {
            config.setCipherSuites(getEnabledCiphers(Arrays.asList(cipherSuites), supportedCipherSuites));
        }

        String[] protocols = getSSLProtocols();
        if (protocols != null) {
            config.setProtocols(protocols);
        }

        if (isSSLNeedClientAuth()) {
            config.setNeedClientAuth(isSSLNeedClientAuth());
        }

        if (isSSLWantClientAuth()) {
            config.setWantClientAuth(isSSLWantClientAuth());
        }

        if (isSSLEnableSessionCreation()) {
            config.setEnableSessionCreation(isSSLEnableSessionCreation());
        }

        return config;
    }

    private String[] getEnabledCiphers(List<String> requestedCiphers, String[] supportedCiphers) {
        // Not reached through getSSLConfig, which only calls this with a non-null list.
        if (requestedCiphers == null) {
            return supportedCiphers;
        }

        String[] enabledCiphers = null;
        Vector<String> vec = null;
        for (String cipher : requestedCiphers) {
            // Requested names are trimmed, blanks are skipped, and matching is exact and
            // case-sensitive. The requested order is kept, and a duplicate request appears twice.
            cipher = cipher.trim();
            if (cipher.length() > 0) {
                for (int i = 0; supportedCiphers != null && i < supportedCiphers.length; i++) {
                    if (supportedCiphers[i].equals(cipher)) {
                        if (vec == null) {
                            vec = new Vector<String>();
                        }
                        vec.addElement(cipher);
                        break;
                    }
                }
            }
        }
        if (vec != null) {
            enabledCiphers = new String[vec.size()];
            vec.copyInto(enabledCiphers);
        } else {
            // If nothing matched, all supported ciphers are enabled. For example, requested [" A
            // ", "X"] with supported [A, B] gives [A], while requested [X] gives [A, B].
            enabledCiphers = supportedCiphers;
        }
        return enabledCiphers;
    }

    public void setSSLWantClientAuth(boolean want) {
        setBooleanProperty(SSL_WANT_CLIENT_AUTH, want);
    }

    public boolean isSSLWantClientAuth() {
        // Defaults to false, like the need-client-auth flag below.
        return getBooleanProperty(SSL_WANT_CLIENT_AUTH, false);
    }

    public void setSSLNeedClientAuth(boolean need) {
        setBooleanProperty(SSL_NEED_CLIENT_AUTH, need);
    }

    public boolean isSSLNeedClientAuth() {
        return getBooleanProperty(SSL_NEED_CLIENT_AUTH, false);
    }

    public void setUseDualSelector(boolean useDualSelector) {
        setBooleanProperty(USE_DUAL_SELECTOR, useDualSelector);
    }

    public boolean isUseDualSelector() {
        // The stored flag counts only for non-blocking I/O, so SSL or an explicit BLOCKING type
        // always yields false.
        return (getIoType() != UnifiedTransportIoType.BLOCKING && getBooleanProperty(USE_DUAL_SELECTOR, false));
    }

    protected boolean isSSLNeedTrustManagerFactoryCreation() {
        // Client mode checks the server's certificate, and want or need client auth checks the
        // client's, so trust material is loaded in only these three cases.
        return isSSLUseClientMode() || isSSLWantClientAuth() || isSSLNeedClientAuth();
    }

    public void setWriteLimit(int writeLimit) {
        setIntProperty(WRITE_LIMIT, writeLimit);
    }

    public int getWriteLimit() {
        // Unset write settings fall back to the process-wide values in JeusNetProperties.
        return getIntProperty(WRITE_LIMIT, JeusNetProperties.WRITE_LIMIT);
    }

    public void setWriteRestart(int writeRestart) {
        setIntProperty(WRITE_RESTART, writeRestart);
    }

    public int getWriteRestart() {
        return getIntProperty(WRITE_RESTART, JeusNetProperties.WRITE_RESTART);
    }

    public void setWriteRepeatCount(int writeRepeatCount) {
        setIntProperty(WRITE_REPEAT_COUNT, writeRepeatCount);
    }

    public int getWriteRepeatCount() {
        return getIntProperty(WRITE_REPEAT_COUNT, JeusNetProperties.WRITE_REPEAT_COUNT);
    }

    @Override
    protected boolean accept(String name) {
        // Accepts only non-null names whose trimmed form starts with the prefix, so keys with
        // leading spaces still pass.
        return (name != null) && name.trim().startsWith(PROPERTY_PREFIX);
    }
}
