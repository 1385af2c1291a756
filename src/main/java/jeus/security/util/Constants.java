package jeus.security.util;

/**
 * Names shared by the security code and its configuration.
 */
public final class Constants {
    /**
     * The authentication service a security domain gets when its configuration names none.
     */
    public static final String DEFAULT_AUTHENTICATION_SERVICE_CLASSNAME = "jeus.security.impl.DefaultAuthenticationService";

    /**
     * The authorization service a security domain gets when its configuration names none.
     */
    public static final String DEFAULT_AUTHORIZATION_SERVICE_CLASSNAME = "jeus.security.impl.DefaultAuthorizationService";

    /**
     * The Kerberos realm of the platform's Kerberos settings (java.security.krb5.realm).
     */
    public static final String KERBEROS_REALM_NAME = System.getProperty("java.security.krb5.realm");

    /**
     * The virtual listener id of the security service on a server's base port.
     */
    public static final String Security_ID = "SecurityServer";

    private Constants() {
    }
}
