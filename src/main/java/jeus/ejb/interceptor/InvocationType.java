package jeus.ejb.interceptor;

/**
 * The kinds of call a bean container runs through an interceptor chain; each kind has its own
 * chain.
 */
public enum InvocationType {
	BUSINESS_METHOD, EJBOBJECT_METHOD, TIMEOUT_METHOD, POSTCONSTRUCT_METHOD, PREDESTROY_METHOD
}
