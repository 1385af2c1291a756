package jeus.ejb;

/**
 * The kinds of enterprise bean.
 */
public enum EnterpriseBeanType {
	SESSION, ENTITY, MESSAGE_DRIVEN
}
