package jeus.container.managedbean.interceptor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * The business method call an interceptor chain of a managed bean ends in, with the context
 * data its interceptors share.
 */
public class ManagedBeanInvocation {
    private final Object bean;
    private final Method method;
    private Object[] parameters;
    private final Map<String, Object> messageContext = new HashMap<String, Object>();

    public ManagedBeanInvocation(Object bean, Method method, Object[] parameters) {
        this.bean = bean;
        this.method = method;
        this.parameters = parameters;
    }

    public Map<String, Object> getMessageContext() {
        return messageContext;
    }

    public void setParameters(Object[] parameters) {
        this.parameters = parameters;
    }

    /**
     * Calls the business method; its own exception is thrown as it is.
     */
    public Object invokeNext() throws Exception {
        try {
            return method.invoke(bean, parameters);
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            if (t instanceof Error) {
                throw (Error) t;
            }
            throw (Exception) t;
        }
    }
}
