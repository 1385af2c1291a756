package jeus.container.security;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.security.DeclareRoles;

/**
 * The security annotations of a bean: the roles its class declares (@DeclareRoles) and what
 * applies to each of its business methods.
 */
public class EjbSecurityAnnotationInfo {
    private final String[] declaredRoles;
    private final List<MethodSecurityInfo> methodList = new ArrayList<MethodSecurityInfo>();

    public EjbSecurityAnnotationInfo(Class beanClass, List<Method> businessMethods) {
        DeclareRoles roles = (DeclareRoles) beanClass.getAnnotation(DeclareRoles.class);
        declaredRoles = roles == null ? new String[0] : roles.value();
        for (Method method : businessMethods) {
            methodList.add(new MethodSecurityInfo(method));
        }
    }

    public String[] getDeclaredRoles() {
        return declaredRoles;
    }

    public List<MethodSecurityInfo> getMethodList() {
        return methodList;
    }
}
