/*
 * Checks StringUtil's class-name parsing. Both the descriptor form and the source form of
 * String[][] must normalize to the element class name and a dimension count, which ClassUtil turns
 * back into the array class. getClassFromString must resolve a primitive, a short array name and a
 * fully qualified name, and throw for an unknown one.
 */
package jeus.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class StringUtilTest {
    @Test
    void arrayClassNamesOfBothFormsGiveTheirArrayClass() {
        for (String name : new String[] { "[[Ljava.lang.String;", "java.lang.String[][]" }) {
            Object[] normalized = StringUtil.getNormalizedClassName(name);
            // normalized[0] is the element class name and normalized[1] the dimension, here 2,
            // held as an Integer.
            assertEquals("java.lang.String", normalized[0]);
            assertEquals(String[][].class, ClassUtil.getArrayClass(String.class, (Integer) normalized[1]));
        }
        // A non-array name gives null, and so does a primitive array descriptor such as [I.
        assertNull(StringUtil.getNormalizedClassName("java.lang.String"));
        assertNull(StringUtil.getNormalizedClassName("[I"));
    }

    @Test
    void configuredTypeNamesGivePrimitiveClassAndArrayClasses() throws Exception {
        ClassLoader loader = getClass().getClassLoader();
        assertEquals(int.class, StringUtil.getClassFromString("int", loader));
        // The bare name String resolves without its package.
        assertEquals(String[].class, StringUtil.getClassFromString("String[]", loader));
        assertEquals(java.util.List.class, StringUtil.getClassFromString("java.util.List", loader));
        org.junit.jupiter.api.Assertions.assertThrows(ClassNotFoundException.class,
                () -> StringUtil.getClassFromString("no.such.Type", loader));
    }
}
