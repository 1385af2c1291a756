/*
 * Performs server-side login and permission checks through the security SPI services. A single
 * shared instance is built when the class loads, unless JeusEnvironment.isRunningInOthers()
 * reports true, in which case the getter returns null. doLogin either pushes a subject that
 * carries the system password directly, or authenticates and validates it first. doCheckPermission
 * authorizes against the subject SecurityCommonService reports as current, not against a subject
 * passed in.
 */
package jeus.security.impl.login;

import java.security.Permission;

import jeus.security.base.SecurityCommonService;
import jeus.security.base.ServiceException;
import jeus.security.base.Subject;
import jeus.security.resource.SystemPassword;
import jeus.security.spi.AuthenticationService;
import jeus.security.spi.AuthorizationService;
import jeus.security.spi.SubjectValidationService;
import jeus.server.JeusEnvironment;

public class ServerLoginService extends CommonLoginService {
    /**
     * Stays null when the static block skips creation, so callers of getServerLoginService must
     * tolerate null.
     */
    private static ServerLoginService singletone = null;

    static {
        if (!JeusEnvironment.isRunningInOthers()) {
            singletone = new ServerLoginService();
        }
    }

    public static ServerLoginService getServerLoginService() {
        return singletone;
    }

    @Override
    public void doLogin(Subject subject, boolean trusted) throws ServiceException, jeus.security.base.SecurityException {
        // A subject that passes the system password check is pushed as given, bypassing both
        // authentication and the validity check.
        if (SystemPassword.checkSystemPassword(subject)) {
            SystemPassword.setSystemPassword(subject);
            pushSubject(subject);
        } else {
            // The trusted flag goes straight to authenticate; the subject it returns, not the
            // caller's, is validated and pushed.
            Subject sub = AuthenticationService.authenticate(subject, trusted);
            SubjectValidationService.checkValidity(sub);
            SystemPassword.setSystemPassword(sub);
            pushSubject(sub);
        }
    }

    @Override
    public void doCheckPermission(String contextId, Permission permission) throws ServiceException, jeus.security.base.SecurityException {
        AuthorizationService.authorize(contextId, permission, SecurityCommonService.getCurrentSubject());
    }
}
