package jeus.container.security;

import java.lang.reflect.Method;

import javax.annotation.security.DenyAll;
import javax.annotation.security.PermitAll;
import javax.annotation.security.RolesAllowed;

/**
 * The security annotations that apply to one business method: its own @RolesAllowed,
 * @PermitAll or @DenyAll, or else the @RolesAllowed or @PermitAll of the class that declares
 * it. A method neither gives is unspecified.
 */
public class MethodSecurityInfo {
    private final Method method;
    private boolean denyAll;
    private boolean permitAll;
    private String[] rolesAllowed;

    public MethodSecurityInfo(Method method) {
        this.method = method;
        if (!read(method.getAnnotation(DenyAll.class), method.getAnnotation(PermitAll.class), method.getAnnotation(RolesAllowed.class))) {
            Class cls = method.getDeclaringClass();
            read(null, (PermitAll) cls.getAnnotation(PermitAll.class), (RolesAllowed) cls.getAnnotation(RolesAllowed.class));
        }
    }

    private boolean read(DenyAll deny, PermitAll permit, RolesAllowed roles) {
        denyAll = deny != null;
        permitAll = permit != null;
        rolesAllowed = roles == null ? null : roles.value();
        return isSecuritySpecified();
    }

    public Method getMethod() {
        return method;
    }

    public boolean isSecuritySpecified() {
        return denyAll || permitAll || rolesAllowed != null;
    }

    public boolean isDenyAll() {
        return denyAll;
    }

    public boolean isPermitAll() {
        return permitAll;
    }

    /**
     * The roles allowed, or null.
     */
    public String[] getRolesAllowed() {
        return rolesAllowed;
    }
}
