/*
 * Runs one intercepted call: proceed walks an InvocationChain using the shared cursor pos, calling
 * each interceptor method reflectively with this context as its only argument. Once pos reaches
 * the chain length, proceed hands off to the system Invocation, or, without one, calls the target
 * method on the bean. The EJB constructor also picks up the timer object, while the managed bean
 * constructor leaves beanContext and the timer null. Interceptors may replace the arguments
 * through setParameters before the final call, which checks them against the target method's
 * parameter types.
 */
package jeus.ejb.interceptor;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJBException;
import javax.interceptor.InvocationContext;

import jeus.container.managedbean.ManagedBeanObject;
import jeus.ejb.EJBLoggers;
import jeus.ejb.baseimpl.EJBContextImpl;
import jeus.util.ClassUtil;
import jeus.util.ErrorMsgManager;
import jeus.util.ExecutionContext;
import jeus.util.ReflectionUtils;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_EJB;
import jeus.util.message.JeusMessage_EJB12;

public class InvocationContextImpl implements InvocationContext {
	protected static JeusLogger logger = EJBLoggers.logger;
	
	public static final String CTX_INVOCATION_CTX_INSTANCE = "ejbInvocationContextImpl";

	public static final String CTX_TIMER_INSTANCE = "ejbTimerImpl";
    
	protected Object bean;
	protected Method method;
	protected Object[] parameters;
	protected Map<String,Object> contextData;
	protected InvocationChain invChain;
	/**
	 * Number of chain entries, fixed at construction; proceed compares pos against it.
	 */
	protected int invocationLength;
	protected EJBContextImpl beanContext;
	protected Object[] interceptorInstances;
	/**
	 * Index of the next chain entry to run; it starts at 0 and is raised only for the span of one
	 * interceptor call.
	 */
	protected int pos;
	/**
	 * When set, the end of the chain goes through this invocation's invokeNext instead of a direct
	 * reflective call on the bean.
	 */
	protected Invocation systemInvocation;
    private Object timerObject; // for Timer Service

    protected InvocationContextImpl() {}
    
    public InvocationContextImpl(InvocationChain chain,
				 Invocation invocation,
				 EJBContextImpl ejbContext,
				 Method method,
				 Object[] parameters) {
	assert(ejbContext != null);
	this.beanContext = ejbContext;
	this.bean = ejbContext.getBean();
	this.method = method;
	this.parameters = parameters;
	this.invChain = chain;

	this.systemInvocation = invocation;

	if(invocation != null) {
		this.contextData = invocation.getMessageContext();
        timerObject = invocation.getContext(CTX_TIMER_INSTANCE);
    }

	invocationLength = chain.size();
	// The chain's interceptor indexes point into this array.
	interceptorInstances = ejbContext.getInterceptorInstances();
    }

	public InvocationContextImpl(InvocationChain chain,
			Invocation invocation,
			ManagedBeanObject managedBeanObject,
			Method method,
			Object[] parameters) {
		this.bean = managedBeanObject.getManagedBeanInstance();
		this.method = method;
		this.parameters = parameters;
		this.invChain = chain;

		this.systemInvocation = invocation;
		if(invocation != null) {
			this.contextData = invocation.getMessageContext();
		}

		invocationLength = chain.size();
		interceptorInstances = managedBeanObject.getInterceptorInstances();
	}
    
    public Object getTarget() {
    	return bean;
    }
    
    public Object getTimer() {
    	return timerObject;
    }

    public Method getMethod() {
	return method;
    }

    /**
     * Always null: this context runs business methods and lifecycle callbacks, never an
     * AroundConstruct interceptor.
     */
    public Constructor<?> getConstructor() {
	return null;
    }

    public Object [] getParameters() {
	return parameters;
    }

    public void setParameters (Object [] params) {
       Class[] paramsBizMethod = method.getParameterTypes();
       // Rejects a null array unless the method takes no arguments, and rejects any array whose
       // length differs; a null array for a no-argument method passes and is stored as null.
       if ( (params == null && paramsBizMethod.length != 0) || (params != null && params.length != paramsBizMethod.length) ) {	    
	    throw new IllegalArgumentException("The number of parameters is incorrect. [method : "+method.getName()+"]");
	}
	int index = 0;
	// Checks each argument by position: for process(int, String), the array {Integer 5, "x"} sends
	// the Integer through ClassUtil's primitive conversion check and the String through
	// isAssignableFrom, while {null, "x"} fails because null cannot fill an int.
	for (Class typeBizMethod : paramsBizMethod) {	
	    if (params[index] == null) {
		if (typeBizMethod.isPrimitive()) {
		    throw new IllegalArgumentException( 
			ErrorMsgManager.getErrorStringMessage(JeusMessage_EJB._8057, 
							      new Object[]{method.getName(), 
							      index,
							      typeBizMethod.getName()}));		
		}
	    } else {
		Class actual = params[index].getClass();
		assert(!actual.isPrimitive());		
		if (typeBizMethod.isPrimitive()) {		    
		    if (!ClassUtil.checkSafePrimitiveTypeConversion(actual, typeBizMethod)) {
			String err = "Parameter type mismatch [method : "+method.getName()+"]"
			    + " : params["+index+"] is "+actual.getName()+", but the expected type is "
			    + typeBizMethod.getName();
			throw new IllegalArgumentException(err);
		    }
		} else {
		    if ( !typeBizMethod.isAssignableFrom(actual) ) { 
			String err = "Parameter type mismatch [method : "+method.getName()+"]"
			    + " : params["+index+"] is "+actual.getName()+", but the expected type is "
			    + typeBizMethod.getName();
			throw new IllegalArgumentException(err);
		    }
		}
	    }
	    ++index;
	}
	
	// Stored only after every argument has passed, so a failed check leaves the previous arguments
	// in place.
	this.parameters = params;
    }

    public Map<String,Object> getContextData() {
	// Created lazily when no invocation was given or it supplied no map, so callers always get a
	// usable map.
	if(contextData == null)
	    contextData = new HashMap<String, Object>();
	
	return contextData;
    }

    public Object proceed() throws Exception {
	// While pos is still inside the chain, the interceptor at pos runs; otherwise the chain is
	// exhausted and the target call happens below.
	if(pos < invocationLength) {
	   int index = invChain.getInterceptorIndex(pos);
	   Object interceptor;
			
	   // -1 marks an interceptor method declared on the bean class itself; this context is then
	   // published in the ExecutionContext before the call.
	   if(index == -1) {
	       interceptor = bean;
	       putInvocationContextInstance();
	   }
	   else {
	       interceptor = interceptorInstances[index];
	   }

	   assert(interceptor != null);
		
	   Method method = invChain.getMethod(pos);
		    
	   try	{
	       // Advanced before the call so that a nested proceed from inside this interceptor moves
	       // to the next entry; the finally block undoes it so the same context can proceed again
	       // from this point after the call returns.
	       pos++;
	       if(!method.isAccessible()) {
		   ReflectionUtils.setAccessible(method, true);
	       }
	       if(logger.isLoggable(JeusMessage_EJB12._9064_LEVEL))
		   logger.log(JeusMessage_EJB12._9064_LEVEL, JeusMessage_EJB12._9064, method.toString());
	       return method.invoke(interceptor, this);
	   }
	   catch(InvocationTargetException ex)	{
	       // Unwraps the interceptor's own exception so callers see it as thrown; this rethrow is
	       // not caught by the catch(Exception) below, which wraps only failures of the reflective
	       // call itself into EJBException.
	       Throwable th = ex.getTargetException();
				
	       if(th instanceof Exception)
		   throw (Exception)th;
		
	       else if(th instanceof Error)
		   throw (Error)th;
	       else {
		   // A Throwable that is neither Exception nor Error is printed, and the interceptor's
		   // result becomes null.
		   th.printStackTrace();
		   return null;
	       }
	   }
	   catch(Exception ex) {
		    throw new EJBException("A system exception occurred while calling the interceptor method.", ex);
	   }
	   finally	{
		    pos--;
	    }
	}
	else {
	    // The system invocation receives the current, possibly replaced, arguments before it
	    // continues.
	    if(systemInvocation != null) {	    
		systemInvocation.setParameters(parameters);
		return systemInvocation.invokeNext();
	    }	    
	    try {
		if(logger.isLoggable(JeusMessage_EJB12._9065_LEVEL))
		    logger.log(JeusMessage_EJB12._9065_LEVEL, JeusMessage_EJB12._9065, method.toString());
		return this.method.invoke(bean, parameters);
	    } catch(InvocationTargetException ex) {
		Throwable t = ex.getTargetException();

		if(t instanceof Exception) throw (Exception) t;
		if(t instanceof Error) throw (Error) t;

		// Unlike the interceptor path, a Throwable that is neither Exception nor Error ends here
		// in a RuntimeException rather than a null result.
		t.printStackTrace();
		throw new RuntimeException(t);
	    }
	}
    }

    /**
     * Called only for bean-declared interceptor methods, so code running inside them can find this
     * context in the ExecutionContext under CTX_INVOCATION_CTX_INSTANCE.
     */
    void putInvocationContextInstance() {
	ExecutionContext context = ExecutionContext.getExecutionContext();

	assert(context != null);

	context.put(CTX_INVOCATION_CTX_INSTANCE, this);	
    }
}
