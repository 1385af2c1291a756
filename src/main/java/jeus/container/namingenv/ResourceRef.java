/*
 * Builds the binding object of a resource-style reference in two ways. If the reference type is a
 * container object, the result is a plain LinkRef to the matching java:comp name. Otherwise it is
 * a PropertyLinkRef to an export name chosen by a fallback chain, and it carries the shareable and
 * authentication settings as properties that ResourceRefHelper reads back. The override methods
 * and setMsgDestinationLink must be called before getBindingObject for their values to take
 * effect.
 */
package jeus.container.namingenv;

import java.util.Properties;

import javax.annotation.Resource;
import javax.ejb.EJBContext;
import javax.ejb.TimerService;
import javax.enterprise.inject.spi.BeanManager;
import javax.naming.LinkRef;
import javax.transaction.TransactionSynchronizationRegistry;
import javax.transaction.UserTransaction;

import jeus.container.resource.ResourceRefHelper;
import jeus.jndi.JNSConstants;
import jeus.jndi.jns.common.PropertyLinkRef;

/**
 * A resource-ref, resource-env-ref, message-destination-ref or message-destination: a link to
 * the resource's JNDI name carrying the reference's sharing and sign-on settings. References
 * to the container's own objects (EJBContext, UserTransaction, TimerService, ...) link to
 * their java:comp names.
 */
public class ResourceRef extends EnvRef {
    /**
     * These defaults (container sign-on, shareable) match what ResourceRefHelper assumes when the
     * properties are absent.
     */
    private Resource.AuthenticationType authType = Resource.AuthenticationType.CONTAINER;
    private boolean shareable = true;
    private String msgDestinationLink;

    public ResourceRef(String name) {
        super(name);
    }

    public ResourceRef(String name, Class type) {
        super(name);
        this.type = type;
    }

    public Class getType() {
        return type;
    }

    public void overrideAuthType(Resource.AuthenticationType authType) {
        this.authType = authType;
    }

    public void overrideShareable(boolean shareable) {
        this.shareable = shareable;
    }

    public void setMsgDestinationLink(String msgDestinationLink) {
        this.msgDestinationLink = msgDestinationLink;
    }

    /**
     * The export name is, in this order: the runtime descriptor's mapping, the mapped name, the
     * destination a message-destination-link names, or else the reference name itself.
     */
    public Object getBindingObject(EnvironmentContext context) {
        // The type is checked first, so a container object ignores every mapping, the mapped name
        // and the sharing settings.
        String containerName = getContainerObjectName(type);
        if (containerName != null) {
            return new LinkRef(containerName);
        }
        JndiEnvironmentMappingGroup mapping = context.getEnvironmentMapping();
        // The four runtime mapping groups are tried in a fixed order, and the first one that gives
        // a non-null name wins.
        String exportName = getMatchingJndiName(mapping.getResRefMapping());
        if (exportName == null) {
            exportName = getMatchingJndiName(mapping.getResEnvMapping());
        }
        if (exportName == null) {
            exportName = getMatchingJndiName(mapping.getMessageDistinationRefMapping());
        }
        if (exportName == null) {
            exportName = getMatchingJndiName(mapping.getMessageDistinationMapping());
        }
        if (exportName == null) {
            exportName = mappedName;
        }
        // The message-destination-link is resolved only when a module is present; without one the
        // chain falls through to the reference name.
        if (exportName == null && msgDestinationLink != null && context.getModule() != null) {
            exportName = context.getModule().getMessageDestinationJndiNameWithLink(msgDestinationLink);
        }
        if (exportName == null) {
            // For example, a reference named "jms/Orders" that has no mapping, mapped name or link
            // is exported as "jms/Orders".
            exportName = name;
        }
        Properties properties = new Properties();
        // The values are stored as the text "true"/"false" and as the enum constant's name, which
        // are the forms fetchShareable and fetchAppAuth parse.
        properties.setProperty(ResourceRefHelper.SHAREABLE, String.valueOf(shareable));
        properties.setProperty(ResourceRefHelper.AUTHENTICATION_TYPE, authType.name());
        return new PropertyLinkRef(exportName, properties);
    }

    /**
     * The java:comp name of an object the container provides, or null.
     */
    private static String getContainerObjectName(Class type) {
        if (type == null) {
            return null;
        } else if (EJBContext.class.isAssignableFrom(type)) {
            return JNSConstants.EJBCONTEXT_URL;
        } else if (type == UserTransaction.class) {
            return JNSConstants.USERTRANSACTION_URL;
        } else if (type == TimerService.class) {
            return JNSConstants.TIMERSERVICE_URL;
        } else if (type == TransactionSynchronizationRegistry.class) {
            return JNSConstants.TSR_URL;
        } else if (type == BeanManager.class) {
            return JNSConstants.BEAN_MANAGER_URL;
        } else if (type.getName().equals("org.omg.CORBA.ORB")) {
            return JNSConstants.ORB_URL;
        }
        return null;
    }
}
