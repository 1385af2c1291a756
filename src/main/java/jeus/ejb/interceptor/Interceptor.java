package jeus.ejb.interceptor;

/**
 * One link of a container's invocation chain. An interceptor does its part of the call and hands
 * it on with {@link Invocation#invokeNext()}.
 */
public interface Interceptor {
	Object invoke(Invocation invocation) throws Exception;
}
