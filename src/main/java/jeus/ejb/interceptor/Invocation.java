package jeus.ejb.interceptor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import jeus.ejb.MethodInterfaceType;
import jeus.ejb.baseimpl.EJBContextImpl;
import jeus.ejb.baseimpl.EJBSessionIfObject;

/**
 * One run of a request through an interceptor chain. invokeNext hands the call to the next
 * interceptor; past the last one it calls the bean method on the context's instance.
 */
public class Invocation {
	private static final Interceptor[] NONE = new Interceptor[0];

	private final InvocationRequest request;
	private Interceptor[] interceptors = NONE;
	private int pos;

	public Invocation(InvocationRequest request) {
		this.request = request;
	}

	public void initInterceptors(Interceptor[] interceptors) {
		this.interceptors = interceptors == null ? NONE : interceptors;
		pos = 0;
	}

	/**
	 * The position is restored afterwards, so an interceptor may proceed more than once.
	 */
	public Object invokeNext() throws Exception {
		if (pos < interceptors.length) {
			Interceptor next = interceptors[pos++];
			try {
				return next.invoke(this);
			} finally {
				pos--;
			}
		}
		return invokeBean();
	}

	private Object invokeBean() throws Exception {
		Method method = request.getMethod();
		if (!method.isAccessible())
			method.setAccessible(true);
		try {
			return method.invoke(getEJBContext().getBean(), request.getArgs());
		} catch (InvocationTargetException ex) {
			Throwable t = ex.getTargetException();
			if (t instanceof Exception)
				throw (Exception) t;
			throw (Error) t;
		}
	}

	public InvocationRequest getRequest() {
		return request;
	}

	public InvocationType getType() {
		return request.getType();
	}

	public EJBContextImpl getEJBContext() {
		return request.getEJBContext();
	}

	public void setEJBContext(EJBContextImpl context) {
		request.setEJBContext(context);
	}

	public EJBSessionIfObject getIfObject() {
		return request.getIfObject();
	}

	public Method getMethod() {
		return request.getMethod();
	}

	public Object[] getParameters() {
		return request.getArgs();
	}

	public void setParameters(Object[] parameters) {
		request.setArgs(parameters);
	}

	public Class getInvokedInterface() {
		return request.getInvokedInterface();
	}

	public MethodInterfaceType getMethodInterfaceType() {
		return request.getMethodInterfaceType();
	}

	public Object getContext(String key) {
		return request.getContext(key);
	}

	public Map<String, Object> getMessageContext() {
		return request.getMessageContext();
	}

	public boolean isAsync() {
		return request.isAsync();
	}

	/**
	 * True when the client cancelled the asynchronous call asking to interrupt it while running.
	 */
	public boolean isAsyncCancelCalled() {
		return request.isAsync() && request.getAsyncWork().getCancelFlagIfRunning();
	}
}
