package jeus.security.container.ejb;

import java.security.Permission;
import java.security.Principal;
import java.util.List;

import javax.security.jacc.EJBMethodPermission;
import javax.security.jacc.EJBRoleRefPermission;
import javax.xml.soap.SOAPMessage;

import jeus.security.base.SecurityCommonService;
import jeus.security.base.SecurityException;
import jeus.security.base.ServiceException;
import jeus.security.base.Subject;
import jeus.security.container.ear.ApplicationSecurity;
import jeus.security.container.shared.J2EESecurityUtil;
import jeus.security.container.shared.SecurityContext;
import jeus.security.spi.AuthorizationService;
import jeus.security.spi.LoginService;
import jeus.xml.binding.jeusDD.SecurityInteropType;

/**
 * The security of EJB calls. A call first sets an EJB security context: the bean's policy
 * context id and the calling subject. Method permissions and caller roles are checked against
 * that policy for that subject; with a run-as identity the bean runs as another subject, and
 * the caller's roles are read from the context below.
 */
public final class EJBSecurity {
  public static final String POLICY_ID = "jeus.security.ejb.policy.id";
  public static final String CALLER_SUBJECT = "jeus.security.caller.subject";
  /** the key the connector work manager also gives the caller principal of inflown work */
  public static final String CALLER_PRINCIPAL = "jeus.security.caller.principal";
  public static final String BEAN = "jeus.security.ejb.bean";
  public static final String ARGUMENTS = "jeus.security.ejb.arguments";
  public static final String SOAP_MESSAGE = "jeus.security.ejb.soap.message";

  private EJBSecurity() {
  }

  /**
   * Logs in the subject a remote client sent in serialized form.
   */
  public static void loginEJBSubject(byte[] serializedSubject) throws SecurityException, ServiceException {
    SecurityCommonService.loginDefault(Subject.deserialize(serializedSubject));
  }

  /**
   * Logs in the run-as subject of a bean; it is trusted, as the container makes it.
   */
  public static void loginRunAsSubject(Subject runAsSubject) throws SecurityException, ServiceException {
    LoginService.login(runAsSubject, true);
  }

  /**
   * Pushes the security context of a call on the bean; the caller is the subject logged in on
   * the thread, or the principal of an enclosing context (inflown connector work) when none is.
   */
  public static void setEJBSecurityContext(String policyId, Object beanInstance, Object[] args, SOAPMessage soapMessage) {
    SecurityContext sc = J2EESecurityUtil.getSecurityContext();
    Subject caller = SecurityCommonService.getCurrentSubject();
    SecurityContext enclosing = J2EESecurityUtil.peekSecurityContext();
    Object principal = caller != null ? caller.getPrincipal() : enclosing == null ? null : enclosing.get(CALLER_PRINCIPAL);
    sc.put(POLICY_ID, policyId);
    sc.put(CALLER_SUBJECT, caller);
    sc.put(CALLER_PRINCIPAL, principal);
    sc.put(BEAN, beanInstance);
    sc.put(ARGUMENTS, args);
    sc.put(SOAP_MESSAGE, soapMessage);
    J2EESecurityUtil.pushSecurityContext(sc);
  }

  public static void clearEJBSecurityContext() {
    J2EESecurityUtil.popSecurityContext();
  }

  /**
   * The caller of the current call; the anonymous principal for an unauthenticated one.
   */
  public static Principal getEJBCallerPrincipal() {
    SecurityContext sc = J2EESecurityUtil.peekSecurityContext();
    Object principal = sc == null ? null : sc.get(CALLER_PRINCIPAL);
    if (principal == null) {
      Subject subject = SecurityCommonService.getCurrentSubject();
      principal = subject != null ? subject.getPrincipal() : SecurityCommonService.getAnonymousSubject().getPrincipal();
    }
    return (Principal) principal;
  }

  /**
   * Refuses a caller of the current security context that lacks the method permission.
   */
  public static void checkEJBMethodPermission(EJBMethodPermission permission) throws SecurityException, ServiceException {
    check(J2EESecurityUtil.peekSecurityContext(), permission);
  }

  public static void checkEJBCallerInRole(EJBRoleRefPermission permission) throws SecurityException, ServiceException {
    check(J2EESecurityUtil.peekSecurityContext(), permission);
  }

  /**
   * Checks the role of the caller of a bean that runs as its run-as subject: the subject of the
   * context below the current one.
   */
  public static void checkEJBRunasCallerInRole(EJBRoleRefPermission permission) throws SecurityException, ServiceException {
    check(J2EESecurityUtil.peekRunasSecurityContext(), permission);
  }

  private static void check(SecurityContext sc, Permission permission) throws SecurityException, ServiceException {
    if (sc == null) {
      throw new SecurityException("No EJB security context is set to check " + permission + ".");
    }
    AuthorizationService.authorize((String) sc.get(POLICY_ID), permission, (Subject) sc.get(CALLER_SUBJECT));
  }

  /**
   * CSIv2 interoperability policies for an IIOP-exported bean are not supported: a bean that
   * asks for them is refused.
   */
  public static void setSecurityPolicy(SecurityInteropType csiDescriptor, String poaName,
      List<org.omg.CORBA.Policy> policyList, Subject runAsSubject) {
    throw new UnsupportedOperationException("CSIv2 security interoperability for the IIOP export " + poaName
        + " is not supported.");
  }

  /**
   * Adds the users and groups of an EJB module's META-INF/accounts.xml to the domain.
   */
  public static void addEJBSubjectsToApp(String domainName, String moduleName, String metaInfDir) throws ServiceException {
    ApplicationSecurity.addSubjects(domainName, moduleName, metaInfDir);
  }

  public static void removeEJBSubjectsFromApp(String domainName, String moduleName) throws ServiceException {
    ApplicationSecurity.removeSubjects(domainName, moduleName);
  }
}
