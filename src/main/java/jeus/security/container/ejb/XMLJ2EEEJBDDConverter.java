/*
 * Converts a parsed standard EJB deployment descriptor into a PermissionMap of JACC permissions.
 * fromXMLTree builds two maps and merges them. The first holds method permissions from the
 * assembly descriptor, with unchecked and excluded entries. The second holds role-reference
 * permissions from session and entity beans. Each method element becomes an EJBMethodPermission
 * through getEJBMethodPermission, whose method spec comes from makeEJBMethodSpecString. toXMLTree
 * builds nothing and returns null.
 */
package jeus.security.container.ejb;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.security.jacc.EJBMethodPermission;
import javax.security.jacc.EJBRoleRefPermission;

import jeus.security.base.PermissionMap;
import jeus.security.resource.RoleImpl;
import jeus.security.util.JACCUtil;
import jeus.security.util.XMLConverter;
import jeus.util.ErrorMsgManager;
import jeus.util.JeusRuntimeException;
import jeus.util.message.JeusMessage_Security_Exception;
import jeus.xml.binding.j2ee.AssemblyDescriptorType;
import jeus.xml.binding.j2ee.EjbJarType;
import jeus.xml.binding.j2ee.EjbNameType;
import jeus.xml.binding.j2ee.EmptyType;
import jeus.xml.binding.j2ee.EntityBeanType;
import jeus.xml.binding.j2ee.JavaTypeType;
import jeus.xml.binding.j2ee.MethodIntfType;
import jeus.xml.binding.j2ee.MethodNameType;
import jeus.xml.binding.j2ee.MethodParamsType;
import jeus.xml.binding.j2ee.MethodPermissionType;
import jeus.xml.binding.j2ee.MethodType;
import jeus.xml.binding.j2ee.RoleNameType;
import jeus.xml.binding.j2ee.SecurityRoleRefType;
import jeus.xml.binding.j2ee.SessionBeanType;

/**
 * This class converts the EJB deployment descriptor in XML to the permission
 * set represented by the policy configuration implementation.
 */
public class XMLJ2EEEJBDDConverter extends XMLConverter {

  /**
   * Creates a new converter.
   *
   * @throws Exception
   *             if failed to initiate
   */
  public XMLJ2EEEJBDDConverter() throws Exception {
    super("jeus.xml.binding.j2ee");
  }

  /*
   * (non-Javadoc)
   * 
   * @see jeus.security.util.XMLConverter#fromXMLTree(java.lang.Object)
   */
  protected Object fromXMLTree(Object contentTree) throws Exception {
    // The tree must be an EjbJarType or the cast throws; a null tree falls through to an empty
    // map.
    EjbJarType dd = (EjbJarType) contentTree;

    if (dd != null) {
      AssemblyDescriptorType modInfo = dd.getAssemblyDescriptor();
      PermissionMap pc = getMethodPermissionsPC(modInfo);
      PermissionMap pc2 = getRoleRefPermissionsPC(dd);

      // Role-reference permissions are merged into the method-permission map, and the value that
      // add returns is the converter's result.
      return pc.add(pc2);
    }
    return new PermissionMap();
  }

  /**
   * Returns the method permissions in the XML deployment descriptor.
   *
   * @param modInfo
   *            a <code>AssemblyDescriptorType</code>
   * @return a <code>PermissionMap</code> that reflects the method
   *         permissions and exclude list in the input XML
   * @throws Exception
   *             if an exception occurs
   */
  private PermissionMap getMethodPermissionsPC(AssemblyDescriptorType modInfo)
      throws Exception {

    PermissionMap pc = new PermissionMap();

    // A missing assembly descriptor yields an empty map rather than null, so the merge in
    // fromXMLTree still has a map to work on.
    if (modInfo == null)
      return pc;

    Iterator methodPerms = modInfo.getMethodPermission().iterator();
    while (methodPerms.hasNext()) {
      MethodPermissionType mp = (MethodPermissionType) methodPerms.next();

      List roles = mp.getRoleName();
      EmptyType unchecked = mp.getUnchecked();
      Iterator methods = mp.getMethod().iterator();

      while (methods.hasNext()) {
        MethodType m = (MethodType) methods.next();

        EJBMethodPermission perm = getEJBMethodPermission(m);

        Iterator rs = roles.iterator();

        // Every method in one method-permission element gets the same role list and the same
        // unchecked flag. When the element carries an unchecked marker, its roles are still passed
        // along with unchk set to true.
        Object[] rolesArray = new Object[roles.size()];
        boolean unchk = false;
        int i = 0;

        while (rs.hasNext()) {
          RoleNameType rnt = (RoleNameType) rs.next();
          rolesArray[i++] = new RoleImpl(rnt.getValue());
        }

        if (unchecked != null)
          unchk = true;

        pc.addPermission(perm, rolesArray, false, unchk);
      }
    }

    if (modInfo.getExcludeList() != null) {
      Iterator excludList = modInfo.getExcludeList().getMethod().iterator();
      while (excludList.hasNext()) {

        MethodType m = (MethodType) excludList.next();
        EJBMethodPermission perm = getEJBMethodPermission(m);
        // Excluded methods are added with no roles and the excluded flag set, the reverse of the
        // flags used for method-permission entries.
        pc.addPermission(perm, null, true, false);
      }
    }
    return pc;
  }

  /**
   * Returns the new <code>PermissionMap</code> from the input XML DD.
   * 
   * @param jar
   *            a <code>EjbJarType</code> represents the DD
   * @return new <code>PermissionMap</code> for the roleref permissions
   */
  private PermissionMap getRoleRefPermissionsPC(EjbJarType jar) {
    PermissionMap pc = new PermissionMap();

    if (jar == null)
      return pc;

    // Without an enterprise-beans section there are no role refs to convert, so the empty map is
    // returned.
    if (jar.getEnterpriseBeans() == null)
      return pc;

    Iterator beans = jar.getEnterpriseBeans().getSessionOrEntityOrMessageDriven().iterator();
    while (beans.hasNext()) {

      Iterator securityRoleRefs = null;
      String ejbName = null;

      Object o = beans.next();

      // Only session and entity beans contribute role refs; message-driven beans and any other
      // element types are skipped.
      if (o instanceof SessionBeanType) {
        SessionBeanType sbt = (SessionBeanType) o;
        securityRoleRefs = sbt.getSecurityRoleRef().iterator();
        ejbName = sbt.getEjbName().getValue();
      } else if (o instanceof EntityBeanType) {
        EntityBeanType ebt = (EntityBeanType) o;
        securityRoleRefs = ebt.getSecurityRoleRef().iterator();
        ejbName = ebt.getEjbName().getValue();
      } else
        continue; // don't support MessageDriven

      while (securityRoleRefs.hasNext()) {

        SecurityRoleRefType srrt = (SecurityRoleRefType) securityRoleRefs
            .next();
        String roleName = srrt.getRoleName().getValue();
        RoleNameType roleLink = srrt.getRoleLink();
        // A role ref without a role-link stops the whole conversion with a runtime exception
        // naming the role, instead of being skipped.
        if (roleLink == null) {
          throw new JeusRuntimeException(
              ErrorMsgManager.getErrorStringMessage(
                  JeusMessage_Security_Exception._18, roleName));
        }
        EJBRoleRefPermission perm = new EJBRoleRefPermission(ejbName, roleName);
        // The reference is mapped to the linked role. For example, ref "mgr" linked to "manager"
        // on bean Foo gives EJBRoleRefPermission("Foo", "mgr") owned by role "manager".
        pc.updateCheckedPermission(perm, new RoleImpl(roleLink.getValue()));
      }
    }

    return pc;
  }

  private EJBMethodPermission getEJBMethodPermission(MethodType m) {

    EjbNameType ejbN = m.getEjbName();
    MethodIntfType methodI = m.getMethodIntf();
    MethodNameType methodN = m.getMethodName();
    MethodParamsType methodP = m.getMethodParams();

    // The ejb-name element is dereferenced without a null check. The interface, name and params
    // elements may each be absent and then stay null.
    String ejbName = ejbN.getValue();
    String methodIntf = null;
    if (methodI != null)
      methodIntf = methodI.getValue();
    String methodName = null;
    if (methodN != null)
      methodName = methodN.getValue();
    String[] methodParams = null;
    // An empty method-params element yields a zero-length array, which differs from null: it tells
    // the spec builder that the method takes no arguments.
    if (methodP != null) {
      Iterator iter = methodP.getMethodParam().iterator();
      Vector v = new Vector();
      while (iter.hasNext()) {
        JavaTypeType jtt = (JavaTypeType) iter.next();
        String mt = jtt.getValue();
        v.add(mt);
      }
      methodParams = (String[]) v.toArray(new String[0]);
    }
    return new EJBMethodPermission(ejbName, makeEJBMethodSpecString(methodName,
        methodIntf, methodParams));
  }

  /**
   * Builds the JACC method spec "name,interface,params". ("find", "Home", {"java.lang.String"})
   * gives "find,Home,java.lang.String". ("*", null, null) with the CTS check false reduces to ""
   * and so returns null.
   */
  public static String makeEJBMethodSpecString(String methodName,
      String methodIntf, String[] methodParams) {
    StringBuffer strBuf = new StringBuffer("");
    if (methodName != null) {
      if (methodName.equals("*"))
        methodName = "";
      strBuf.append(methodName);
    }
    if (methodIntf != null) {
      strBuf.append(",");
      strBuf.append(methodIntf);
    } else {
      // When no interface is given and the CTS check is true, "Remote" is filled in. This also
      // makes methodIntf non-null for the parameter branch below.
      if (JACCUtil.isRunningJACCCTS()) {
        methodIntf = "Remote";
        strBuf.append(",");
        strBuf.append(methodIntf);// just add Remote string if JACC CTS return
      }
    }
    if (methodParams != null) {
      // With no interface, an empty interface slot is written first so the params stay third. For
      // example, ("m", null, {"int"}) gives "m,,int".
      if (methodIntf == null)
        strBuf.append(",");
      // A zero-argument method ends with a trailing comma. For example, ("m", "Local", {}) gives
      // "m,Local," and ("m", null, {}) gives "m,,".
      if (methodParams.length == 0) // method takes no arguments
        strBuf.append(",");
      else {
        for (int i = 0; i < methodParams.length; i++) {
          String p = methodParams[i];
          strBuf.append(",");
          strBuf.append(p);
        }
      }
    }
    String result = strBuf.toString();
    // An empty spec is returned as null, which the EJBMethodPermission constructor accepts as
    // matching every method of the bean.
    return result.equals("") ? null : result;
  }

  /*
   * (non-Javadoc)
   * 
   * @see jeus.security.util.XMLConverter#toXMLTree(java.lang.Object, java.lang.Object)
   */
  protected Object toXMLTree(Object object, Object tree) {

    return null;
  }
}
