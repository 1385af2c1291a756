package jeus.ejb.util;

/**
 * Makes and disposes of the instances of an instance pool. beforeRemoveInstances returns a value
 * that the pool hands to afterRemoveInstances once the instances of one removal are gone.
 */
public interface InstancePoolHandler<T> {
	T createInstance() throws Exception;

	void afterCreateInstance(T object) throws Exception;

	Object beforeRemoveInstances();

	void beforeRemoveInstance(T object);

	void afterRemoveInstances(Object userData);
}
