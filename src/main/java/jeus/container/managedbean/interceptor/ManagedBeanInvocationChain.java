package jeus.container.managedbean.interceptor;

import jeus.ejb.interceptor.InvocationChain;

/**
 * The around-invoke methods a call of one business method of a managed bean passes, in
 * order: each is an interceptor method (by the index of its interceptor class) or, index -1,
 * a method of the bean itself.
 */
public class ManagedBeanInvocationChain extends InvocationChain {
}
