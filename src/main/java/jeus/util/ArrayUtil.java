package jeus.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Array helpers.
 */
public class ArrayUtil {
	/**
	 * The elements of the arrays one after the other.
	 */
	public static String[] concatArrays(String[][] arrays) {
		List<String> all = new ArrayList<String>();
		for (String[] array : arrays) {
			all.addAll(Arrays.asList(array));
		}
		return all.toArray(new String[all.size()]);
	}
}
