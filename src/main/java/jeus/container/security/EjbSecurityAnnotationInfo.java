package jeus.container.security;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.security.DeclareRoles;

/**
 * The security annotations of a bean: the roles it declares (@DeclareRoles, and the roles its
 * methods allow, which are declared by being used) and what applies to each of its business
 * methods.
 */
public class EjbSecurityAnnotationInfo {
    private final String[] declaredRoles;
    private final List<MethodSecurityInfo> methodList = new ArrayList<MethodSecurityInfo>();

    public EjbSecurityAnnotationInfo(Class beanClass, List<Method> businessMethods) {
        DeclareRoles roles = (DeclareRoles) beanClass.getAnnotation(DeclareRoles.class);
        Set<String> declared = new LinkedHashSet<String>(Arrays.asList(roles == null ? new String[0] : roles.value()));
        for (Method method : businessMethods) {
            MethodSecurityInfo info = new MethodSecurityInfo(method);
            methodList.add(info);
            declared.addAll(Arrays.asList(info.getRolesAllowed() == null ? new String[0] : info.getRolesAllowed()));
        }
        declaredRoles = declared.toArray(new String[declared.size()]);
    }

    public String[] getDeclaredRoles() {
        return declaredRoles;
    }

    public List<MethodSecurityInfo> getMethodList() {
        return methodList;
    }
}
