package jeus.security.spi;

import java.security.Permission;

import jeus.security.base.Domain;
import jeus.security.base.SecurityCommonService;
import jeus.security.base.Service;
import jeus.security.base.ServiceException;
import jeus.security.base.Subject;

/**
 * Decides whether a subject holds a permission, through the authorization service of the
 * subject's domain. Nothing is checked while security is not installed or is off, and the
 * code subject holds every permission.
 */
public abstract class AuthorizationService extends Service {

    public static void authorize(String contextId, Permission permission, Subject subject) throws ServiceException,
            jeus.security.base.SecurityException {
        if (!SecurityInstaller.isSecurityInstalled() || SecurityInstaller.isSecurityOff()
                || SecurityCommonService.isCodeSubject(subject)) {
            return;
        }
        Domain domain = subject != null && subject.getDomainName() != null ? Domain.getDomain(subject.getDomainName())
                : Domain.getCurrentDomain();
        AuthorizationService service = (AuthorizationService) domain.getOneService(AuthorizationService.class);
        if (!service.doAuthorize(contextId, permission, subject)) {
            throw new jeus.security.base.SecurityException(subject + " does not hold " + permission + " in the context "
                    + contextId + " of the domain " + domain.getName() + ".");
        }
    }

    /**
     * Whether the subject holds the permission in the context; a null subject, a caller that has
     * not logged in, holds only unchecked permissions.
     */
    protected abstract boolean doAuthorize(String contextId, Permission permission, Subject subject) throws ServiceException;

    public final Class getType() {
        return AuthorizationService.class;
    }
}
