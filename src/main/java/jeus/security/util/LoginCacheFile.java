package jeus.security.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/**
 * The login cache: a properties file that keeps, per domain and server
 * ({@link LoginCacheKey}), the user name and password a server was started with, in the
 * base64 form of {@link LoginInfo}.
 */
public final class LoginCacheFile {
    public static final String DEFAULT_CACHE_FILE_PATH = System.getProperty("user.home") + File.separator + ".logincache";

    private LoginCacheFile() {
    }

    /**
     * The user and password kept for the server, or null.
     */
    public static synchronized UsernameAndPassword get(String path, String domainName, String serverName) throws Exception {
        String value = read(path).getProperty(new LoginCacheKey(domainName, serverName).toString());
        return value == null ? null : new LoginInfo(value).getUsernamePassword();
    }

    /**
     * Keeps the user and password for the server, replacing what was kept for it.
     */
    public static synchronized void add(String path, String domainName, String serverName, String username,
            String password) throws Exception {
        Properties cache = read(path);
        cache.setProperty(new LoginCacheKey(domainName, serverName).toString(),
                new LoginInfo(username, password).getEncryptedUsernamePassword());
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        // Written beside the file and moved over it, so another launcher never reads it half-written.
        File temp = File.createTempFile(".logincache", ".tmp", file.getAbsoluteFile().getParentFile());
        OutputStream out = new FileOutputStream(temp);
        try {
            cache.store(out, "login cache");
        } finally {
            out.close();
        }
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static Properties read(String path) throws IOException {
        Properties cache = new Properties();
        File file = new File(path);
        if (file.exists()) {
            InputStream in = new FileInputStream(file);
            try {
                cache.load(in);
            } finally {
                in.close();
            }
        }
        return cache;
    }
}
