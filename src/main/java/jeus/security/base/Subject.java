package jeus.security.base;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.security.Principal;
import java.util.LinkedHashSet;
import java.util.Set;

import jeus.security.resource.Password;
import jeus.security.resource.PrincipalImpl;

/**
 * A user of a security domain: its main principal, the other principals (groups) and its
 * credentials. Passwords are kept as {@link Password} private credentials. Subjects travel
 * between processes in their serialized form.
 */
public class Subject implements Serializable {
    private static final long serialVersionUID = 1L;

    private String domainName;
    private Principal principal;
    private final Set<Principal> principals = new LinkedHashSet<Principal>();
    private final Set<Object> publicCredentials = new LinkedHashSet<Object>();
    private final Set<Object> privateCredentials = new LinkedHashSet<Object>();

    /**
     * @param domainName the security domain, or null for the current one at login
     * @param principal the main principal, or null
     */
    public Subject(String domainName, Principal principal) {
        this.domainName = domainName;
        this.principal = principal;
        if (principal != null) {
            principals.add(principal);
        }
    }

    /**
     * A subject of the given domain with a user name and a plain password.
     */
    public static Subject makeSubject(String domainName, String username, String password) {
        Subject subject = new Subject(domainName, new PrincipalImpl(username));
        subject.getPrivateCredentials().add(new Password(password));
        return subject;
    }

    /**
     * A subject with a user name and a plain password, authenticated in the current domain.
     */
    public static Subject makeSubject(String username, String password) {
        return makeSubject(null, username, password);
    }

    /**
     * Reads a subject written by {@link #serialize()}.
     */
    public static Subject deserialize(byte[] bytes) throws SecurityException {
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!isAllowedClass(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "Class is not allowed in a serialized subject.");
                    }
                    return super.resolveClass(desc);
                }
            };
            try {
                return (Subject) in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            throw new SecurityException("The serialized subject cannot be read.", e);
        }
    }

    private static boolean isAllowedClass(String name) {
        String element = name;
        if (element.startsWith("[")) {
            element = element.substring(element.lastIndexOf('[') + 1);
            if (element.length() == 1) {
                return true;
            }
            element = element.substring(1, element.length() - 1);
        }
        return element.startsWith("java.") || element.startsWith("javax.security.") || element.startsWith("jeus.");
    }

    /**
     * Returns the serialized form, or null if a credential cannot be serialized.
     */
    public byte[] serialize() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(this);
            out.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    public String getDomainName() {
        return domainName;
    }

    public Principal getPrincipal() {
        return principal;
    }

    public Set<Principal> getPrincipals() {
        return principals;
    }

    public Set<Object> getPublicCredentials() {
        return publicCredentials;
    }

    public Set<Object> getPrivateCredentials() {
        return privateCredentials;
    }

    public <T> Set<T> getPrivateCredentials(Class<T> type) {
        Set<T> result = new LinkedHashSet<T>();
        for (Object credential : privateCredentials) {
            if (type.isInstance(credential)) {
                result.add(type.cast(credential));
            }
        }
        return result;
    }

    /**
     * The same principals and credentials as a JAAS subject.
     */
    public javax.security.auth.Subject toJAASSubject() {
        return new javax.security.auth.Subject(false, principals, publicCredentials, privateCredentials);
    }

    public String toString() {
        return "Subject[domain=" + domainName + ", principal=" + (principal == null ? null : principal.getName()) + "]";
    }
}
