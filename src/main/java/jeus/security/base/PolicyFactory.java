package jeus.security.base;

/**
 * Makes the policies of security domains.
 */
public final class PolicyFactory {
    private PolicyFactory() {
    }

    /**
     * A new empty policy of the named domain.
     */
    public static Policy getPolicyImplInDomain(String domainName) {
        return new Policy(domainName);
    }
}
