package jeus.security.base;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import jeus.xml.binding.jeusDD.SecurityDomainType;

/**
 * The settings security is installed with: the domains, where their files are, whether
 * security is on, and the host and port of the security server.
 */
public class Environment implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The domain used when a subject names none.
     */
    public String defaultDomainName = Domain.DEFAULT_APPLICATION_DOMAIN_NAME;

    /**
     * The directory that holds security.key and a folder per domain with accounts.xml and
     * policies.xml: config/security of the domain given by jeus.home and jeus.domain.name.
     */
    public String baseSecurityConfigurationDirectory = System.getProperty("jeus.home") + File.separator + "domains"
            + File.separator + System.getProperty("jeus.domain.name") + File.separator + "config"
            + File.separator + "security";

    /**
     * The security domains to install, in the order of the configuration.
     */
    public String[] domains;

    public String[] hostNames;

    public int[] remoteBaseSecurityPorts;

    /**
     * false turns authentication and authorization off.
     */
    public boolean securitySwitch = true;

    private int retries = 1;

    private transient Map<String, SecurityDomainType> domainsInfoMap = new HashMap<String, SecurityDomainType>();

    /**
     * The configuration of a process that holds the security data itself.
     */
    public static Environment getMasterConfiguration() {
        return new Environment();
    }

    public int getRetries() {
        return retries;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    /**
     * The configuration of each security domain, by name.
     */
    public Map<String, SecurityDomainType> getDomainsInfoMap() {
        return domainsInfoMap;
    }
}
