package jeus.security.spi;

import jeus.security.base.Domain;
import jeus.security.base.Policy;
import jeus.security.base.SecurityCommonService;
import jeus.security.base.Service;
import jeus.security.base.ServiceException;
import jeus.security.util.PolicyContainer;

/**
 * Holds the policies of one security domain by context id: the policies file's and those
 * the applications add at deployment.
 */
public class AuthorizationRepositoryService extends Service {
    private final PolicyContainer policyContainer = new PolicyContainer();

    public PolicyContainer getPolicyContainer() {
        return policyContainer;
    }

    /**
     * Adds the policy to its domain or, if it names none, to the current domain. Without installed
     * security (an embeddable container) there is no domain and nothing is checked: it is dropped.
     *
     * @param codeSubjectOnly refuse the call unless the code subject is logged in
     */
    public static void addPolicy(Policy policy, boolean codeSubjectOnly) throws ServiceException,
            jeus.security.base.SecurityException {
        checkCaller(codeSubjectOnly);
        if (!SecurityInstaller.isSecurityInstalled())
            return;
        Domain domain = policy != null && policy.getDomainName() != null ? Domain.getDomain(policy.getDomainName())
                : Domain.getCurrentDomain();
        of(domain).policyContainer.addPolicy(policy);
    }

    /**
     * Removes the policy of the context id from the current domain.
     */
    public static void removePolicy(String contextId, boolean codeSubjectOnly) throws ServiceException,
            jeus.security.base.SecurityException {
        checkCaller(codeSubjectOnly);
        if (SecurityInstaller.isSecurityInstalled())
            of(Domain.getCurrentDomain()).policyContainer.removePolicy(contextId);
    }

    /**
     * The policy of the context id in the domain, or in the current domain if null.
     */
    public static Policy getPolicy(Domain domain, String contextId) throws ServiceException {
        return of(domain == null ? Domain.getCurrentDomain() : domain).policyContainer.getPolicy(contextId);
    }

    public static AuthorizationRepositoryService of(Domain domain) throws ServiceException {
        return (AuthorizationRepositoryService) domain.getOneService(AuthorizationRepositoryService.class);
    }

    private static void checkCaller(boolean codeSubjectOnly) throws jeus.security.base.SecurityException {
        if (codeSubjectOnly && SecurityInstaller.isSecurityInstalled()
                && !SecurityCommonService.isCodeSubject(SecurityCommonService.getCurrentSubject())) {
            throw new jeus.security.base.SecurityException("Only the server code may change policies.");
        }
    }

    public final Class getType() {
        return AuthorizationRepositoryService.class;
    }
}
