/*
 * Holds a user name and its plain password, both fixed at construction; LoginCacheFile.get returns
 * one for a cached server login.
 */
package jeus.security.util;

/**
 * A user name with its plain password.
 */
public class UsernameAndPassword {
    private final String username;
    private final String password;

    /**
     * Neither argument is checked, so a null name or password is kept and returned as null by its
     * getter.
     */
    public UsernameAndPassword(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
