package jeus.container.namingenv;

import javax.naming.Context;
import javax.naming.NamingException;

import jeus.util.logging.JeusLogger;
import jeus.xml.binding.jeusDD.JndiInfoType;
import jeus.xml.binding.jeusDD.JndiRefType;

/**
 * An entry of a component's naming environment (java:comp/env, or java:app/env for an
 * application-level entry): its name, the object bound for it, and whether it may be injected.
 * With a lookup name the entry is a link to that name.
 */
public abstract class EnvRef {
    protected static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.jndi.enc");

    protected String name;
    protected Class type;
    protected String mappedName;
    protected String lookupName;
    protected boolean injectable = true;
    protected boolean definedApplication;
    protected boolean globalScope;

    protected EnvRef(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(Class type) {
        this.type = type;
    }

    public void setMappedName(String mappedName) {
        this.mappedName = mappedName;
    }

    public String getLookupName() {
        return lookupName;
    }

    public void setLookupName(String lookupName) {
        this.lookupName = lookupName;
    }

    public boolean isInjectable() {
        return injectable;
    }

    public void setInjectable(boolean injectable) {
        this.injectable = injectable;
    }

    public void setDefinedApplication(boolean definedApplication) {
        this.definedApplication = definedApplication;
    }

    /**
     * Marks an entry a descriptor declares for the whole environment, as opposed to one an
     * annotation of a single class declares.
     */
    public void setGlobalScope(boolean globalScope) {
        this.globalScope = globalScope;
    }

    /**
     * Whether anything is to be bound for the entry.
     */
    public boolean isBoundable() {
        return true;
    }

    /**
     * The java: name the entry is bound under: "java:comp/env/jdbc/ds" for "jdbc/ds", or
     * "java:app/env/jdbc/ds" in an application's environment; a java: name is kept.
     */
    public String getBindName() {
        if (name.startsWith("java:")) {
            return name;
        }
        return (definedApplication ? "java:app/env/" : "java:comp/env/") + name;
    }

    /**
     * The name a lookup or an injection of the entry goes to: the lookup name if there is one,
     * else the bind name.
     */
    public String getJndiExportName() {
        return lookupName != null && lookupName.length() > 0 ? lookupName : getBindName();
    }

    /**
     * The object to bind under the bind name, or null for nothing.
     */
    public abstract Object getBindingObject(EnvironmentContext context) throws EnvironmentException;

    /**
     * The object a lookup of the entry gives, for injection.
     */
    public Object getBoundObject(Context context) throws NamingException {
        return context.lookup(getBindName());
    }

    /**
     * The export name the mapping gives this entry's name, or null.
     */
    protected String getMatchingJndiName(JndiRefType mapping) {
        if (mapping != null) {
            for (JndiInfoType info : mapping.getJndiInfo()) {
                if (name.equals(info.getRefName())) {
                    return info.getExportName();
                }
            }
        }
        return null;
    }

    public String toString() {
        return getClass().getSimpleName() + "[" + getBindName() + "]";
    }
}
