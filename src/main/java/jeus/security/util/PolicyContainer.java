package jeus.security.util;

import java.security.Permission;
import java.security.Principal;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jeus.security.base.Domain;
import jeus.security.base.PermissionMap;
import jeus.security.base.Policy;
import jeus.security.base.ServiceException;
import jeus.security.container.VersionedPolicyWrapper;
import jeus.security.spi.PolicyNotExistsException;
import jeus.util.ErrorMsgManager;
import jeus.util.message.JeusMessage_Security_Exception;

/**
 * This class provides methods to manage policy.
 *
 * Policy's role is to RBAC(Role-Based Access Control). A effective security
 * decision can be made with a ProtectedResource and a Subject. Policy holds
 * Subject's role and resources' taskname. Suppose 'role' is a Subject's role,
 * 'task' is a ProtecteResource's task, then policy have to say if this Subject
 * can use this Resource or not.
 * 
 * The mostly used method in PolicyContainer is
 * {@link PolicyContainer#authorize(String, Policy, Permission, Principal[], java.security.Policy, ProtectionDomain)}.
 */
public class PolicyContainer {

  private Map<String, VersionedPolicyWrapper> policyMap;

  private Policy defaultPolicy = null;

  /**
   * Creates a policy container.
   */
  public PolicyContainer() {
    policyMap = new ConcurrentHashMap<String, VersionedPolicyWrapper>();
  }

  /**
   * Checks if policy container does not have any policies.
   * 
   * @return true if policy container does not contain any policies, false
   *         otherwise
   */
  public boolean isEmpty() {
    return this.policyMap.isEmpty();
  }

  /**
   * Gets hosted policy
   * 
   * @return {@link Policy} by the named contextid
   * @param contextId
   *          the contextid
   * @throws ServiceException
   *           It can be raised in case of failure in finding policy <br>
   * @throws PolicyNotExistsException
   *           It can be raised in case of no policy
   */
  public Policy getPolicy(String contextId) throws PolicyNotExistsException, ServiceException {
    if (contextId == null) {
      throw new PolicyNotExistsException(ErrorMsgManager.getErrorStringMessage(JeusMessage_Security_Exception._122));
    } else if (contextId.equals("default")) {
      return defaultPolicy;
    }

    VersionedPolicyWrapper versionedPolicyWrapper = policyMap.get(contextId);
    Policy p = versionedPolicyWrapper == null ? null : versionedPolicyWrapper.getPolicy();
    if (p == null) {
      String domain = Domain.getCurrentDomain().getName();
      throw new PolicyNotExistsException(ErrorMsgManager.getErrorStringMessage(JeusMessage_Security_Exception._59,
          new Object[] { domain, contextId }));
    }
    return p;
  }

  /**
   * Gets all resourceId set.
   * 
   * @return the set of resourceId
   */
  public Set<String> getContextIds() {
    Set<String> result = new HashSet<String>();
    result.addAll(policyMap.keySet());
    if (defaultPolicy != null) {
      result.add("default");
    }
    return result;
  }

  /**
   * Makes policies reset.
   */
  public void clearPolicies() {
    this.policyMap.clear();
  }

  /**
   * Adds one policy to the policyContainer
   * 
   * @param policy
   *          Owner policy
   */
  public synchronized void addPolicy(Policy policy) throws ServiceException {
    if (policy == null) {
      throw new ServiceException(ErrorMsgManager.getErrorStringMessage(JeusMessage_Security_Exception._123));
    }

    Policy p = getPolicyFromTable(policy);
    if (p == null) {
      addPolicyToTable(policy);
    } else {
      p.add(policy);
      addPolicyToTable(p);
    }
  }

  /**
   * remove one policy from the policyContainer
   * 
   * @param policy
   *          Owner owner policy
   */
  public synchronized void removePolicy(Policy policy) throws PolicyNotExistsException, ServiceException {
    if (policy == null) {
      throw new ServiceException(ErrorMsgManager.getErrorStringMessage(JeusMessage_Security_Exception._124));
    }

    Policy p = getPolicyFromTable(policy);
    if (p == null) {
      throw new PolicyNotExistsException(ErrorMsgManager.getErrorStringMessage(JeusMessage_Security_Exception._125));
    }

    p.remove(policy);
    removePolicyFromTable(p);
    addPolicyToTable(p);
  }

  /**
   * remove one policy from the policyContainer
   * 
   * @param contextId
   *          Owner resourceId
   */
  public synchronized void removePolicy(String contextId) throws PolicyNotExistsException, ServiceException {
    if (contextId == null) {
      throw new ServiceException(ErrorMsgManager.getErrorStringMessage(JeusMessage_Security_Exception._126));
    }

    if (contextId.equals("default")) {
      this.defaultPolicy = null;
      return;
    }

    VersionedPolicyWrapper versionedPolicyWrapper = policyMap.get(contextId);
    if (versionedPolicyWrapper != null) {
      versionedPolicyWrapper.removePolicyWithVersion();
      if (versionedPolicyWrapper.isEmpty()) {
        this.policyMap.remove(contextId);
      }
    } else {
      throw new PolicyNotExistsException(ErrorMsgManager.getErrorStringMessage(JeusMessage_Security_Exception._127,
          contextId));
    }
  }

  /**
   * Gets hosted policies as Policy array
   * 
   * @return hosted policies
   * @see #addPoliciesFromArray(Policy[])
   */
  public Policy[] getPoliciesAsArray() {
    Collection<Policy> policies = new ArrayList<Policy>();
    for (String contextId : policyMap.keySet()) {
      policies.add(policyMap.get(contextId).getPolicy());
    }

    if (defaultPolicy != null) {
      policies.add(defaultPolicy);
    }
    return policies.toArray(new Policy[0]);
  }

  /**
   * Adds many policies to hosted policies
   * 
   * @param policies
   *          the policies added
   * @throws ServiceException
   *           It can be raised in case of failure in adding policies
   * @see #getPoliciesAsArray()
   */
  public void addPoliciesFromArray(Policy[] policies) throws ServiceException {
    for (Policy policy : policies) {
      addPolicy(policy);
    }
  }

  private Policy getPolicyFromTable(Policy policy) {
    for (String resourcePolicyId : policy.getResourcePolicyIds()) {
      if (resourcePolicyId.equals("default")) {
        return this.defaultPolicy;
      }

      VersionedPolicyWrapper versionedPolicyWrapper = policyMap.get(resourcePolicyId);
      if (versionedPolicyWrapper != null) {
        Policy p = versionedPolicyWrapper.getPolicy();
        if (p != null) {
          return p;
        }
      }
    }
    return null;
  }

  private void addPolicyToTable(Policy policy) {
    for (String resourcePolicyId : policy.getResourcePolicyIds()) {
      if (resourcePolicyId.equals("default")) {
        this.defaultPolicy = policy;
        return;
      }

      VersionedPolicyWrapper versionedPolicyWrapper = policyMap.get(resourcePolicyId);
      if (versionedPolicyWrapper == null) {
        policyMap.put(resourcePolicyId, new VersionedPolicyWrapper(policy));
      } else {
        versionedPolicyWrapper.addNewPolicy(policy);
      }
    }
  }

  private void removePolicyFromTable(Policy policy) {
    for (String resourcePolicyId : policy.getResourcePolicyIds()) {
      if (resourcePolicyId.equals("default")) {
        this.defaultPolicy = null;
      }

      VersionedPolicyWrapper versionedPolicyWrapper = policyMap.get(resourcePolicyId);
      if (versionedPolicyWrapper != null) {
        versionedPolicyWrapper.removeOldPolicy();
        if (versionedPolicyWrapper.isEmpty()) {
          this.policyMap.remove(resourcePolicyId);
        }
      }
    }
  }

  /**
   * Authorizes with RBAC.
   * 
   * ProtectedResource already has the Subject and Permission to be decided. And
   * there is also Resource information which means the domain. So this method
   * checks only the Policy if the implication is true.
   * 
   * {@link PermissionMap#EXCLUDED} denies, a granted result or
   * {@link PermissionMap#UNCHECKED} allows, anything else is denied.
   * 
   * @param contextId
   *          Resource's ownerId
   * @param policy
   *          the policy to be authorized against
   * @param permission
   *          the permission of app
   * @param principals
   *          the list of principal of the Subject
   * 
   * @return if the security decision is <tt>true</tt> then <tt>true</tt> else
   *         <tt>false</tt>.
   */
  public static boolean authorize(String contextId, Policy policy, Permission permission, Principal[] principals) {
    return authorize(contextId, policy, permission, principals, null, null);
  }

  /**
   * Authorizes with RBAC and JEUS+JACC.
   * 
   * ProtectedResource already has the Subject and Permission to be decided. And
   * there is also Resource information which means the domain. So this method
   * checks only the Policy if the implication is true.
   * 
   * {@link PermissionMap#EXCLUDED} denies, a granted result or
   * {@link PermissionMap#UNCHECKED} allows. If the policy does not decide,
   * the delegate policy is asked with the given ProtectionDomain.
   * 
   * @param contextId
   *          Resource's ownerId
   * @param policy
   *          the policy to be authorized against
   * @param permission
   *          the permission of app
   * @param principals
   *          the list of principal of the Subject
   * @param delegatePolicy
   *          jacc policy driver
   * @param pdDomain
   *          ProtectionDomain
   * 
   * @return if the security decision is <tt>true</tt> then <tt>true</tt> else
   *         <tt>false</tt>.
   */
  public static boolean authorize(String contextId, Policy policy, Permission permission, Principal[] principals,
      java.security.Policy delegatePolicy, ProtectionDomain pdDomain) {
    if (policy == null && delegatePolicy == null) {
      return false;
    }
    
    if(policy != null) {
      if (principals != null) {
        PermissionMap.CheckResult result = policy.checkPermission(contextId, principals, permission);
        if (result == PermissionMap.EXCLUDED) {
          return false;
        } else if (result.isGranted()) {
          return true;
        } else if (result == PermissionMap.UNCHECKED) {
          return true;
        }
      } else {
        PermissionMap.CheckResult result = policy.checkPermission(contextId, permission);
        if (result == PermissionMap.EXCLUDED) {
          return false;
        } else if (result.isGranted()) {
          return true;
        } else if (result == PermissionMap.UNCHECKED) {
         return true;
        }
      }
    }

    if(delegatePolicy != null) {
      return delegatePolicy.implies(pdDomain, permission);
    }

    return false;
  }
}
