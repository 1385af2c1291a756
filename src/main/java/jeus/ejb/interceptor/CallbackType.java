package jeus.ejb.interceptor;

/**
 * The life-cycle callbacks of a session bean and its interceptor classes.
 */
public enum CallbackType {
	POST_CONSTRUCT, PRE_DESTROY, POST_ACTIVATE, PRE_PASSIVATE
}
