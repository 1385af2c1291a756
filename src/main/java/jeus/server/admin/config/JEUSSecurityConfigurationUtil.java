/*
 * Keeps, per domain name, the accounts and policies in force, and reads and writes each domain's
 * accounts.xml and policies.xml through one JAXB context for the jeusDD binding package.
 * setAccountsType and setPoliciesType both validate before storing anything, so a rejected value
 * leaves the current one in place. setPoliciesType also builds a Policy from the XML form. It
 * removes every context id of the Policy it last installed for that domain from the domain's
 * policy container, adds the new Policy, and records it in installedPolicies for the next call.
 * clear empties the three maps without removing anything from a policy container.
 */
package jeus.server.admin.config;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.transform.stream.StreamSource;

import jeus.security.base.Domain;
import jeus.security.base.PermissionMap;
import jeus.security.base.Policy;
import jeus.security.base.PolicyFactory;
import jeus.security.base.ServiceException;
import jeus.security.resource.Password;
import jeus.security.resource.PrincipalImpl;
import jeus.security.resource.RoleImpl;
import jeus.security.spi.AuthorizationRepositoryService;
import jeus.security.spi.PolicyNotExistsException;
import jeus.security.spi.SecurityInstaller;
import jeus.security.util.PermissionMaker;
import jeus.security.util.PolicyContainer;
import jeus.xml.binding.ObjectFactoryHelper;
import jeus.xml.binding.jeusDD.AccountGroupType;
import jeus.xml.binding.jeusDD.AccountUserType;
import jeus.xml.binding.jeusDD.AccountsType;
import jeus.xml.binding.jeusDD.PoliciesType;
import jeus.xml.binding.jeusDD.PolicyResourcePermissionType;
import jeus.xml.binding.jeusDD.PolicyResourcePermissionsType;
import jeus.xml.binding.jeusDD.PolicyRolePermissionType;

/**
 * Reads, validates and writes the accounts.xml and policies.xml of the security domains
 * (config/security/&lt;domain&gt;/), and keeps the accounts and policies each installed domain
 * runs with. Setting the policies of a domain replaces the policy the previous ones added to
 * its repository.
 */
public final class JEUSSecurityConfigurationUtil {
    /**
     * Filled only by setAccountsType, after validation passes; a domain never set returns null
     * from getRuntimeAccountsType.
     */
    private static final Map<String, AccountsType> runtimeAccounts = new ConcurrentHashMap<String, AccountsType>();
    private static final Map<String, PoliciesType> runtimePolicies = new ConcurrentHashMap<String, PoliciesType>();
    /**
     * The Policy object last added to each domain's container, kept apart from the XML form so the
     * next setPoliciesType knows which context ids to remove.
     */
    private static final Map<String, Policy> installedPolicies = new ConcurrentHashMap<String, Policy>();
    /**
     * Built on first use by context() and shared by read and write.
     */
    private static JAXBContext context;

    private JEUSSecurityConfigurationUtil() {
    }

    public static AccountsType getRuntimeAccountsType(String domainName) {
        return runtimeAccounts.get(domainName);
    }

    public static PoliciesType getRuntimePoliciesType(String domainName) {
        return runtimePolicies.get(domainName);
    }

    /**
     * Validation throws before the put, so an invalid value never replaces the accounts already
     * stored.
     */
    public static void setAccountsType(String domainName, AccountsType accounts) throws ServiceException {
        validateAccountsType(domainName, accounts);
        runtimeAccounts.put(domainName, accounts);
    }

    /**
     * Makes the policies current in the domain: their policy takes the place of the one
     * the previous policies added to the domain's repository.
     */
    public static synchronized void setPoliciesType(String domainName, PoliciesType policies) throws ServiceException {
        // Validation and makePolicy run before the container is touched.
        validatePoliciesType(domainName, policies);
        Policy policy = makePolicy(domainName, policies);
        PolicyContainer container = AuthorizationRepositoryService.of(Domain.getDomain(domainName)).getPolicyContainer();
        Policy previous = installedPolicies.remove(domainName);
        if (previous != null) {
            // Only the context ids the previous Policy carried are removed, so other policies in
            // the container stay.
            for (String contextId : previous.getResourcePolicyIds()) {
                try {
                    // A context id may already be gone; that case is ignored so the remaining ids
                    // are still removed.
                    container.removePolicy(contextId);
                } catch (PolicyNotExistsException e) {
                    // removed with an application policy of the same context id
                }
            }
        }
        // The class lock keeps the remove-then-add sequence of one call from interleaving with
        // another call.
        container.addPolicy(policy);
        installedPolicies.put(domainName, policy);
        // The XML form is stored last, so getRuntimePoliciesType returns only policies whose
        // Policy has been added.
        runtimePolicies.put(domainName, policies);
    }

    /**
     * Forgets the accounts and policies of every domain, when security is uninstalled.
     */
    public static synchronized void clear() {
        runtimeAccounts.clear();
        runtimePolicies.clear();
        installedPolicies.clear();
    }

    /**
     * The domain's accounts.xml; a domain without the file has no users.
     */
    public static AccountsType getXmlAccountsType(String domainName) throws ServiceException {
        File file = new File(getSecurityFilePath(domainName, "accounts.xml"));
        // A missing file gives an empty AccountsType, not null; a file that exists but cannot be
        // unmarshalled raises ServiceException from read.
        return file.exists() ? read(file, AccountsType.class) : new AccountsType();
    }

    /**
     * The domain's policies.xml; a domain without the file has no policies.
     */
    public static PoliciesType getXmlPoliciesType(String domainName) throws ServiceException {
        File file = new File(getSecurityFilePath(domainName, "policies.xml"));
        return file.exists() ? read(file, PoliciesType.class) : new PoliciesType();
    }

    public static String getSecurityFilePath(String domainName, String fileName) {
        // For domain "d1" and "accounts.xml" this gives the base directory, then d1, then
        // accounts.xml, joined with the platform separator.
        return SecurityInstaller.getEnvironment().baseSecurityConfigurationDirectory + File.separator + domainName
                + File.separator + fileName;
    }

    /**
     * Each user has a unique name and a password of the {ALG}value form, and belongs only to
     * groups the accounts declare.
     */
    public static void validateAccountsType(String domainName, AccountsType accounts) throws ServiceException {
        // Group names are collected first, so a user may name a group declared after it.
        Set<String> groups = new HashSet<String>();
        for (AccountGroupType group : accounts.getGroup()) {
            groups.add(group.getName());
        }
        Set<String> users = new HashSet<String>();
        for (AccountUserType user : accounts.getUser()) {
            // users.add returns false on a second occurrence, so one check rejects both a null
            // name and a repeated one; validation stops at the first error.
            if (user.getName() == null || !users.add(user.getName())) {
                throw new ServiceException("A user name of the domain " + domainName + " is missing or repeated: "
                        + user.getName());
            }
            try {
                // The password is parsed only to check its form and the result is discarded; an
                // IllegalArgumentException from the parse becomes a ServiceException.
                Password.createPassword(String.valueOf(user.getPassword()));
            } catch (IllegalArgumentException e) {
                throw new ServiceException("The password of the user " + user.getName() + " is invalid.", e);
            }
            // A group declared but used by no user is accepted.
            for (String group : user.getGroup()) {
                if (!groups.contains(group)) {
                    throw new ServiceException("The user " + user.getName() + " belongs to the undeclared group " + group
                            + " in the domain " + domainName + ".");
                }
            }
        }
    }

    /**
     * Each role permission names a role and a principal; each resource permission has a
     * context id and a resource, and is not both excluded and unchecked.
     */
    public static void validatePoliciesType(String domainName, PoliciesType policies) throws ServiceException {
        // Without a policy element there is nothing to check; makePolicy then returns the domain's
        // policy with nothing added.
        if (policies.getPolicy() == null) {
            return;
        }
        if (policies.getPolicy().getRolePermissions() != null) {
            for (PolicyRolePermissionType role : policies.getPolicy().getRolePermissions().getRolePermission()) {
                // An empty principal list is rejected just like a missing role.
                if (role.getRole() == null || role.getPrincipal().isEmpty()) {
                    throw new ServiceException("A role permission of the domain " + domainName + " lacks its role or principal.");
                }
            }
        }
        // Each group of resource permissions needs a context id because makePolicy files its
        // permissions under that id.
        for (PolicyResourcePermissionsType resources : policies.getPolicy().getResourcePermissions()) {
            if (resources.getContextId() == null) {
                throw new ServiceException("Resource permissions of the domain " + domainName + " lack their context id.");
            }
            for (PolicyResourcePermissionType resource : resources.getResourcePermission()) {
                // Excluded and unchecked are mutually exclusive; either flag alone, or neither,
                // passes.
                if (resource.getResource() == null || (resource.isSetExcluded() && resource.isSetUnchecked())) {
                    throw new ServiceException("A resource permission of the context " + resources.getContextId()
                            + " in the domain " + domainName + " lacks its resource or is both excluded and unchecked.");
                }
            }
        }
    }

    public static void writeAccountsXml(String domainName, AccountsType accounts, String xmlPath) throws ServiceException {
        // Wrapping in the accounts root element lets the marshaller write the element name; write
        // creates missing parent directories.
        write(ObjectFactoryHelper.getJeusDDObjectFactory().createAccounts(accounts), xmlPath);
    }

    public static void writePoliciesXml(String domainName, PoliciesType policies, String xmlPath) throws ServiceException {
        write(ObjectFactoryHelper.getJeusDDObjectFactory().createPolicies(policies), xmlPath);
    }

    /**
     * The policy of policies.xml: roles owned by principals, and per context id resource
     * permissions owned by roles.
     */
    private static Policy makePolicy(String domainName, PoliciesType policies) {
        // Starts from the domain's policy implementation and adds the role and resource
        // permissions to it.
        Policy policy = PolicyFactory.getPolicyImplInDomain(domainName);
        if (policies.getPolicy() == null) {
            return policy;
        }
        if (policies.getPolicy().getRolePermissions() != null) {
            for (PolicyRolePermissionType role : policies.getPolicy().getRolePermissions().getRolePermission()) {
                // Each principal name is wrapped as a PrincipalImpl, and the role is granted to
                // all of them with excluded and unchecked both false.
                Object[] principals = new Object[role.getPrincipal().size()];
                for (int i = 0; i < principals.length; i++) {
                    principals[i] = new PrincipalImpl(role.getPrincipal().get(i));
                }
                policy.getRolePolicy().addPermission(new RoleImpl(role.getRole()), principals, false, false);
            }
        }
        for (PolicyResourcePermissionsType resources : policies.getPolicy().getResourcePermissions()) {
            // The permissions of one group go into the map the policy returns for its context id.
            PermissionMap map = policy.getResourcePolicy(resources.getContextId(), true);
            for (PolicyResourcePermissionType resource : resources.getResourcePermission()) {
                Object[] roles = new Object[resource.getRole().size()];
                for (int i = 0; i < roles.length; i++) {
                    roles[i] = new RoleImpl(resource.getRole().get(i));
                }
                // The permission is built from resource and actions, owned by the listed roles,
                // and carries over the excluded and unchecked flags.
                map.addPermission(PermissionMaker.makeResourcePermission(resource.getResource(), resource.getActions()), roles,
                        resource.isSetExcluded(), resource.isSetUnchecked());
            }
        }
        return policy;
    }

    /**
     * Synchronized so concurrent first calls build one context; the class's own loader is used to
     * find the binding package.
     */
    private static synchronized JAXBContext context() throws JAXBException {
        if (context == null) {
            context = JAXBContext.newInstance("jeus.xml.binding.jeusDD", JEUSSecurityConfigurationUtil.class.getClassLoader());
        }
        return context;
    }

    private static <T> T read(File file, Class<T> type) throws ServiceException {
        try {
            // Unmarshalling against the given type returns a JAXBElement, whose value is the bound
            // object.
            return context().createUnmarshaller().unmarshal(new StreamSource(file), type).getValue();
        } catch (JAXBException e) {
            throw new ServiceException("The security file " + file + " cannot be read.", e);
        }
    }

    private static void write(JAXBElement<?> root, String xmlPath) throws ServiceException {
        try {
            File file = new File(xmlPath);
            // A bare file name has no parent; otherwise missing directories are created before
            // marshalling.
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            Marshaller marshaller = context().createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            marshaller.marshal(root, file);
        } catch (JAXBException e) {
            throw new ServiceException("The security file " + xmlPath + " cannot be written.", e);
        }
    }
}
