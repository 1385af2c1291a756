package jeus.security.container.ear;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.transform.stream.StreamSource;

import jeus.security.base.Policy;
import jeus.security.base.ServiceException;
import jeus.security.container.ejb.XMLJEUSEJBDDConverter;
import jeus.security.container.shared.J2EESecurityUtil;
import jeus.server.admin.config.JEUSSecurityConfigurationUtil;
import jeus.xml.binding.jeusDD.AccountGroupType;
import jeus.xml.binding.jeusDD.AccountUserType;
import jeus.xml.binding.jeusDD.AccountsType;
import jeus.xml.binding.jeusDD.ApplicationType;

/**
 * Installs the security of an application in its security domain: the users and groups its
 * META-INF/accounts.xml declares (kept apart by the name of the module or application that
 * added them, and removed with it), and its policy under the application index.
 */
public final class ApplicationSecurity {
  private static final Map<String, AccountsType> addedAccounts = new HashMap<String, AccountsType>();

  private ApplicationSecurity() {
  }

  /**
   * Adds the users and groups of metaInfDir/accounts.xml, if there is one, to the domain.
   *
   * @param owner the name they are removed by
   */
  public static synchronized void addSubjects(String domainName, String owner, String metaInfDir) throws ServiceException {
    File file = new File(metaInfDir, "accounts.xml");
    if (!file.exists()) {
      return;
    }
    AccountsType added;
    try {
      added = JAXBContext.newInstance(AccountsType.class.getPackage().getName(), AccountsType.class.getClassLoader())
          .createUnmarshaller().unmarshal(new StreamSource(file), AccountsType.class).getValue();
    } catch (JAXBException e) {
      throw new ServiceException("The accounts " + file + " cannot be read.", e);
    }
    AccountsType accounts = copy(JEUSSecurityConfigurationUtil.getRuntimeAccountsType(domainName));
    accounts.getUser().addAll(added.getUser());
    accounts.getGroup().addAll(added.getGroup());
    JEUSSecurityConfigurationUtil.setAccountsType(domainName, accounts);
    addedAccounts.put(domainName + "/" + owner, added);
  }

  /**
   * Removes the users and groups the owner added.
   */
  public static synchronized void removeSubjects(String domainName, String owner) throws ServiceException {
    AccountsType added = addedAccounts.remove(domainName + "/" + owner);
    if (added == null) {
      return;
    }
    AccountsType accounts = copy(JEUSSecurityConfigurationUtil.getRuntimeAccountsType(domainName));
    List<String> users = new ArrayList<String>();
    for (AccountUserType user : added.getUser()) {
      users.add(user.getName());
    }
    List<String> groups = new ArrayList<String>();
    for (AccountGroupType group : added.getGroup()) {
      groups.add(group.getName());
    }
    for (Iterator<AccountUserType> i = accounts.getUser().iterator(); i.hasNext();) {
      if (users.contains(i.next().getName())) {
        i.remove();
      }
    }
    for (Iterator<AccountGroupType> i = accounts.getGroup().iterator(); i.hasNext();) {
      if (groups.contains(i.next().getName())) {
        i.remove();
      }
    }
    JEUSSecurityConfigurationUtil.setAccountsType(domainName, accounts);
  }

  private static AccountsType copy(AccountsType accounts) {
    AccountsType copy = new AccountsType();
    if (accounts != null) {
      copy.getUser().addAll(accounts.getUser());
      copy.getGroup().addAll(accounts.getGroup());
    }
    return copy;
  }

  /**
   * Adds the application's policy to the domain under the application index.
   */
  public static void addPolicy(Policy appPolicy, String domainName, String applicationIndex)
      throws ServiceException, jeus.security.base.SecurityException {
    J2EESecurityUtil.addPolicy(appPolicy, domainName, applicationIndex);
  }

  /**
   * Adds the role mapping of the application's runtime descriptor to its policy, then the
   * policy to the domain.
   */
  public static void addPolicy(Policy appPolicy, String domainName, ApplicationType jeusApplicationDD, String applicationIndex)
      throws ServiceException, jeus.security.base.SecurityException {
    if (jeusApplicationDD != null) {
      appPolicy.getRolePolicy().add(XMLJEUSEJBDDConverter.toRolePermissions(jeusApplicationDD.getRolePermission()));
    }
    addPolicy(appPolicy, domainName, applicationIndex);
  }

  /**
   * Removes the policy of each context of the application from the domain.
   */
  public static void removePolicy(Policy appPolicy, String domainName, String applicationIndex)
      throws ServiceException, jeus.security.base.SecurityException {
    for (String contextId : appPolicy.getResourcePolicyIds()) {
      J2EESecurityUtil.removePolicy(contextId, domainName, applicationIndex);
    }
  }
}
