package jeus.ejb;

/**
 * Helpers on the JNDI names beans are bound under.
 */
public final class EJBUtils {
	private EJBUtils() {
	}

	/**
	 * The name a view of a bean exported under jndiName is bound under: a business interface
	 * under "jndiName#interface" (beside the plain name when it is the only one), a home under
	 * jndiName itself.
	 */
	public static String getActualEjbJndiName(String jndiName, boolean isBusinessInterface, String interfaceName) {
		return isBusinessInterface && interfaceName != null ? jndiName + "#" + interfaceName : jndiName;
	}
}
