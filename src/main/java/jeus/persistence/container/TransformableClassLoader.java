package jeus.persistence.container;

import javax.persistence.spi.ClassTransformer;

/**
 * A class loader a persistence provider may enhance classes through: it runs the provider's
 * transformers on the classes it defines afterwards, and gives a throw-away loader over the same
 * classes.
 */
public interface TransformableClassLoader {
	void addTransformer(ClassTransformer transformer);

	ClassLoader getNewTempClassLoader();
}
