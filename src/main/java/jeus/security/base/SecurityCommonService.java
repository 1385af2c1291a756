package jeus.security.base;

import java.security.Permission;

import jeus.security.resource.PrincipalImpl;
import jeus.security.resource.SystemPassword;
import jeus.security.spi.LoginService;
import jeus.security.spi.SecurityInstaller;
import jeus.security.spi.SecurityRuntimeException;

/**
 * The entry point of security for the server code: logs subjects in and out on the current
 * thread, logs in the code subject (the server's own identity, which holds every
 * permission), and checks permissions for the current subject. The *WithRuntimeException
 * forms throw {@link SecurityRuntimeException} in place of the checked exceptions.
 */
public final class SecurityCommonService {
    /**
     * The principal name of the code subject.
     */
    public static final String CODE_SUBJECT_NAME = "codeSubject";

    private SecurityCommonService() {
    }

    public static void login(Subject subject) throws ServiceException, SecurityException {
        LoginService.login(subject, false);
    }

    public static void loginWithRuntimeException(Subject subject) {
        try {
            login(subject);
        } catch (Exception e) {
            throw new SecurityRuntimeException("Login of " + subject + " failed: " + e.getMessage(), e);
        }
    }

    /**
     * Logs in after making the given server the default security server.
     */
    public static void loginWithRuntimeException(Subject subject, String serverAddress) {
        setDefaultSecurityClient(serverAddress);
        loginWithRuntimeException(subject);
    }

    /**
     * Logs in a subject received from another thread or process; a subject this process has
     * authenticated before is not authenticated again.
     */
    public static void loginDefault(Subject subject) throws ServiceException, SecurityException {
        login(subject);
    }

    public static void loginCodeSubject() throws ServiceException, SecurityException {
        loginCodeSubject(SecurityInstaller.getDefaultDomainName());
    }

    public static void loginCodeSubject(String domainName) throws ServiceException, SecurityException {
        Subject subject = new Subject(domainName, new PrincipalImpl(CODE_SUBJECT_NAME));
        SystemPassword.setSystemPassword(subject);
        LoginService.pushSubject(subject);
    }

    public static void loginCodeSubjectWithRuntimeException() {
        loginCodeSubjectWithRuntimeException(SecurityInstaller.getDefaultDomainName());
    }

    public static void loginCodeSubjectWithRuntimeException(String domainName) {
        try {
            loginCodeSubject(domainName);
        } catch (Exception e) {
            throw new SecurityRuntimeException("Login of the code subject failed: " + e.getMessage(), e);
        }
    }

    /**
     * Ends the last login on this thread; the subject logged in before it becomes current.
     */
    public static void logout() throws ServiceException {
        LoginService.popSubject();
    }

    public static void logoutWithRuntimeException() {
        LoginService.popSubject();
    }

    public static Subject getCurrentSubject() {
        return LoginService.getCurrentSubject();
    }

    public static byte[] getCurrentSubjectSerialized() throws SecurityException {
        Subject subject = getCurrentSubject();
        byte[] bytes = subject == null ? null : subject.serialize();
        if (bytes == null) {
            throw new SecurityException("The current subject " + subject + " cannot be serialized.");
        }
        return bytes;
    }

    public static Subject getAnonymousSubject() {
        return new AnonymousSubject(SecurityInstaller.getDefaultDomainName());
    }

    public static boolean isCodeSubject(Subject subject) {
        return subject != null && subject.getPrincipal() != null
                && CODE_SUBJECT_NAME.equals(subject.getPrincipal().getName()) && SystemPassword.checkSystemPassword(subject);
    }

    /**
     * Checks the permission in the "default" context for the current subject.
     */
    public static void checkPermission(Permission permission) throws ServiceException, SecurityException {
        LoginService.checkPermission("default", permission);
    }

    public static void checkPermissionWithRuntimeException(Permission permission) {
        try {
            checkPermission(permission);
        } catch (Exception e) {
            throw new SecurityRuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Checks the permission for the current subject, then logs in the code subject; the
     * caller logs it out.
     */
    public static void checkPermissionWithCodeSubject(Permission permission) {
        checkPermissionWithRuntimeException(permission);
        loginCodeSubjectWithRuntimeException();
    }

    /**
     * Refuses a caller that is not running as the code subject.
     */
    public static void checkCodeSubject() {
        if (SecurityInstaller.isSecurityInstalled() && !SecurityInstaller.isSecurityOff()
                && !isCodeSubject(getCurrentSubject())) {
            throw new SecurityRuntimeException("Only the server code may call this; the caller is " + getCurrentSubject() + ".");
        }
    }

    /**
     * Makes the server at host:port the security server that remote subjects are sent to.
     */
    public static void setDefaultSecurityClient(String serverAddress) {
        int colon = serverAddress.lastIndexOf(':');
        Environment environment = SecurityInstaller.getEnvironment();
        environment.hostNames = new String[] { colon < 0 ? serverAddress : serverAddress.substring(0, colon) };
        if (colon >= 0) {
            environment.remoteBaseSecurityPorts = new int[] { Integer.parseInt(serverAddress.substring(colon + 1).trim()) };
        }
    }

    /**
     * Uninstalls security at server shutdown.
     */
    public static void securityDown() {
        SecurityInstaller.uninstallSecurity();
    }
}
