package jeus.security.spi;

import jeus.security.base.SecurityException;
import jeus.security.base.Subject;

/**
 * Checks that an authenticated subject may be used.
 */
public final class SubjectValidationService {
    private SubjectValidationService() {
    }

    /**
     * Refuses a missing subject and a subject without a principal.
     */
    public static void checkValidity(Subject subject) throws SecurityException {
        if (subject == null || subject.getPrincipal() == null || subject.getPrincipal().getName() == null) {
            throw new SecurityException("The subject " + subject + " has no principal.");
        }
    }
}
