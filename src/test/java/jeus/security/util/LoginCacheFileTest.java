/*
 * Writes two logins to a login cache file and reads one back by domain and server. It checks that
 * a password containing a colon comes back whole and that an unknown server answers null.
 */
package jeus.security.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoginCacheFileTest {
    @Test
    void writtenLoginIsReadBack(@TempDir Path dir) throws Exception {
        String path = dir.resolve("cache").toString();
        LoginCacheFile.add(path, "domain1", "adminServer", "admin", "p:w");
        LoginCacheFile.add(path, "domain1", "server1", "other", "x");

        UsernameAndPassword login = LoginCacheFile.get(path, "domain1", "adminServer");
        assertEquals("admin", login.getUsername());
        assertEquals("p:w", login.getPassword());
        assertNull(LoginCacheFile.get(path, "domain1", "server2"));
    }
}
