package jeus.security.base;

import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import jeus.security.spi.SecurityInstaller;

/**
 * A security domain: a named set of users and policies with the services that use them.
 * The installed domains are kept by name.
 */
public class Domain {
    /**
     * The domain of applications that name none: the jeus.security.default.domainName
     * property, which the server sets from the configuration, or SYSTEM_DOMAIN.
     */
    public static final String DEFAULT_APPLICATION_DOMAIN_NAME =
            System.getProperty("jeus.security.default.domainName", "SYSTEM_DOMAIN");

    private static final Map<String, Domain> domains = new ConcurrentHashMap<String, Domain>();

    private final String name;
    private final String description;
    private final Map<Class, Service> services = new ConcurrentHashMap<Class, Service>();

    public Domain(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public static Domain getDomain(String name) throws ServiceException {
        Domain domain = name == null ? null : domains.get(name);
        if (domain == null) {
            throw new ServiceException("The security domain " + name + " does not exist.");
        }
        return domain;
    }

    /**
     * The domain of the subject on this thread or, without one, the default domain.
     */
    public static Domain getCurrentDomain() throws ServiceException {
        Subject subject = SecurityCommonService.getCurrentSubject();
        if (subject != null && subject.getDomainName() != null) {
            return getDomain(subject.getDomainName());
        }
        return getDomain(SecurityInstaller.getDefaultDomainName());
    }

    public static void addDomain(Domain domain) throws ServiceException {
        if (domains.containsKey(domain.getName())) {
            throw new ServiceException("The security domain " + domain.getName() + " already exists.");
        }
        domains.put(domain.getName(), domain);
    }

    public static String[] getDomainNames() {
        return new TreeSet<String>(domains.keySet()).toArray(new String[0]);
    }

    public static void removeAllDomains() {
        domains.clear();
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void addService(Service service) {
        service.setDomain(this);
        services.put(service.getType(), service);
    }

    public Service getOneService(Class type) throws ServiceException {
        Service service = services.get(type);
        if (service == null) {
            throw new ServiceException("The security domain " + name + " has no " + type.getName() + ".");
        }
        return service;
    }

    public String toString() {
        return name;
    }
}
