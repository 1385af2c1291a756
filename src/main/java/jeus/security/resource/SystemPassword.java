package jeus.security.resource;

import java.security.SecureRandom;

import jeus.security.base.Subject;

/**
 * The password this process gives to the subjects it has authenticated. A subject that
 * carries it is logged in again, on another thread, without a new authentication.
 */
public class SystemPassword extends Password {
    private static final long serialVersionUID = 1L;

    private static final SystemPassword systemPassword = new SystemPassword(randomValue());

    private SystemPassword(String value) {
        super(value);
    }

    private static String randomValue() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }

    /**
     * Whether the subject carries the system password of this process.
     */
    public static boolean checkSystemPassword(Subject subject) {
        return subject != null && subject.getPrivateCredentials(SystemPassword.class).contains(systemPassword);
    }

    /**
     * Gives the system password of this process to the subject, in place of any other one.
     */
    public static void setSystemPassword(Subject subject) {
        if (subject != null && !checkSystemPassword(subject)) {
            subject.getPrivateCredentials().removeAll(subject.getPrivateCredentials(SystemPassword.class));
            subject.getPrivateCredentials().add(systemPassword);
        }
    }
}
