/*
 * Flattens an array of enumerations; null entries and exhausted ones are skipped.
 */
package jeus.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * The elements of several enumerations, one enumeration after the other.
 */
public class CompoundEnumeration<E> implements Enumeration<E> {
	private final Enumeration<E>[] enums;
	private int index;

	public CompoundEnumeration(Enumeration<E>[] enums) {
		this.enums = enums;
	}

	public boolean hasMoreElements() {
		// Advances index past empty or null enumerations for good, so nextElement reads from the
		// one this stops at.
		for (; index < enums.length; index++) {
			if (enums[index] != null && enums[index].hasMoreElements())
				return true;
		}
		return false;
	}

	public E nextElement() {
		if (!hasMoreElements())
			throw new NoSuchElementException();
		return enums[index].nextElement();
	}
}
