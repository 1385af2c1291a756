package jeus.security.container.ejb;

import java.util.List;

import jeus.security.base.PermissionMap;
import jeus.security.resource.PrincipalImpl;
import jeus.security.resource.RoleImpl;
import jeus.security.util.XMLConverter;
import jeus.xml.binding.jeusDD.JeusEjbDdType;
import jeus.xml.binding.jeusDD.PolicyRolePermissionType;

/**
 * Converts the role mapping of a runtime descriptor (its role-permission elements: the
 * principals that own a role) to the role permissions of a policy.
 */
public class XMLJEUSEJBDDConverter extends XMLConverter {

  public XMLJEUSEJBDDConverter() throws Exception {
    super("jeus.xml.binding.jeusDD");
  }

  protected Object fromXMLTree(Object contentTree) {
    return contentTree == null ? new PermissionMap() : toRolePermissions(((JeusEjbDdType) contentTree).getRolePermission());
  }

  /**
   * Each role as a {@link RoleImpl} owned by its principals.
   */
  public static PermissionMap toRolePermissions(List<PolicyRolePermissionType> roles) {
    PermissionMap pc = new PermissionMap();
    for (PolicyRolePermissionType role : roles) {
      Object[] principals = new Object[role.getPrincipal().size()];
      for (int i = 0; i < principals.length; i++) {
        principals[i] = new PrincipalImpl(role.getPrincipal().get(i));
      }
      pc.addPermission(new RoleImpl(role.getRole()), principals, false, false);
    }
    return pc;
  }

  protected Object toXMLTree(Object object, Object tree) {
    throw new UnsupportedOperationException("The role mapping is not written back to a descriptor.");
  }
}
