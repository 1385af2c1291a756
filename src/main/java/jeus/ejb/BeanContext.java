package jeus.ejb;

import javax.ejb.EJBContext;

/**
 * The context of one bean instance: its container, its life-cycle state, and the check of the
 * operations allowed in that state.
 */
public interface BeanContext extends EJBContext {
	BeanContainer getContainer();

	BeanState getStatus();

	/**
	 * Throws IllegalStateException when the operation with the given code is not allowed in the
	 * current state.
	 */
	void checkOperationsAllowed(int operation) throws IllegalStateException;
}
