package jeus.security.util;

import jeus.security.resource.ResourcePermission;

/**
 * Makes the permissions that server resources are checked with.
 */
public final class PermissionMaker {
    private PermissionMaker() {
    }

    public static ResourcePermission makeResourcePermission(String resourceName, String actions) {
        return new ResourcePermission(resourceName, actions);
    }
}
