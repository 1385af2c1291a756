package jeus.container.managedbean;

/**
 * One instance of a managed bean with the instances of its interceptor classes, in the order
 * of the bean's interceptor list.
 */
public class ManagedBeanObject {
    private final Object managedBeanInstance;
    private final Object[] interceptorInstances;

    public ManagedBeanObject(Object managedBeanInstance, Object[] interceptorInstances) {
        this.managedBeanInstance = managedBeanInstance;
        this.interceptorInstances = interceptorInstances;
    }

    public Object getManagedBeanInstance() {
        return managedBeanInstance;
    }

    public Object[] getInterceptorInstances() {
        return interceptorInstances;
    }
}
