package jeus.security.resource;

import java.security.Permission;

import jeus.security.base.SecurityCommonService;

/**
 * The server's security manager. A {@link ResourcePermission} is checked against the subject
 * logged in on the thread; every other permission goes to the security manager that was
 * installed before, or to the platform's checks.
 */
public class JeusSecurityManager extends SecurityManager {
    private final SecurityManager previous;

    public JeusSecurityManager(SecurityManager previous) {
        this.previous = previous;
    }

    public void checkPermission(Permission permission) {
        if (permission instanceof ResourcePermission) {
            SecurityCommonService.checkPermissionWithRuntimeException(permission);
        } else if (previous != null) {
            previous.checkPermission(permission);
        } else {
            super.checkPermission(permission);
        }
    }

    public void checkPermission(Permission permission, Object context) {
        if (permission instanceof ResourcePermission) {
            SecurityCommonService.checkPermissionWithRuntimeException(permission);
        } else if (previous != null) {
            previous.checkPermission(permission, context);
        } else {
            super.checkPermission(permission, context);
        }
    }
}
