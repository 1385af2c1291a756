package jeus.security.base;

/**
 * A security service of one security domain, such as its authentication or authorization.
 * A domain holds one service per type.
 */
public abstract class Service {
    private Domain domain;

    /**
     * Returns the service type under which the domain keeps this service.
     */
    public abstract Class getType();

    public Domain getDomain() {
        return domain;
    }

    void setDomain(Domain domain) {
        this.domain = domain;
    }
}
