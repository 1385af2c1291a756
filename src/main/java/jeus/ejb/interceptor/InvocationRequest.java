/*
 * Holds one call's data while it runs down an Invocation's chain; Invocation delegates its getters
 * and setters here, so a context or arguments replaced by one interceptor are what later
 * interceptors and the bean call see. Instances come from the two create factories, the shorter
 * one leaving args null; the invoked interface, view type, interface object and async work are set
 * afterwards through setters.
 */
package jeus.ejb.interceptor;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import jeus.ejb.MethodInterfaceType;
import jeus.ejb.baseimpl.EJBContextImpl;
import jeus.ejb.baseimpl.EJBSessionIfObject;
import jeus.ejb.container.AsyncWork;

/**
 * What a caller asks of a bean container: the kind of call, the bean method and its arguments, the
 * view it came through and the system context entries that go with it. The bean context is given
 * for callbacks; business calls find it through the interface object.
 */
public class InvocationRequest {
	/**
	 * type and method are fixed for the request; ejbContext and args can be replaced while the
	 * chain runs.
	 */
	private final InvocationType type;
	private EJBContextImpl ejbContext;
	private final Method method;
	private Object[] args;
	private Class invokedInterface;
	private MethodInterfaceType methodInterfaceType;
	private EJBSessionIfObject ifObject;
	/**
	 * A non-null asyncWork is the only thing that marks the call as asynchronous.
	 */
	private AsyncWork asyncWork;
	/**
	 * context carries system entries such as the timer instance that TimerTxHandlerInterceptor
	 * looks up; messageContext is kept apart for the entries interceptors share.
	 */
	private final Map<String, Object> context = new HashMap<String, Object>();
	private final Map<String, Object> messageContext = new HashMap<String, Object>();

	protected InvocationRequest(InvocationType type, EJBContextImpl ejbContext, Method method, Object[] args) {
		this.type = type;
		this.ejbContext = ejbContext;
		this.method = method;
		this.args = args;
	}

	public static InvocationRequest create(InvocationType type, EJBContextImpl ejbContext, Method method) {
		// args stays null, which Method.invoke accepts for a method with no parameters.
		return new InvocationRequest(type, ejbContext, method, null);
	}

	public static InvocationRequest create(InvocationType type, EJBContextImpl ejbContext, Method method, Object[] args) {
		return new InvocationRequest(type, ejbContext, method, args);
	}

	public InvocationType getType() {
		return type;
	}

	public EJBContextImpl getEJBContext() {
		return ejbContext;
	}

	public void setEJBContext(EJBContextImpl ejbContext) {
		this.ejbContext = ejbContext;
	}

	public Method getMethod() {
		return method;
	}

	public Object[] getArgs() {
		return args;
	}

	public void setArgs(Object[] args) {
		this.args = args;
	}

	public Class getInvokedInterface() {
		return invokedInterface;
	}

	public void setInvokedInterface(Class invokedInterface) {
		this.invokedInterface = invokedInterface;
	}

	public MethodInterfaceType getMethodInterfaceType() {
		return methodInterfaceType;
	}

	public void setMethodInterfaceType(MethodInterfaceType methodInterfaceType) {
		this.methodInterfaceType = methodInterfaceType;
	}

	public EJBSessionIfObject getIfObject() {
		return ifObject;
	}

	public void setIfObject(EJBSessionIfObject ifObject) {
		this.ifObject = ifObject;
	}

	public AsyncWork getAsyncWork() {
		return asyncWork;
	}

	public void setAsyncWork(AsyncWork asyncWork) {
		this.asyncWork = asyncWork;
	}

	public boolean isAsync() {
		return asyncWork != null;
	}

	public Object getContext(String key) {
		return context.get(key);
	}

	public void setContext(String key, Object value) {
		context.put(key, value);
	}

	/**
	 * The entries interceptors share through InvocationContext.getContextData.
	 */
	public Map<String, Object> getMessageContext() {
		return messageContext;
	}
}
