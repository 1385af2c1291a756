package jeus.container.namingenv;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.naming.LinkRef;

import jeus.container.ExecutionModule;
import jeus.ejb.EJBUtils;
import jeus.util.StringUtil;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_EJB12;

/**
 * Reference to an EJB. It is bound as a LinkRef to a JNDI name resolved from a mapping, a mapped
 * name, or the ejb-link or interface.
 */
public class EjbRef
        extends EnvRef {

    // the jndi name of ejb link or ejb module name (ejb-link)
    protected String beanName;

    // java type (ejb remote home or remote interface, ejb-ref-type)
    // could be null if <ejb-link> is set
    protected Class beanInterface;

    // remote or local, home or remote interface
    protected Boolean isHome;

    // the flag indicating this ref is specified in remote side of deployment descriptor
    protected Boolean isRemote;


    public EjbRef(String name) {
        super(name);
    }

    public EjbRef(String name, String beanName, Class beanInterface) {
        super(name);
        this.beanName = beanName;
        this.beanInterface = beanInterface;

        // setIsHome needs beanInterface. A null interface here throws NullPointerException from
        // isAssignableFrom.
        setIsHome();
    }

    public String getBeanName() {
        return beanName;
    }

    public Class getBeanInterface() {
        return beanInterface;
    }

    private void setIsHome() {
        if (EJBHome.class.isAssignableFrom(beanInterface) ||
                EJBLocalHome.class.isAssignableFrom(beanInterface))
            isHome = true;
        else
            isHome = false;
    }

    public Boolean isHome() {
        return isHome;
    }

    /**
     * Null until setRemote is called. That null is passed unchanged to the module's JNDI name
     * lookup.
     */
    public Boolean isRemote() {
        return isRemote;
    }

    public void setRemote(boolean remote) {
        this.isRemote = remote;
    }

    public void setType(Class type) {
        // Only the first type is kept, and isHome is derived from it. An interface from the
        // constructor is never replaced.
        if (beanInterface == null) {
            beanInterface = type;
            setIsHome();
        }
    }

    public void setEjbLink(String ejblink) {
        this.beanName = ejblink;
    }

    public Object getBindingObject(EnvironmentContext context)
            throws EnvironmentException {
        String jndiName = getJndiName(context);
        // An unresolvable name is an error, not a skipped binding.
        if (jndiName == null) {
            if (logger.isLoggable(JeusMessage_EJB12._9102_LEVEL)) {
                logger.log(JeusMessage_EJB12._9102_LEVEL, JeusMessage_EJB12._9102, name);
            }
            throw new EnvironmentException(JeusMessageBundles.getMessage(JeusMessage_EJB12._9102, name));
        }
        return new LinkRef(jndiName);
    }

    public String getJndiName(EnvironmentContext context) {
        // jndi name specified in the deployment descriptor
        String jndiName = getMappedJndiName(context.getEnvironmentMapping());
        if (jndiName == null) {
            jndiName = mappedName;
        }

        // if jndiName is a java: name, use it as its internal name directly, otherwise use the original jndiName
        if (jndiName != null) {
            // A java: name is used as it is, with no home or remote conversion.
            if (jndiName.startsWith("java:")) { // isInternalName
                return jndiName;
            }
            else {
                // convert the jndi name of original bean to the actual ejb jndi name
                if (beanInterface != null) {
                    // isHome is set whenever beanInterface is, since both the constructor and
                    // setType call setIsHome.
                    assert isHome != null;
                    jndiName = EJBUtils.getActualEjbJndiName(jndiName, !isHome, beanInterface.getName());
                    return jndiName;
                } else {
                    return jndiName;
                }
            }
        } else { // using default jndi name in server mode
            // Default names are derived only in server mode. Otherwise null is returned and
            // getBindingObject fails.
            if (context.isServerMode()) {
                ExecutionModule module = context.getModule();
                // try <ejb-link>
                if ((jndiName == null) && !StringUtil.isNullOrEmpty(beanName)) {
                    String intfName = (this.beanInterface == null) ?
                            null : beanInterface.getName();
                    jndiName = module.getEJBJndiNameFrom(beanName, intfName, isRemote);
                }
                // try the bean interface only
                if (jndiName == null && (beanInterface != null)) {
                    jndiName = module.getEJBJndiNameFrom("", beanInterface.getName(), isRemote);
                }
            }
        }
        return jndiName;
    }


    private String getMappedJndiName(JndiEnvironmentMappingGroup mapping) {
        return getMatchingJndiName(mapping.getEjbRefMapping());
    }
}
