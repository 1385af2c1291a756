/*
 * Bundles the reference lists of one descriptor element into one object, so that the processor
 * reads an application, a bean or an interceptor element through the same fields. The fields are
 * public and are set directly by whoever builds the group. No field is checked or defaulted here.
 * Each getter returns its stored list itself and not a copy, so a caller that changes a returned
 * list also changes the group.
 */
package jeus.container.namingenv;

import java.util.List;

import jeus.xml.binding.j2ee.DataSourceType;
import jeus.xml.binding.j2ee.EjbLocalRefType;
import jeus.xml.binding.j2ee.EjbRefType;
import jeus.xml.binding.j2ee.EnvEntryType;
import jeus.xml.binding.j2ee.LifecycleCallbackType;
import jeus.xml.binding.j2ee.MessageDestinationRefType;
import jeus.xml.binding.j2ee.MessageDestinationType;
import jeus.xml.binding.j2ee.PersistenceContextRefType;
import jeus.xml.binding.j2ee.PersistenceUnitRefType;
import jeus.xml.binding.j2ee.ResourceEnvRefType;
import jeus.xml.binding.j2ee.ResourceRefType;
import jeus.xml.binding.j2ee.ServiceRefType;

/**
 * The environment references one standard descriptor element (application, bean, interceptor,
 * ...) declares, gathered for {@link EnvironmentDescriptorProcessor}. A null list declares none.
 */
public class JndiEnvironmentRefsGroup {
    /**
     * The env-entry elements; SimpleEnvEntry turns each one into an entry.
     */
    public List<EnvEntryType> simpleEnvEntryList;
    public List<EjbRefType> ejbRefList;
    public List<EjbLocalRefType> ejbLocalRefList;
    public List<ServiceRefType> serviceRefList;
    public List<ResourceRefType> resourceRefList;
    public List<ResourceEnvRefType> resourceEnvRefList;
    public List<MessageDestinationRefType> messageDestinationRefList;
    public List<PersistenceContextRefType> persistenceContextRefList;
    public List<PersistenceUnitRefType> persistenceUnitRefList;
    /**
     * Message destinations and data sources are declarations that the element makes, not
     * references to something declared elsewhere.
     */
    public List<MessageDestinationType> messageDestinationList;
    public List<DataSourceType> dataSourceList;
    /**
     * The lifecycle callback lists name methods rather than references; a callback without its own
     * class resolves against componentClassName.
     */
    public List<LifecycleCallbackType> postConstructList;
    public List<LifecycleCallbackType> preDestroyList;
    /** the class lifecycle callbacks without a lifecycle-callback-class belong to */
    public String componentClassName;

    /**
     * Like every getter below, this returns the field as it stands, which may be null.
     */
    public List<EnvEntryType> getSimpleEnvEntryList() {
        return simpleEnvEntryList;
    }

    public List<EjbRefType> getEjbRefList() {
        return ejbRefList;
    }

    public List<EjbLocalRefType> getEjbLocalRefList() {
        return ejbLocalRefList;
    }

    public List<ServiceRefType> getServiceRefList() {
        return serviceRefList;
    }

    public List<ResourceRefType> getResourceRefList() {
        return resourceRefList;
    }

    public List<ResourceEnvRefType> getResourceEnvRefList() {
        return resourceEnvRefList;
    }

    public List<MessageDestinationRefType> getMessageDestinationRefList() {
        return messageDestinationRefList;
    }

    public List<PersistenceContextRefType> getPersistenceContextRefList() {
        return persistenceContextRefList;
    }

    public List<PersistenceUnitRefType> getPersistenceUnitRefList() {
        return persistenceUnitRefList;
    }

    public List<MessageDestinationType> getMessageDestinationList() {
        return messageDestinationList;
    }

    public List<DataSourceType> getDataSourceList() {
        return dataSourceList;
    }

    public List<LifecycleCallbackType> getPostConstructList() {
        return postConstructList;
    }

    public List<LifecycleCallbackType> getPreDestroyList() {
        return preDestroyList;
    }

    public String getComponentClassName() {
        return componentClassName;
    }
}
