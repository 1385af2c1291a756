package jeus.security.container.shared;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Principal;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.security.jacc.EJBMethodPermission;
import javax.security.jacc.EJBRoleRefPermission;
import javax.security.jacc.PolicyContext;

import jeus.container.security.EjbSecurityAnnotationInfo;
import jeus.container.security.MethodSecurityInfo;
import jeus.ejb.metadata.BeanInfo;
import jeus.ejb.metadata.ModuleInfo;
import jeus.security.base.Domain;
import jeus.security.base.PermissionMap;
import jeus.security.base.Policy;
import jeus.security.base.PolicyFactory;
import jeus.security.base.SecurityCommonService;
import jeus.security.base.ServiceException;
import jeus.security.base.Subject;
import jeus.security.container.ejb.XMLJ2EEEJBDDConverter;
import jeus.security.container.ejb.XMLJEUSEJBDDConverter;
import jeus.security.resource.RoleImpl;
import jeus.security.spi.AuthorizationRepositoryService;
import jeus.security.spi.SecurityInstaller;
import jeus.security.util.JACCUtil;
import jeus.security.util.XMLConverter;
import jeus.util.ArrayListStack;
import jeus.util.ErrorMsgManager;
import jeus.util.ExecutionContext;
import jeus.util.JeusRuntimeException;
import jeus.util.message.JeusMessage_Security_Exception;
import jeus.xml.binding.j2ee.EjbJarType;
import jeus.xml.binding.jeusDD.JeusEjbDdType;

/**
 * This class provides static methods to enable security for the container
 * components.
 *
 * @see ExecutionContext
 */
public final class J2EESecurityUtil {

  /**
   * The privileged action takes no arguments. runCode therefore hands the target, method and
   * arguments to the shared runner through these per-thread slots.
   */
  private static InheritableThreadLocal inst = new InheritableThreadLocal();
  private static InheritableThreadLocal met = new InheritableThreadLocal();
  private static InheritableThreadLocal arg = new InheritableThreadLocal();
  private static PrivilegedExceptionAction<Object> runner = new PrivilegedExceptionAction<Object>() {
    public Object run() throws Exception {
      Object instance = inst.get();
      Object method = met.get();
      Object arguments = arg.get();

      if (instance == null || method == null)
        throw new Exception(
            ErrorMsgManager
                .getErrorStringMessage(JeusMessage_Security_Exception._19));

      Method m = (Method) method;

      // A null argument array is invoked as a call with no arguments.
      Object[] args = new Object[0];
      if (arguments != null) {
        args = (Object[]) arguments;
      }

      return m.invoke(instance, args);
    }
  };

  /**
   * Holds the stack of nested security contexts for this thread. currentSecurityContext mirrors
   * its top, or is null when the stack is empty.
   */
  private static ThreadLocal contextStack = new ThreadLocal() {
    protected synchronized Object initialValue() {
      return new ArrayListStack();
    }
  };

  private static ThreadLocal currentSecurityContext = new ThreadLocal();

  public static boolean isJaspicTest = false;

  public static void pushSecurityContext(SecurityContext sc) {
    ((ArrayListStack) contextStack.get()).push(sc);

    // With JACC on, the context is also set as this thread's handler data so policy context
    // handlers can read it.
    if(JACCUtil.isJACCUsed())
      PolicyContext.setHandlerData(sc);

    currentSecurityContext.set(sc);
  }

  public static SecurityContext peekSecurityContext() {
    return (SecurityContext) currentSecurityContext.get();
  }

  public static SecurityContext peekRunasSecurityContext() {
    ArrayListStack ctx = (ArrayListStack) contextStack.get();
    if (ctx.isEmpty())
      return null;

    // The run-as context is the one below the top. With [A, B] and B on top, A is returned; with
    // only A, A itself is returned.
    if (ctx.size() >= 2)
      return (SecurityContext) ctx.get(ctx.size() - 2);

    return (SecurityContext) currentSecurityContext.get();
  }

  public static SecurityContext popSecurityContext() {
    ArrayListStack ctx = (ArrayListStack) contextStack.get();
    // Popping an empty stack is allowed: it clears the current context and the handler data and
    // returns null.
    if (ctx.isEmpty()) {
      if (JACCUtil.isJACCUsed())
        PolicyContext.setHandlerData(null);

      currentSecurityContext.set(null);
      return null;
    }

    SecurityContext sc = (SecurityContext) ctx.pop();

    if (JACCUtil.isJACCUsed()) {
      SecurityContext sc2 = ctx.isEmpty() ? null : (SecurityContext) ctx.peek();
      PolicyContext.setHandlerData(sc2);
    }

    // After the pop, the current context becomes the new top, or null once the stack is empty.
    if (ctx.isEmpty()) {
      if (JACCUtil.isJACCUsed())
        PolicyContext.setHandlerData(null);

      currentSecurityContext.set(null);

    } else {
      currentSecurityContext.set(ctx.peek());
    }

    return sc;
  }

  /**
   * Executes the input method reflectively and return the result. If JACC is
   * turned on, the invocation is wrapped inside a doAs block for the current
   * subject that takes a special action that, when run, invoke the method with
   * the input arguments.
   * 
   * @param instance
   *            a <code>Object</code> that is the instance of object
   * @param m
   *            a <code>Method</code> that is the target of reflection
   * @param args
   *            a <code>Object[]</code> that is the array of arguments for the
   *            method to be called
   * @return a <code>Object</code> that is the return value of this method
   * @throws Throwable
   *             if an exception occurs
   *
   */
  public static Object runCode(Object instance, Method m, Object[] args)
      throws Throwable {
    // Without JACC the method is invoked directly, and an exception from the target arrives
    // wrapped in InvocationTargetException.
    if (!JACCUtil.isJACCUsed())
      return m.invoke(instance, args);

    try {

      inst.set(instance);
      met.set(m);
      arg.set(args);

      Subject s = SecurityCommonService.getCurrentSubject();

      // Runs the method as the current subject so that JACC permission checks see its principals.
      // With no current subject, doAs runs with a null subject.
      return javax.security.auth.Subject
          .doAs(s == null ? null : s.toJAASSubject(), runner);

    } catch (PrivilegedActionException pae) {
      Exception e = pae.getException();
      // Unwraps the reflective wrapper so callers see the exception the target method threw.
      if (e instanceof InvocationTargetException)
        throw e.getCause();

      throw e;
    }
  }

  /**
   * Create and return a SecurityContext to maintain the J2EE security related
   * state information (such as role map).
   * 
   * @return a <code>SecurityContext</code> for the J2EE component
   */
  public static SecurityContext getSecurityContext() {
    return new SecurityContext();
  }

  /**
   * Returns a new domain-based policy representing a set of
   * permissions as specified in the input JAXB trees, which are generated from
   * one or both of EJB DD and JEUS EJB DD.
   * 
   * @param policyId
   *            a <code>String</code> representing the name of a policy that the
   *            permission set belongs to
   * @param j2eeJaxbTree
   *            a <code>Object</code> which is a JAXB tree from EJB DD
   * @param jeusJaxbTree
   *            a <code>Object</code> which is a JAXB tree from JEUS EJB DD
   * @param j2eeConv
   *            a <code>XMLConverter</code> that converts to PermissionMap
   * @param jeusConv
   *            a <code>XMLConverter</code> that converts to PermissionMap
   * @param domainName
   *            a <code>String</code> representing the domain name
   * @return a <code>Policy</code> that relates to the domain name
   * @throws Exception
   *             if an exception occurs
   */
  public static Policy makePolicy(String policyId, Object j2eeJaxbTree,
                                  Object jeusJaxbTree, XMLConverter j2eeConv,
                                  XMLConverter jeusConv, String domainName)
      throws Exception {

    PermissionMap pc1 = null;
    PermissionMap pc2 = null;

    // A null tree leaves its map null; each converter runs only on a tree that is present.
    if (j2eeJaxbTree != null)
      pc1 = (PermissionMap) j2eeConv.unmarshal(j2eeJaxbTree);

    if (jeusJaxbTree != null)
      pc2 = (PermissionMap) jeusConv.unmarshal(jeusJaxbTree);

    Policy dpc = PolicyFactory.getPolicyImplInDomain(domainName);
    dpc.getResourcePolicy(policyId, true).add(pc1);
    dpc.getRolePolicy().add(pc2);

    return dpc;
  }

  /**
   * Completes the PermissionMap for each method specified by the security
   * annotations of the input BeanInfos.
   *
   * @param beanInfos
   *          a <code>List</code> that contains BeanInfos
   * @return instance of <code>PermissionMap</code>
   */
  private static PermissionMap completePolicyContextForEJBAnnotation(
      List beanInfos) {
    PermissionMap pc = new PermissionMap();
    for (int i = 0; i < beanInfos.size(); i++) {
      BeanInfo beanInfo = (BeanInfo) beanInfos.get(i);
      EjbSecurityAnnotationInfo securityAnnotationInfo = beanInfo
          .getSecurityAnnotationInfo();

      if (securityAnnotationInfo != null) {
        String[] declareRoles = securityAnnotationInfo.getDeclaredRoles();
        List methodList = securityAnnotationInfo.getMethodList();

        // full policy setting with method info
        for (int j = 0; j < methodList.size(); j++) {
          MethodSecurityInfo methodSecurityInfo = (MethodSecurityInfo) methodList
              .get(j);
          // Methods without security annotations are only recorded; no permission is added for
          // them here.
          if (!methodSecurityInfo.isSecuritySpecified()) {
            pc.addUnspecifiedMethodInfo(beanInfo.getBeanName(),
                methodSecurityInfo.getMethod());
            continue;
          }
          boolean excluded = methodSecurityInfo.isDenyAll();
          boolean unchecked = methodSecurityInfo.isPermitAll();
          String[] owner = methodSecurityInfo.getRolesAllowed();
          RoleImpl[] roleImpls = null;
          if (owner != null) {
            roleImpls = new RoleImpl[owner.length];
            for (int k = 0; k < owner.length; k++) {
              roleImpls[k] = new RoleImpl(owner[k]);
            }
          }

          // Each specified method is granted on all five interfaces with the same roles and flags.
          Method method = methodSecurityInfo.getMethod();
          EJBMethodPermission perm = null;
          // Under the JACC CTS a method with no arguments gets the "name,interface" spec. That
          // spec names no parameter list, so it covers every overload of that name.
          if (method.getParameterTypes().length == 0
              && JACCUtil.isRunningJACCCTS()) {
            perm = new EJBMethodPermission(beanInfo.getBeanName(), method
                .getName()
                + "," + "Local");
            pc.addPermission(perm, roleImpls, excluded, unchecked);
            perm = new EJBMethodPermission(beanInfo.getBeanName(), method
                .getName()
                + "," + "LocalHome");
            pc.addPermission(perm, roleImpls, excluded, unchecked);
            perm = new EJBMethodPermission(beanInfo.getBeanName(), method
                .getName()
                + "," + "Remote");
            pc.addPermission(perm, roleImpls, excluded, unchecked);
            perm = new EJBMethodPermission(beanInfo.getBeanName(), method
                .getName()
                + "," + "Home");
            pc.addPermission(perm, roleImpls, excluded, unchecked);
            perm = new EJBMethodPermission(beanInfo.getBeanName(), method
                .getName()
                + "," + "ServiceEndpoint");
            pc.addPermission(perm, roleImpls, excluded, unchecked);

          } else {
            // Otherwise each permission is tied to the exact parameter types of this method.
            perm = new EJBMethodPermission(beanInfo.getBeanName(), "Local",
                method);
            pc.addPermission(perm, roleImpls, excluded, unchecked);
            perm = new EJBMethodPermission(beanInfo.getBeanName(), "LocalHome",
                method);
            pc.addPermission(perm, roleImpls, excluded, unchecked);
            perm = new EJBMethodPermission(beanInfo.getBeanName(), "Remote",
                method);
            pc.addPermission(perm, roleImpls, excluded, unchecked);
            perm = new EJBMethodPermission(beanInfo.getBeanName(), "Home",
                method);
            pc.addPermission(perm, roleImpls, excluded, unchecked);
            perm = new EJBMethodPermission(beanInfo.getBeanName(),
                "ServiceEndpoint", method);
            pc.addPermission(perm, roleImpls, excluded, unchecked);
          }
        }
        // role ref setting
        for (String declareRole : declareRoles) {
          // Each declared role maps to a role ref of the same name. For example, DeclareRoles
          // "admin" on bean "Acct" gives EJBRoleRefPermission("Acct","admin") owned by role
          // "admin".
          EJBRoleRefPermission perm = new EJBRoleRefPermission(beanInfo.getBeanName(), declareRole);
          pc.addPermission(perm, new Object[] { new RoleImpl(declareRole) }, false,
              false);
        }
      }
    }
    return pc;
  }

  /**
   * Add the input protection policy to the domain identified by its name.
   * 
   * @param dpc
   *            a <code>Policy</code> that is to be added to a domain
   * @param domainName
   *            a <code>String</code> to identify the domain
   * @param applicationIndex
   *            a <code>String</code> that is the application index
   */
  public static void addPolicy(Policy dpc, String domainName,
      String applicationIndex)
          throws ServiceException, jeus.security.base.SecurityException {

    // Logs in the code subject for the given domain, or for the default domain when none is given.
    // It is logged out in the outer finally, after the index has been popped.
    if (domainName != null)
      SecurityCommonService.loginCodeSubject(domainName);
    else
      SecurityCommonService
          .loginCodeSubject(SecurityInstaller.getEnvironment().defaultDomainName);
    try {
      HashMap executionContextMap = new HashMap();
      // Pushes the application index under the key VersionedPolicyWrapper reads, for the duration
      // of this call only.
      executionContextMap.put("jeus.jndi.app.index", applicationIndex);
      ExecutionContext.push(executionContextMap);
      try {
        AuthorizationRepositoryService.addPolicy(dpc, true);
      } finally {
        ExecutionContext.pop();
      }
    } finally {
      SecurityCommonService.logout();
    }
  }

  /**
   * Remove the protection policy that belongs to the ContextID and the domain
   * specified in the input.
   * 
   * @param contextId
   *            a <code>String</code> that is a context identifier for the
   *            protection policy
   * @param domainName
   *            a <code>String</code> that identifies the Domain
   * @param applicationIndex
   *            a <code>String</code> that is the application index
   */
  public static void removePolicy(String contextId, String domainName, String applicationIndex)
          throws ServiceException, jeus.security.base.SecurityException {

    if (domainName != null)
      SecurityCommonService.loginCodeSubject(domainName);
    else
      SecurityCommonService
          .loginCodeSubject(SecurityInstaller.getEnvironment().defaultDomainName);
    try {
      HashMap executionContextMap = new HashMap();
      // Same key as in addPolicy; the index is pushed for the duration of the removal only.
      executionContextMap.put("jeus.jndi.app.index", applicationIndex);
      ExecutionContext.push(executionContextMap);
      try {
        AuthorizationRepositoryService.removePolicy(contextId, true);
      } finally {
        ExecutionContext.pop();
      }
    } finally {
      SecurityCommonService.logout();
    }
  }

  /**
   * Returns a new domain-based policy representing a set of
   * permissions as specified in the input ModuleInfo, which is generated from
   * deployment descriptors and java annotations.
   * 
   * @param moduleInfo
   *            a <code>ModuleInfo</code> an EJB module information which is
   *            loaded from annotations or DDs
   * @param domainName
   *            a <code>String</code> representing the domain name
   * @return a <code>Policy</code> that relates to the domain name
   * @throws Exception
   *             if an exception occurs
   */
  public static Policy makePolicy(ModuleInfo moduleInfo, String domainName)
      throws Exception {
    PermissionMap pc1 = null;
    Policy dpc = PolicyFactory.getPolicyImplInDomain(domainName);
    // Annotation permissions come first, and the standard DD's permissions are added into the same
    // map. The merged set goes into the resource policy under the application name.
    pc1 = completePolicyContextForEJBAnnotation(moduleInfo.getBeanList());
    EjbJarType j2eeJaxbTree = moduleInfo.getStandardDD();
    if (j2eeJaxbTree != null) {
      XMLJ2EEEJBDDConverter j2eeConv = new XMLJ2EEEJBDDConverter();
      if (pc1 != null) {
        pc1.add((PermissionMap) j2eeConv.unmarshal(j2eeJaxbTree));
      } else {
        pc1 = (PermissionMap) j2eeConv.unmarshal(j2eeJaxbTree);
      }
    }
    dpc.getResourcePolicy(moduleInfo.getAppName(), true).add(pc1);

    JeusEjbDdType jeusJaxbTree = moduleInfo.getRuntimeDD();
    // The runtime DD feeds only the role policy.
    if (jeusJaxbTree != null) {
      XMLJEUSEJBDDConverter jeusConv = new XMLJEUSEJBDDConverter();
      dpc.getRolePolicy().add((PermissionMap) jeusConv.unmarshal(jeusJaxbTree));
    }
    return dpc;
  }

  // Returns the name of the first principal owning the run-as role, or null if none
  public static String getIdentityFromRunAsRole(String runAsRole, String securityDomain, String policyID) {
    String userPrincipal = null;

    SecurityCommonService.loginCodeSubjectWithRuntimeException(securityDomain);
    Policy policy = null;
    try {
      policy = AuthorizationRepositoryService.getPolicy(
              securityDomain != null ? Domain.getDomain(securityDomain) : null,
              policyID);
      Collection principals = policy.getRoleOwners(runAsRole);

      // Null or empty owners means the role has no identity. The finally block still logs out.
      if (principals == null || principals.isEmpty()) {
        return null;
      }

      Object[] objs = principals.toArray();
      // Takes the first element of the owner collection's array, so the result depends on that
      // collection's order.
      Object object = objs[0];

      // Every owner taken here must be a Principal; anything else aborts.
      if (!(object instanceof Principal)) {
        throw new JeusRuntimeException(ErrorMsgManager
            .getErrorStringMessage(
                JeusMessage_Security_Exception._20,
                object.toString()));
      }

      userPrincipal = ((Principal) object).getName();

    } catch (Exception e) {
      throw new JeusRuntimeException(e);

    } finally {
      SecurityCommonService.logoutWithRuntimeException();
    }

    return userPrincipal;
  }
}
