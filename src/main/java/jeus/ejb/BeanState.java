package jeus.ejb;

/**
 * Where a bean instance stands in its life cycle; the bean context keeps it and checks the
 * operations a bean may call against it.
 */
public enum BeanState {
	NOT_READY, NONE, DEP_INJECTION, POST_CONSTRUCT, PRE_DESTROY, READY, WEBENDPOINT, TIMEOUT,
	POST_ACTIVATE, PRE_PASSIVATE, AFTER_BEGIN, BEFORE_COMPLETION, AFTER_COMPLETION
}
