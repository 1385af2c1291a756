package jeus.container.managedbean.interceptor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJBException;
import javax.interceptor.InvocationContext;

import jeus.container.managedbean.ManagedBeanObject;
import jeus.ejb.EJBLoggers;
import jeus.util.ClassUtil;
import jeus.util.ReflectionUtils;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_EJB12;

/**
 * Implementation of InvocationContext
 */
public class ManagedBeanInvocationContextImpl implements InvocationContext {

    /**
     * logger of the component.
     */
    protected static JeusLogger logger = EJBLoggers.logger;

    /**
     * The target object of the invocation.
     */
    protected Object bean;

    /**
     * Method to be intercepted for this invocation.
     */
    protected Method method;

    /**
     * Parameters of the method
     */
    protected Object[] parameters;

    /**
     * Context data for this invocation
     */
    protected Map<String, Object> contextData;

    /**
     * InvocationChain for this invocation
     */
    protected ManagedBeanInvocationChain invChain;

    /**
     * Length of invocation chain
     */
    protected int invocationLength;

    /**
     * The instances of interceptor classes.
     */
    protected Object[] interceptorInstances;

    /**
     * Index of interceptor to be called
     */
    protected int pos;

    protected ManagedBeanInvocation systemInvocation;

    /**
     * For AroundTimeout interceptors
     */
    private Object timerObject;

    protected ManagedBeanInvocationContextImpl() {
    }

    /**
     * Constructor
     *
     * @param chain         the invocation chain of interceptors
     * @param invocation    system environment for invoking next phase
     * @param managedBeanObject managed bean
     * @param method        method to be invoked
     * @param params        parameters of the method (not including parameters for interceptor methods)
     */
    public ManagedBeanInvocationContextImpl(ManagedBeanInvocationChain chain, ManagedBeanInvocation invocation, ManagedBeanObject managedBeanObject, Method method, Object[] params) {
        this.bean = managedBeanObject.getManagedBeanInstance();
        this.method = method;
        this.parameters = params;
        this.invChain = chain;
        this.systemInvocation = invocation;

        // Context data comes only from the system invocation. Without one, getContextData creates
        // the map when it is first asked for.
        if (invocation != null)
            contextData = invocation.getMessageContext();

        // The chain size is fixed here. Positions below it go to interceptors; reaching it means
        // the business method is next.
        invocationLength = chain.size();
        interceptorInstances = managedBeanObject.getInterceptorInstances();
    }

    /**
     * Gets the instance of the intercepted bean
     *
     * @return Object intercepted bean
     */
    public Object getTarget() {
        return bean;
    }

    /**
     * Gets the timer object for AroundTimeout interceptors
     *
     * @return Object the timer for the intercepted timeout
     */
    public Object getTimer() {
        return timerObject;
    }

    /**
     * No constructor is intercepted here (Interceptors 1.2: null outside AroundConstruct).
     */
    public java.lang.reflect.Constructor<?> getConstructor() {
        return null;
    }

    /**
     * Gets the method of the intercepted operation
     *
     * @return Method the method of the intercepted operation.
     */
    public Method getMethod() {
        return method;
    }

    /**
     * Gets the parameters of the method
     *
     * @return Object[] parameters of the method
     */
    public Object[] getParameters() {
        return parameters;
    }

    /**
     * Sets the parameters of the method.
     */
    public void setParameters(Object[] params) {
        // check parameters
        /**
         * <check if params conform to definition of this.method>
         * 1. length check
         * 2. type check
         */
        Class[] paramsBizMethod = method.getParameterTypes();

        // A null array is accepted only for a method with no parameters. Otherwise the length must
        // match exactly.
        if(params == null && paramsBizMethod.length != 0) {
            throw new IllegalArgumentException("Wrong number of parameters [method : " + method.getName() + "]");
        } else if (params != null && params.length != paramsBizMethod.length) {
            throw new IllegalArgumentException("Wrong number of parameters [method : " + method.getName() + "]");
        }

        int index = 0;
        // When params is null the method has no parameters, so this loop never indexes into the
        // null array.
        for (Class typeBizMethod : paramsBizMethod) {
            // Null fits any reference parameter, but never a primitive one.
            if (params[index] == null) {
                if (typeBizMethod.isPrimitive())
                    throw new IllegalArgumentException(
                             "Parameter type mismatch [method : " + method.getName() + "]" + " : params[" + index +"]"
                            + " is null. but the expected type is " + typeBizMethod.getName());
            } else {
                Class actual = params[index].getClass();
                assert !actual.isPrimitive();
                // A primitive parameter can only receive a boxed value, so the box's class is
                // checked with ClassUtil's conversion rule instead of isAssignableFrom.
                if (typeBizMethod.isPrimitive()) {
                    if(!ClassUtil.checkSafePrimitiveTypeConversion(actual, typeBizMethod)) {
                        String err = "Parameter type mismatch [method : " + method.getName() + "]"
                                     + " : params[" + index +"] is "
                                     + actual.getName() + ", but the expected type is " + typeBizMethod.getName();
                        throw new IllegalArgumentException(err);
                    }
                }else if(!typeBizMethod.isAssignableFrom(actual)) {
                    String err = "Parameter type mismatch [method : " + method.getName() + "]"
                                 + " : params[" + index +"] is "
                                 + actual.getName() + ", but the expected type is " + typeBizMethod.getName();
                    throw new IllegalArgumentException(err);
                }
            }

            index ++;
        }

        // Assigned only after every element passes. A rejected array leaves the previous
        // parameters in place.
        this.parameters = params;
    }

    /**
     * Gets the context data for this invocation
     */
    public Map<String, Object> getContextData() {
        // Created on demand and kept, so later calls return the same map.
        if(contextData == null)
            contextData = new HashMap<String, Object>();

        return contextData;
    }

    /**
     * Causes the container to invoke the next interceptor in the chain. This
     * Method can be invoked only from around-invoke interceptor methods.
     *
     * @exception Exception Any exception thrown by an interceptor. The same
     *            exception is thrown by this method.
     * @return    Object intercepted method invocation return value
     */
    public Object proceed()
            throws Exception {
        // pos is shared by nested proceed calls. Each interceptor that calls proceed moves one
        // step further along the chain.
        if (pos < invocationLength)  // guaranteed to be called within the limit of the size of the Invocation chain
        {
            int index = invChain.getInterceptorIndex(pos);

            // get the interceptor instance to be invoked
            Object interceptor = null;
            if (index == -1) {
                interceptor = bean; // -1 means target object itself
            } else {
                // the interceptor instance should always be present
                interceptor = interceptorInstances[index];
            }
            assert interceptor != null;

            // get the method of the interceptor to be invoked
            Method method = invChain.getMethod(pos);

            // invoke the next interceptor or method on the bean
            try {
                // increase the position before calling, otherwise infinitive loops because of recursive calls in the invocation methods
                pos++;
                // turn on the flag
                if (!method.isAccessible()) {
                    // The accessible flag is left on for later invocations of the same method.
                    ReflectionUtils.setAccessible(method, true);
                }
                
                if(logger.isLoggable(JeusMessage_EJB12._9064_LEVEL)) {
                    logger.log(JeusMessage_EJB12._9064_LEVEL, JeusMessage_EJB12._9064, method.toString());
                }
                    // invoke the method using reflection
                return method.invoke(interceptor, this);
            } catch (InvocationTargetException ex) {
                // Unwrapped so the caller sees the interceptor's own exception, as the proceed
                // contract states.
                Throwable th = ex.getTargetException();
                if (th instanceof Exception) {
                    throw (Exception) th;
                } else if (th instanceof Error) {
                    throw (Error) th;
                } else {
                    // should not happen
                    th.printStackTrace();
                    return null;
                }
            } catch (Exception ex) {
                // should not happen
                throw new javax.ejb.EJBException("System exception in calling interceptor method", ex);
            } finally {
                // need to restore pos in case of exceptions
                pos--;
            }
        } else {
            // invoke the business method
            if (systemInvocation != null) {
                // Passes the current array, which setParameters may have replaced, before the next
                // phase runs.
                systemInvocation.setParameters(this.parameters); // may have been changed by setParameters()
                return systemInvocation.invokeNext();
            } else {
                try {
                    if (logger.isLoggable(JeusMessage_EJB12._9065_LEVEL)) {
                        logger.log(JeusMessage_EJB12._9065_LEVEL, JeusMessage_EJB12._9065, method.toString());
                    }

                    // Here method is the intercepted business method field, not an interceptor
                    // method. It is invoked directly on the bean with the current parameters.
                    return method.invoke(bean, this.parameters);
                } catch (InvocationTargetException ex) {
                    Throwable t = ex.getTargetException();
                    if (t instanceof Exception)
                        throw (Exception) t;
                    else if (t instanceof Error)
                        throw (Error) t;
                    else {
                        // should not happen
                        t.printStackTrace();
                        throw new RuntimeException(t);
                    }
                }
            }
        }
    }
}
