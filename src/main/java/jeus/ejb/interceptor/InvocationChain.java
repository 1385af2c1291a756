package jeus.ejb.interceptor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The user interceptor methods that run, in order, around one bean method or callback. Each entry
 * is an index into the bean context's interceptor instances, or -1 for a method of the bean class
 * itself.
 */
public class InvocationChain {
	private final List<Integer> indexes = new ArrayList<Integer>();
	private final List<Method> methods = new ArrayList<Method>();

	public void add(int interceptorIndex, Method method) {
		indexes.add(interceptorIndex);
		methods.add(method);
	}

	public int size() {
		return methods.size();
	}

	public int getInterceptorIndex(int pos) {
		return indexes.get(pos);
	}

	public Method getMethod(int pos) {
		return methods.get(pos);
	}
}
