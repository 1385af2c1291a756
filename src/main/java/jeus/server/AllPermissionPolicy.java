package jeus.server;

import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.security.ProtectionDomain;

/**
 * The policy put in place before the server's own security manager: every code source has every
 * permission, so that only the checks of that manager limit what code may do.
 */
public class AllPermissionPolicy extends Policy {
	@Override
	public PermissionCollection getPermissions(CodeSource codesource) {
		Permissions permissions = new Permissions();
		permissions.add(new AllPermission());
		return permissions;
	}

	@Override
	public boolean implies(ProtectionDomain domain, java.security.Permission permission) {
		return true;
	}
}
