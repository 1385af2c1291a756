/*
 * Checks which strings the IPv6 and IPv4 literal tests accept. Compressed, zoned, full and
 * IPv4-suffixed IPv6 forms pass; names, host:port, two "::", too many groups and a dotted quad
 * before "::" fail.
 */
package jeus.util.net;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class IPAddressFormatTest {
    @Test
    void tellsLiteralAddressesFromNames() {
        for (String s : new String[] { "::", "fe80::1%eth0", "1:2:3:4:5:6:7:8", "::ffff:10.0.0.1" }) {
            assertTrue(IPAddressFormat.isIPv6LiteralAddress(s), s);
        }
        for (String s : new String[] { "host", "10.0.0.1", "host:80", "1::2::3", "1:2:3:4:5:6:7::8", "1.2.3.4::" }) {
            assertFalse(IPAddressFormat.isIPv6LiteralAddress(s), s);
        }
        // An IPv4 octet above 255, or fewer than four parts, is rejected.
        assertTrue(IPAddressFormat.isIPv4LiteralAddress("255.0.0.1"));
        assertFalse(IPAddressFormat.isIPv4LiteralAddress("256.0.0.1"));
        assertFalse(IPAddressFormat.isIPv4LiteralAddress("1.2.3"));
    }
}
