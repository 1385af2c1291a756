/*
 * Reports the JVM vendor, read once from java.vm.vendor when the class loads, with a
 * case-insensitive IBM check.
 */
package jeus.util;

public class JDKVendor {
    private static String vendorName = System.getProperty("java.vm.vendor");

    private JDKVendor() {}

    public static boolean isIBMJDK() {
        return vendorName.toLowerCase().contains("ibm");
    }

    public static String getJDKVendor() {
        return vendorName;
    }
}
