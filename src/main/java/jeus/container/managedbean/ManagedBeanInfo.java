package jeus.container.managedbean;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jeus.container.managedbean.interceptor.ManagedBeanInvocationChain;

/**
 * A managed bean (@ManagedBean) of a module: its class, its name (bound under java:module/name
 * when it has one), its interceptor classes and the interceptor chain of each business method.
 */
public class ManagedBeanInfo {
    private final Class beanClass;
    private final String name;
    private List<Class> interceptorClasses;
    private final Map<Method, ManagedBeanInvocationChain> chains = new HashMap<Method, ManagedBeanInvocationChain>();

    public ManagedBeanInfo(Class beanClass, String name) {
        this.beanClass = beanClass;
        this.name = name;
    }

    public Class getBeanClass() {
        return beanClass;
    }

    public String getName() {
        return name;
    }

    /**
     * java:module/name, or null for a bean without a name.
     */
    public String getJndiName() {
        return name == null || name.length() == 0 ? null : "java:module/" + name;
    }

    public List<Class> getInterceptorClasses() {
        return interceptorClasses;
    }

    void setInterceptorClasses(List<Class> interceptorClasses) {
        this.interceptorClasses = interceptorClasses;
    }

    ManagedBeanInvocationChain getChain(Method method) {
        return chains.get(method);
    }

    void setChain(Method method, ManagedBeanInvocationChain chain) {
        chains.put(method, chain);
    }
}
