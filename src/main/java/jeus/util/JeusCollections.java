package jeus.util;

import java.util.Collections;
import java.util.Enumeration;

/**
 * Shared collection constants.
 */
public class JeusCollections {
	/** An enumeration with no elements. */
	public static final Enumeration dummyEnumeration = Collections.emptyEnumeration();
}
