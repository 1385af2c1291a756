/*
 * installSecurity rebuilds all security state: it first uninstalls, then creates a Domain with its
 * services for every name, loads that domain's accounts and policies, and picks the login service.
 * Only after all of that does it mark security as installed. The volatile flags are what the login
 * and authorization code read through isSecurityInstalled and isSecurityOff. Install and uninstall
 * are synchronized, so they never interleave.
 */
package jeus.security.spi;

import java.util.LinkedHashSet;
import java.util.Set;

import jeus.security.base.Domain;
import jeus.security.base.Environment;
import jeus.security.base.Service;
import jeus.security.base.ServiceException;
import jeus.security.impl.login.CommonLoginService;
import jeus.security.util.Constants;
import jeus.server.admin.config.JEUSSecurityConfigurationUtil;
import jeus.xml.binding.jeusDD.SecurityDomainType;
import jeus.xml.binding.jeusDD.SecurityServiceType;

/**
 * Installs security in a process: one {@link Domain} per configured security domain (and
 * SYSTEM_DOMAIN), each with the authentication and authorization services its configuration
 * names, its users from accounts.xml and its policies from policies.xml.
 */
public final class SecurityInstaller {
    private static volatile Environment environment = Environment.getMasterConfiguration();
    private static volatile boolean installed;
    private static volatile boolean securityOff;

    private SecurityInstaller() {
    }

    public static synchronized void installSecurity(Environment env) throws ServiceException {
        // Uninstalling first clears an earlier install, and installed stays false until the end,
        // so a failure part way through leaves security reported as not installed.
        uninstallSecurity();
        environment = env;
        // When securitySwitch is false, security is installed but off: logins are pushed without
        // authentication and authorization checks pass.
        securityOff = !env.securitySwitch;
        // The LinkedHashSet drops duplicates while keeping order, for example domains {"A",
        // "SYSTEM_DOMAIN"} with default "A" yields A and then SYSTEM_DOMAIN, one Domain each.
        Set<String> names = new LinkedHashSet<String>();
        if (env.domains != null) {
            for (String name : env.domains) {
                names.add(name);
            }
        }
        names.add("SYSTEM_DOMAIN");
        names.add(env.defaultDomainName);
        for (String name : names) {
            // A domain that has no configuration entry, or no custom service, gets the default
            // class names from Constants.
            SecurityDomainType info = env.getDomainsInfoMap().get(name);
            SecurityServiceType authentication = info == null || info.getAuthentication() == null ? null
                    : info.getAuthentication().getCustomAuthenticationService();
            SecurityServiceType authorization = info == null || info.getAuthorization() == null ? null
                    : info.getAuthorization().getCustomAuthorizationService();
            Domain domain = new Domain(name, "security domain " + name);
            domain.addService(newService(authentication, Constants.DEFAULT_AUTHENTICATION_SERVICE_CLASSNAME));
            domain.addService(newService(authorization, Constants.DEFAULT_AUTHORIZATION_SERVICE_CLASSNAME));
            // Each domain gets its own repository, from which DefaultAuthorizationService reads
            // the policies.
            domain.addService(new AuthorizationRepositoryService());
            Domain.addDomain(domain);
            JEUSSecurityConfigurationUtil.setAccountsType(name, JEUSSecurityConfigurationUtil.getXmlAccountsType(name));
            JEUSSecurityConfigurationUtil.setPoliciesType(name, JEUSSecurityConfigurationUtil.getXmlPoliciesType(name));
        }
        LoginService.setLoginService(serverLoginService());
        installed = true;
    }

    /**
     * Removes every domain; logins are no longer authenticated.
     */
    public static synchronized void uninstallSecurity() {
        // The flag is cleared before the domains are removed, so callers stop treating security as
        // installed first.
        installed = false;
        Domain.removeAllDomains();
        JEUSSecurityConfigurationUtil.clear();
        LoginService.setLoginService(new CommonLoginService());
    }

    private static Service newService(SecurityServiceType configured, String defaultClassName) throws ServiceException {
        // A configured entry without a class name also falls back to the default.
        String className = configured == null || configured.getClassname() == null ? defaultClassName : configured.getClassname();
        try {
            // The class needs a public no-argument constructor; any failure to load, create or
            // cast it becomes a ServiceException that names the class.
            return (Service) Class.forName(className).newInstance();
        } catch (Exception e) {
            throw new ServiceException("The security service " + className + " cannot be created.", e);
        }
    }

    /**
     * The server's login service, which jeus.security.impl.login.ServerLoginService gives in a
     * server process (it is looked up by name as it builds with the server core), or the
     * common one.
     */
    private static LoginService serverLoginService() {
        try {
            Object service = Class.forName("jeus.security.impl.login.ServerLoginService")
                    .getMethod("getServerLoginService").invoke(null);
            // A null from the factory method also falls back to the common service.
            if (service != null) {
                return (LoginService) service;
            }
        } catch (ClassNotFoundException e) {
            // not a server build: the common login service authenticates
        } catch (Exception e) {
            // Any failure other than a missing class, such as a missing method or a factory that
            // throws, stops the install with an unchecked exception.
            throw new IllegalStateException("The server login service cannot be created.", e);
        }
        return new CommonLoginService();
    }

    public static Environment getEnvironment() {
        return environment;
    }

    public static String getDefaultDomainName() {
        return environment.defaultDomainName;
    }

    public static boolean isSecurityInstalled() {
        return installed;
    }

    public static boolean isSecurityOff() {
        return securityOff;
    }
}
