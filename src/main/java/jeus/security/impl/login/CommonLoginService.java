package jeus.security.impl.login;

import java.security.Permission;

import jeus.security.base.SecurityCommonService;
import jeus.security.base.ServiceException;
import jeus.security.base.Subject;
import jeus.security.spi.AuthenticationService;
import jeus.security.spi.AuthorizationService;
import jeus.security.spi.LoginService;
import jeus.security.spi.SecurityInstaller;

/**
 * The login service of a process: a subject is authenticated in its domain while security is
 * installed and on, and is pushed as given otherwise (a client, whose subject the server
 * authenticates when it receives it).
 */
public class CommonLoginService extends LoginService {
    public void doLogin(Subject subject, boolean trusted) throws ServiceException, jeus.security.base.SecurityException {
        if (SecurityInstaller.isSecurityInstalled() && !SecurityInstaller.isSecurityOff()) {
            pushSubject(AuthenticationService.authenticate(subject, trusted));
        } else {
            pushSubject(subject);
        }
    }

    public void doCheckPermission(String contextId, Permission permission) throws ServiceException,
            jeus.security.base.SecurityException {
        AuthorizationService.authorize(contextId, permission, SecurityCommonService.getCurrentSubject());
    }
}
