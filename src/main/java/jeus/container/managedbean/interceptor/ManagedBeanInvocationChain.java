package jeus.container.managedbean.interceptor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The around-invoke methods a call of one business method of a managed bean passes, in
 * order: each is an interceptor method (by the index of its interceptor class) or, index -1,
 * a method of the bean itself.
 */
public class ManagedBeanInvocationChain {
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
