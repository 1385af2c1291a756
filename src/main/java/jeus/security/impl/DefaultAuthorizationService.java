package jeus.security.impl;

import java.security.Permission;
import java.security.Principal;

import jeus.security.base.Policy;
import jeus.security.base.ServiceException;
import jeus.security.base.Subject;
import jeus.security.spi.AuthorizationRepositoryService;
import jeus.security.spi.AuthorizationService;
import jeus.security.spi.PolicyNotExistsException;
import jeus.security.util.PolicyContainer;

/**
 * Authorizes against the policies the domain's repository holds for the context id (from
 * policies.xml and the deployed applications): the subject's principals and the roles they
 * own must be given the permission.
 */
public class DefaultAuthorizationService extends AuthorizationService {

    protected boolean doAuthorize(String contextId, Permission permission, Subject subject) throws ServiceException {
        Policy policy;
        try {
            policy = AuthorizationRepositoryService.getPolicy(getDomain(), contextId);
        } catch (PolicyNotExistsException e) {
            return false;
        }
        return PolicyContainer.authorize(contextId, policy, permission, subject == null ? null
                : subject.getPrincipals().toArray(new Principal[0]));
    }
}
