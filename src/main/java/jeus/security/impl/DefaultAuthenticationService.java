/*
 * Gives each login a fresh subject. doAuthenticate finds the account whose name matches the
 * subject's principal in the domain's runtime accounts. Unless the login is trusted, it asks
 * matches to compare the subject's Password credentials with the stored one. It then builds a new
 * subject from that account and carries the caller's credentials over to it.
 */
package jeus.security.impl;

import jeus.security.base.AnonymousSubject;
import jeus.security.base.ServiceException;
import jeus.security.base.Subject;
import jeus.security.resource.Password;
import jeus.security.resource.PrincipalImpl;
import jeus.security.resource.SystemPassword;
import jeus.security.spi.AuthenticationService;
import jeus.server.admin.config.JEUSSecurityConfigurationUtil;
import jeus.xml.binding.jeusDD.AccountUserType;
import jeus.xml.binding.jeusDD.AccountsType;

/**
 * Authenticates users against the accounts (accounts.xml) of the domain: the user must exist
 * and, unless the authentication is trusted, one of the subject's passwords must match the
 * stored one. The authenticated subject holds the user and its groups as principals.
 * The anonymous subject is accepted as it is.
 */
public class DefaultAuthenticationService extends AuthenticationService {

    protected Subject doAuthenticate(Subject subject, boolean trusted) throws ServiceException,
            jeus.security.base.SecurityException {
        if (subject instanceof AnonymousSubject) {
            return subject;
        }
        String domainName = getDomain().getName();
        // A subject without a principal gets a null name, so the lookup is skipped and the login
        // fails with the "does not exist" error.
        String userName = subject.getPrincipal() == null ? null : subject.getPrincipal().getName();
        AccountsType accounts = JEUSSecurityConfigurationUtil.getRuntimeAccountsType(domainName);
        AccountUserType user = null;
        if (accounts != null && userName != null) {
            // The loop does not stop at the first match, so if several accounts share a name, the
            // last one is used.
            for (AccountUserType candidate : accounts.getUser()) {
                if (userName.equals(candidate.getName())) {
                    user = candidate;
                }
            }
        }
        if (user == null) {
            throw new jeus.security.base.SecurityException("The user " + userName + " does not exist in the security domain "
                    + domainName + ".");
        }
        // A trusted login skips the password check, but the user must still exist.
        if (!trusted && !matches(user, subject)) {
            throw new jeus.security.base.SecurityException("The password of the user " + userName + " is wrong.");
        }
        // Only the account's user name and then each of its groups become principals; any other
        // principals the caller had are not carried over.
        Subject authenticated = new Subject(domainName, new PrincipalImpl(user.getName()));
        for (String group : user.getGroup()) {
            authenticated.getPrincipals().add(new PrincipalImpl(group));
        }
        // The caller's credentials, passwords included, are copied so that the authenticated
        // subject keeps them.
        authenticated.getPublicCredentials().addAll(subject.getPublicCredentials());
        authenticated.getPrivateCredentials().addAll(subject.getPrivateCredentials());
        return authenticated;
    }

    private static boolean matches(AccountUserType user, Subject subject) throws ServiceException {
        Password stored;
        try {
            // A stored value that createPassword rejects is reported as a service failure, not as
            // a wrong password.
            stored = Password.createPassword(user.getPassword());
        } catch (IllegalArgumentException e) {
            throw new ServiceException("The stored password of the user " + user.getName() + " is invalid.", e);
        }
        // Only a SHA password may lack a plain form; any other stored password that cannot be
        // decoded is refused as a service failure.
        if (stored.getPlainPassword() == null && !"SHA".equalsIgnoreCase(stored.getAlgorithm())) {
            throw new ServiceException("The stored password of the user " + user.getName() + " cannot be decoded.");
        }
        for (Password given : subject.getPrivateCredentials(Password.class)) {
            // The process's SystemPassword and any password without a plain form are skipped. One
            // matching password is enough; if there is none, or the subject has no Password
            // credential, the result is false.
            if (!(given instanceof SystemPassword) && given.getPlainPassword() != null && stored.implies(given)) {
                return true;
            }
        }
        return false;
    }
}
