package jeus.security.spi;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import jeus.security.base.ServiceException;
import jeus.security.base.Subject;
import jeus.security.impl.login.CommonLoginService;

/**
 * Keeps the stack of subjects logged in on each thread and hands logins and permission checks
 * to the login service that {@link SecurityInstaller} installed.
 */
public abstract class LoginService {
    private static final ThreadLocal<List<Subject>> subjects = new ThreadLocal<List<Subject>>() {
        protected List<Subject> initialValue() {
            return new ArrayList<Subject>();
        }
    };

    private static volatile LoginService loginService = new CommonLoginService();

    static void setLoginService(LoginService service) {
        loginService = service;
    }

    public static void login(Subject subject, boolean trusted) throws ServiceException, jeus.security.base.SecurityException {
        if (subject == null) {
            throw new ServiceException("No subject to log in.");
        }
        loginService.doLogin(subject, trusted);
    }

    public static void checkPermission(String contextId, Permission permission) throws ServiceException,
            jeus.security.base.SecurityException {
        loginService.doCheckPermission(contextId, permission);
    }

    /**
     * The subject of the last login on this thread, or null.
     */
    public static Subject getCurrentSubject() {
        List<Subject> stack = subjects.get();
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /**
     * Makes the subject current on this thread.
     */
    public static void pushSubject(Subject subject) {
        subjects.get().add(subject);
    }

    /**
     * Ends the last login on this thread, if any.
     */
    public static Subject popSubject() {
        List<Subject> stack = subjects.get();
        return stack.isEmpty() ? null : stack.remove(stack.size() - 1);
    }

    /**
     * Authenticates the subject as needed and pushes the subject to use.
     */
    public abstract void doLogin(Subject subject, boolean trusted) throws ServiceException, jeus.security.base.SecurityException;

    /**
     * Checks the permission in the context for the current subject.
     */
    public abstract void doCheckPermission(String contextId, Permission permission) throws ServiceException,
            jeus.security.base.SecurityException;
}
