package jeus.security.base;

/**
 * Makes a credential, such as a password, to be put into a Subject.
 */
public interface CredentialFactory {
    Object getCredential() throws CredentialFactoryException;

    boolean isPublicCredential();
}
