/*
 * Turns the environment-reference section of a Java EE deployment descriptor into entries of a
 * NamingEnvironment. process stores the descriptor group, then walks each reference category in a
 * fixed sequence. Each category looks up an existing entry under the bind name from getBindName,
 * reuses it when it is the same kind and fails when the kinds clash, then overlays the
 * descriptor's settings, records injection targets and hands the entry to the environment.
 * Lifecycle callback methods and data sources are added after all references. The static
 * getSimpleEnvType and getSimpleEnvValue helpers convert env-entry type names and text values and
 * also work on their own.
 */
package jeus.container.namingenv;

import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceContextType;

import jeus.container.util.IntrospectionUtil;
import jeus.deploy.InvalidDescriptorException;
import jeus.descriptor.bind.DatabaseResourceJaxbHelper;
import jeus.jdbc.datasource.DBDataSourceException;
import jeus.jdbc.info.JDBCConnectionPoolInfo;
import jeus.management.j2ee.ClientSideDeploymentContext;
import jeus.xml.binding.j2ee.DataSourceType;
import jeus.xml.binding.j2ee.EjbLocalRefType;
import jeus.xml.binding.j2ee.EjbRefType;
import jeus.xml.binding.j2ee.EnvEntryType;
import jeus.xml.binding.j2ee.FullyQualifiedClassType;
import jeus.xml.binding.j2ee.InjectionTargetType;
import jeus.xml.binding.j2ee.LifecycleCallbackType;
import jeus.xml.binding.j2ee.MessageDestinationRefType;
import jeus.xml.binding.j2ee.MessageDestinationType;
import jeus.xml.binding.j2ee.PersistenceContextRefType;
import jeus.xml.binding.j2ee.PersistenceUnitRefType;
import jeus.xml.binding.j2ee.PropertyType;
import jeus.xml.binding.j2ee.ResourceEnvRefType;
import jeus.xml.binding.j2ee.ResourceRefType;
import jeus.xml.binding.j2ee.ServiceRefType;

/**
 * Holds one descriptor group at a time in descriptorEnvRefs; each process call replaces the group
 * but keeps adding to the same environment.
 */
public class EnvironmentDescriptorProcessor {
    /**
     * Compared by exact, untrimmed equals against res-auth; any value other than
     * RES_AUTH_APPLICATION maps to container authentication.
     */
    public static final String RES_AUTH_APPLICATION = "Application";
    public static final String RES_AUTH_CONTAINER = "Container";

    /**
     * Only RES_SHARING_SCOPE_UNSHAREABLE is tested; any other res-sharing-scope text makes the
     * resource shareable.
     */
    public static final String RES_SHARING_SCOPE_UNSHAREABLE = "Unshareable";
    public static final String RES_SHARING_SCOPE_SHAREABLE = "Shareable";

    /**
     * Instance methods resolve every descriptor class name (reference types, injection targets,
     * callback classes) through this loader, not the thread context loader.
     */
    protected ClassLoader loader;
    protected NamingEnvironment env;

    /**
     * Assigned by process and read by every processX method, so those methods must not run before
     * process sets it.
     */
    protected JndiEnvironmentRefsGroup descriptorEnvRefs;
    
    /**
     * Selects the java:app/env/ prefix instead of java:comp/env/ in getBindName for names that
     * don't already start with java:.
     */
    private boolean definedApplicationDD = false;

    /**
     * A null env is replaced by a fresh NamingEnvironment, so getNamingEnvironment returns an
     * environment in both cases.
     */
    public EnvironmentDescriptorProcessor(NamingEnvironment env, ClassLoader loader) {
        if (env == null) {
            this.env = new NamingEnvironment();
        } else {
            this.env = env;
        }

        this.loader = loader;
    }

    public NamingEnvironment getNamingEnvironment() {
        return env;
    }

    /**
     * Order matters: a name bound by an earlier category makes a later category with the same name
     * fail with the duplicate-entry error. For example, a simple env-entry "x" followed by an
     * ejb-ref "x" fails, while two references of the same kind share one entry. References come
     * before callbacks, and data sources come last.
     */
    public void process(JndiEnvironmentRefsGroup group) throws InvalidDescriptorException {
        this.descriptorEnvRefs = group;

        processSimpleEnvEntries();
        processEjbRefs();
        processServiceRefs();
        processResourceRefs();
        processResourceEnvRefs();
        processMessageDestiantionRefs();
        processMessageDestiantions();
        processPersistenceContextRefs();
        processPersistenceUnitRefs();

        processPostConstructCallbacks();
        processPreDestroyCallbacks();

        processDataSources();

    }

    /**
     * Every descriptor-declared reference passes through here and is flagged global scope before
     * it goes to env.addEntryIfAbsent; data sources bypass this and use addEntryForcibly.
     */
    private void addEntry(EnvRef entry) {
        entry.setGlobalScope(true);
        env.addEntryIfAbsent(entry);
    }

    /**
     * Handles env-entry elements in this order: reuse of an existing SimpleEnvEntry, type
     * override, injection targets, then value conversion.
     */
    private void processSimpleEnvEntries() throws InvalidDescriptorException {
        List<EnvEntryType> simpleEnvList = descriptorEnvRefs.getSimpleEnvEntryList();
        if (simpleEnvList == null) {
            return;
        }

        SimpleEnvEntry entry = null;
        Class type = null;

        for (EnvEntryType envEntry : simpleEnvList) {
            // Names are trimmed, so "  x " and "x" map to the same bind name, java:comp/env/x.
            String name = envEntry.getEnvEntryName().getValue().trim();
            String lookupName = null;
            if (envEntry.isSetLookupName())
            	lookupName = envEntry.getLookupName().getValue().trim();
            // The lookup uses the fully prefixed bind name, while a new entry is created with the
            // bare descriptor name.
            String jndiExportName = getBindName(name);
            EnvRef existing = env.getEntry(jndiExportName);
            if (existing == null) {
                entry = new SimpleEnvEntry(name);
            } else if (existing instanceof SimpleEnvEntry) {
                entry = (SimpleEnvEntry) existing;
                // the existing entry takes the name given in the descriptor
                if (entry.getName() == null || entry.getName().equals(name) == false)
                	entry.setName(name);
            } else {
                throwDuplicateEntryException(name);
            }

            // The lookup name is only written when the descriptor has one, so a value already on a
            // reused entry survives otherwise.
            if (envEntry.isSetLookupName())
            	entry.setLookupName(lookupName);
            // type starts from the reused entry's type; an explicit env-entry-type replaces it,
            // and whatever overrideType returns is the type used to match injection members.
            type = entry.getType();
            if (envEntry.isSetEnvEntryType()) {
                String typeName = envEntry.getEnvEntryType().getValue().trim();
                type = entry.overrideType(getSimpleEnvType(typeName, loader));
            }

            // Injection targets are handled before the value. When no type is known yet,
            // processInjectionTarget can set the entry's type from the target, and
            // getSimpleEnvValue below needs that type.
            List<InjectionTargetType> injTargetList = envEntry.getInjectionTarget();
            processInjectionTarget(injTargetList, entry, type);

            // The value text is not trimmed. With type Integer, " 5" fails as Invalid format,
            // whereas "5" yields Integer 5.
            if (envEntry.isSetEnvEntryValue()) {
                String envValue = envEntry.getEnvEntryValue().getValue();
                entry.setValue(getSimpleEnvValue(entry.getType(), envValue, loader));
            }

            addEntry(entry);
        }
    }
    
    /**
     * ejb-ref elements become remote references and ejb-local-ref elements become local ones; both
     * loops follow the same merge rules but read different descriptor elements.
     */
    private void processEjbRefs() throws InvalidDescriptorException {
        List<EjbRefType> ejbRefList = descriptorEnvRefs.getEjbRefList();
        if (ejbRefList != null) {
            for (EjbRefType ejbRef : ejbRefList) {
                String name = ejbRef.getEjbRefName().getValue().trim();
                EjbRef entry = null;
                Class type = null;
                String lookupName = null;
                if (ejbRef.isSetLookupName())
                	lookupName = ejbRef.getLookupName().getValue().trim();
                
                String jndiExportName = getBindName(name);
                EnvRef existing = env.getEntry(jndiExportName);
                if (existing == null) {
                    entry = new EjbRef(name);
                } else if (existing instanceof EjbRef) {
                    entry = (EjbRef) existing;
                } else {
                    throwDuplicateEntryException(name);
                }
                
                if (ejbRef.isSetLookupName())
                	entry.setLookupName(lookupName);

                Class homeCls = null;
                // An empty home class string is skipped rather than loaded, which leaves homeCls
                // null; a class that can't be loaded becomes InvalidDescriptorException.
                if (ejbRef.isSetHome()) {
                    String cls = ejbRef.getHome().getValue().trim();

                    if (cls.length() != 0) {
                        try {
                            homeCls = loader.loadClass(cls);
                        } catch (ClassNotFoundException ex) {
                            throw new InvalidDescriptorException(ex);
                        }
                    }
                }

                Class interfaceCls = null;
                if (ejbRef.isSetRemote()) {
                    String cls = ejbRef.getRemote().getValue().trim();

                    if (cls.length() != 0) {
                        try {
                            interfaceCls = loader.loadClass(cls);
                        } catch (ClassNotFoundException ex) {
                            throw new InvalidDescriptorException(ex);
                        }
                    }
                }

                // The home class wins over the business interface. If both home and remote are
                // given, the entry type and the injection type become the home class; if neither
                // is given, injection uses the reused entry's bean interface.
                type = entry.getBeanInterface();
                Class givenType = homeCls != null ? homeCls : interfaceCls;

                if (givenType != null) {
                    entry.setType(givenType);
                    type = givenType;
                }

                // Set unconditionally, so a reused entry previously marked local becomes remote
                // here.
                entry.setRemote(true);
                if (ejbRef.isSetEjbLink()) {
                    String ejblink = ejbRef.getEjbLink().getValue().trim();
                    entry.setEjbLink(ejblink);
                }
                if (ejbRef.isSetMappedName()) {
                    String mappedName = ejbRef.getMappedName().getValue().trim();
                    entry.setMappedName(mappedName);
                }

                List<InjectionTargetType> injTargetList = ejbRef.getInjectionTarget();
                processInjectionTarget(injTargetList, entry, type);
                addEntry(entry);
            }
        }

        List<EjbLocalRefType> ejbLocalRefList = descriptorEnvRefs.getEjbLocalRefList();
        if (ejbLocalRefList != null) {
            for (EjbLocalRefType ejbRef : ejbLocalRefList) {
                String name = ejbRef.getEjbRefName().getValue().trim();
                EjbRef entry = null;
                Class type = null;
                String lookupName = null;
                
                // Unlike the remote loop, this loop reads the lookup name only inside the
                // isSetLookupName check below.
                EnvRef existing = env.getEntry(getBindName(name));
                if (existing == null) {
                    entry = new EjbRef(name);
                } else if (existing instanceof EjbRef) {
                    entry = (EjbRef) existing;
                } else {
                    throwDuplicateEntryException(name);
                }

                if (ejbRef.isSetLookupName()) {
                    lookupName = ejbRef.getLookupName().getValue().trim();
                    entry.setLookupName(lookupName);
                }
                Class homeCls = null;
                if (ejbRef.isSetLocalHome()) {
                    String cls = ejbRef.getLocalHome().getValue().trim();

                    if (cls.length() != 0) {
                        try {
                            homeCls = loader.loadClass(cls);
                        } catch (ClassNotFoundException ex) {
                            throw new InvalidDescriptorException(ex);
                        }
                    }
                }

                Class interfaceCls = null;
                if (ejbRef.isSetLocal()) {
                    String cls = ejbRef.getLocal().getValue().trim();

                    if (cls.length() != 0) {
                        try {
                            interfaceCls = loader.loadClass(cls);
                        } catch (ClassNotFoundException ex) {
                            throw new InvalidDescriptorException(ex);
                        }
                    }
                }

                type = entry.getBeanInterface();
                Class givenType = homeCls != null ? homeCls : interfaceCls;

                if (givenType != null) {
                    entry.setType(givenType);
                    type = givenType;
                }

                // Local references always end up non-remote, even when they reuse an entry that
                // was remote.
                entry.setRemote(false);
                if (ejbRef.isSetEjbLink()) {
                    String ejblink = ejbRef.getEjbLink().getValue().trim();
                    entry.setEjbLink(ejblink);
                }
                if (ejbRef.isSetMappedName()) {
                    String mappedName = ejbRef.getMappedName().getValue().trim();
                    entry.setMappedName(mappedName);
                }

                List<InjectionTargetType> injTargetList = ejbRef.getInjectionTarget();
                processInjectionTarget(injTargetList, entry, type);
                addEntry(entry);
            }
        }
    }
    
    /**
     * res-type is loaded and set on the entry, while res-auth and res-sharing-scope only change
     * the entry when the descriptor sets them.
     */
    private void processResourceRefs() throws InvalidDescriptorException {
        List<ResourceRefType> resRefList = descriptorEnvRefs.getResourceRefList();
        if (resRefList == null) {
            return;
        }

        ResourceRef entry = null;
        Class type = null;

        for (ResourceRefType ref : resRefList) {
            String name = ref.getResRefName().getValue().trim();
            String lookupName = null;
            if (ref.isSetLookupName())
            	lookupName = ref.getLookupName().getValue().trim();
            String jndiExportName = getBindName(name);
            EnvRef existing = env.getEntry(jndiExportName);
            if (existing == null) {
                entry = new ResourceRef(name);
            } else if (existing instanceof ResourceRef) {
                entry = (ResourceRef) existing;
            } else {
                throwDuplicateEntryException(name);
            }
            
            if (ref.isSetLookupName())
            	entry.setLookupName(lookupName);

            // Without res-type, the reused entry's type, possibly null, goes to injection
            // processing, which then takes the type from the first target.
            type = entry.getType();
            if (ref.isSetResType()) {
                String cls = ref.getResType().getValue().trim();

                try {
                    // A res-type that can't be loaded fails the whole descriptor rather than being
                    // skipped.
                    type = loader.loadClass(cls);
                    entry.setType(type);
                } catch (ClassNotFoundException ex) {
                    throw new InvalidDescriptorException(ex);
                }
            }

            // res-auth "Application" gives APPLICATION; "application" and "Container" both give
            // CONTAINER, because the test is exact and case-sensitive.
            if (ref.isSetResAuth()) {
                if (ref.getResAuth().getValue().equals(RES_AUTH_APPLICATION)) {
                    entry.overrideAuthType(Resource.AuthenticationType.APPLICATION);
                } else {
                    entry.overrideAuthType(Resource.AuthenticationType.CONTAINER);
                }
            }

            // "Unshareable" makes the resource unshareable; "Shareable" or any other text makes it
            // shareable.
            if (ref.isSetResSharingScope()) {
                if (ref.getResSharingScope().getValue().equals(RES_SHARING_SCOPE_UNSHAREABLE)) {
                    entry.overrideShareable(false);
                } else {
                    entry.overrideShareable(true);
                }
            }

            if (ref.isSetMappedName()) {
                entry.setMappedName(ref.getMappedName().getValue().trim());
            }

            List<InjectionTargetType> injTargetList = ref.getInjectionTarget();
            processInjectionTarget(injTargetList, entry, type);

            addEntry(entry);
        }
    }

    /**
     * resource-env-ref elements also become ResourceRef entries, so a resource-ref and a
     * resource-env-ref with the same name share one entry instead of clashing.
     */
    private void processResourceEnvRefs() throws InvalidDescriptorException {
        List<ResourceEnvRefType> resRefList = descriptorEnvRefs.getResourceEnvRefList();
        if (resRefList == null) {
            return;
        }

        ResourceRef entry = null;
        Class type = null;

        for (ResourceEnvRefType ref : resRefList) {
            String name = ref.getResourceEnvRefName().getValue().trim();
            String lookupName = null;
            if (ref.isSetLookupName())
            	lookupName = ref.getLookupName().getValue().trim();
            String jndiExportName = getBindName(name);
            EnvRef existing = env.getEntry(jndiExportName);
            if (existing == null) {
                entry = new ResourceRef(name);
            } else if (existing instanceof ResourceRef) {
                entry = (ResourceRef) existing;
            } else {
                throwDuplicateEntryException(name);
            }

            if (ref.isSetLookupName())
            	entry.setLookupName(lookupName);

            type = entry.getType();
            if (ref.isSetResourceEnvRefType()) {
                String cls = ref.getResourceEnvRefType().getValue().trim();

                try {
                    type = loader.loadClass(cls);
                    entry.setType(type);
                } catch (ClassNotFoundException ex) {
                    throw new InvalidDescriptorException(ex);
                }
            }

            if (ref.isSetMappedName()) {
                entry.setMappedName(ref.getMappedName().getValue().trim());
            }

            List<InjectionTargetType> injTargetList = ref.getInjectionTarget();
            processInjectionTarget(injTargetList, entry, type);

            addEntry(entry);
        }
    }

    /**
     * message-destination-ref elements are stored as ResourceRef too, with the
     * message-destination-link added. They therefore merge with resource-ref and resource-env-ref
     * entries of the same name.
     */
    private void processMessageDestiantionRefs() throws InvalidDescriptorException {
        List<MessageDestinationRefType> resRefList = descriptorEnvRefs.getMessageDestinationRefList();
        if (resRefList == null) {
            return;
        }

        ResourceRef entry = null;
        Class type = null;

        for (MessageDestinationRefType ref : resRefList) {
            String name = ref.getMessageDestinationRefName().getValue().trim();
            String lookupName = null;
            if (ref.isSetLookupName())
            	lookupName = ref.getLookupName().getValue().trim();
            String jndiExportName = getBindName(name);
            EnvRef existing = env.getEntry(jndiExportName);
            if (existing == null) {
                entry = new ResourceRef(name);
            } else if (existing instanceof ResourceRef) {
                entry = (ResourceRef) existing;
            } else {
                throwDuplicateEntryException(name);
            }

            if (ref.isSetLookupName())
            	entry.setLookupName(lookupName);

            type = entry.getType();
            if (ref.isSetMessageDestinationType()) {
                String cls = ref.getMessageDestinationType().getValue().trim();

                try {
                    type = loader.loadClass(cls);
                    entry.setType(type);
                } catch (ClassNotFoundException ex) {
                    throw new InvalidDescriptorException(ex);
                }
            }

            if (ref.isSetMessageDestinationLink()) {
                String destinationLink = ref.getMessageDestinationLink().getValue().trim();
                entry.setMsgDestinationLink(destinationLink);
            }

            if (ref.isSetMappedName()) {
                entry.setMappedName(ref.getMappedName().getValue().trim());
            }

            List<InjectionTargetType> injTargetList = ref.getInjectionTarget();
            processInjectionTarget(injTargetList, entry, type);

            addEntry(entry);
        }
    }

    /**
     * message-destination elements get a ResourceRef with only the lookup and mapped names. No
     * injection processing runs for them, so changeInjectionInfo is not called either.
     */
    private void processMessageDestiantions() throws InvalidDescriptorException {
        List<MessageDestinationType> msgDestList = descriptorEnvRefs.getMessageDestinationList();
        if (msgDestList == null) {
            return;
        }

        ResourceRef entry = null;

        for (MessageDestinationType ref : msgDestList) {
            String name = ref.getMessageDestinationName().getValue().trim();
            String lookupName = null;
            if (ref.isSetLookupName())
            	lookupName = ref.getLookupName().getValue().trim();
            String jndiExportName = getBindName(name);
            EnvRef existing = env.getEntry(jndiExportName);
            if (existing == null) {
                entry = new ResourceRef(name);
            } else if (existing instanceof ResourceRef) {
                entry = (ResourceRef) existing;
            } else {
                throwDuplicateEntryException(name);
            }

            if (ref.isSetLookupName())
            	entry.setLookupName(lookupName);

            if (ref.isSetMappedName()) {
                String mappedName = ref.getMappedName().getValue().trim();
                entry.setMappedName(mappedName);
            }

            addEntry(entry);
        }
    }

    /**
     * For persistence-context-ref elements, injection members are always matched against
     * EntityManager, whatever type the entry held before.
     */
    private void processPersistenceContextRefs() throws InvalidDescriptorException {
        List<PersistenceContextRefType> resRefList = descriptorEnvRefs.getPersistenceContextRefList();
        if (resRefList == null) {
            return;
        }

        PersistenceContextRef entry = null;

        for (PersistenceContextRefType ref : resRefList) {
            String name = ref.getPersistenceContextRefName().getValue().trim();

            String jndiExportName = getBindName(name);
            EnvRef existing = env.getEntry(jndiExportName);
            if (existing == null) {
                entry = new PersistenceContextRef(name);
            } else if (existing instanceof PersistenceContextRef) {
                entry = (PersistenceContextRef) existing;
            } else {
                throwDuplicateEntryException(name);
            }

            if (ref.isSetPersistenceUnitName()) {
                String unitName = ref.getPersistenceUnitName().getValue().trim();
                entry.overrideUnitName(unitName);
            }

            if (ref.isSetPersistenceContextType()) {
                // Only the exact text "Extended" selects EXTENDED; any other set value, such as
                // "extended", selects TRANSACTION.
                if (ref.getPersistenceContextType().getValue().equals("Extended")) {
                    entry.overrideType(PersistenceContextType.EXTENDED);
                } else {
                    entry.overrideType(PersistenceContextType.TRANSACTION);
                }
            }

            // Properties are collected into a new map and applied in one override call, with names
            // and values trimmed. When a name repeats, the later value wins because HashMap.put
            // replaces the earlier one.
            if (ref.isSetPersistenceProperty()) {
                Map<String, String> properties = new HashMap<String, String>();
                for (PropertyType property : ref.getPersistenceProperty()) {
                    properties.put(property.getName().getValue().trim(), property.getValue().getValue().trim());
                }
                entry.overrideProperties(properties);
            }

            Class type = EntityManager.class;
            List<InjectionTargetType> injTargetList = ref.getInjectionTarget();
            processInjectionTarget(injTargetList, entry, type);

            addEntry(entry);
        }
    }

    /**
     * For persistence-unit-ref elements, injection members are always matched against
     * EntityManagerFactory.
     */
    private void processPersistenceUnitRefs() throws InvalidDescriptorException {
        List<PersistenceUnitRefType> resRefList = descriptorEnvRefs.getPersistenceUnitRefList();
        if (resRefList == null) {
            return;
        }

        PersistenceUnitRef entry = null;
        Class type = null;

        for (PersistenceUnitRefType ref : resRefList) {
            String name = ref.getPersistenceUnitRefName().getValue().trim();

            String jndiExportName = getBindName(name);
            EnvRef existing = env.getEntry(jndiExportName);
            if (existing == null) {
                entry = new PersistenceUnitRef(name);
            } else if (existing instanceof PersistenceUnitRef) {
                entry = (PersistenceUnitRef) existing;
            } else {
                throwDuplicateEntryException(name);
            }

            if (ref.isSetPersistenceUnitName()) {
                String unitName = ref.getPersistenceUnitName().getValue().trim();
                entry.overrideUnitName(unitName);
            }

            type = EntityManagerFactory.class;
            List<InjectionTargetType> injTargetList = ref.getInjectionTarget();
            processInjectionTarget(injTargetList, entry, type);

            addEntry(entry);
        }
    }

    /**
     * Runs only when a client-side deployment context is current. With no context, or with no
     * data-source elements, the method returns and the descriptor's data sources are ignored.
     */
    private void processDataSources() throws InvalidDescriptorException {
        ClientSideDeploymentContext deploymentContext = ClientSideDeploymentContext.ClientSideCurrentContext();
        if (deploymentContext == null) {
            return;
        }

        List<DataSourceType> dataSources = descriptorEnvRefs.getDataSourceList();
        if ((dataSources == null) || (dataSources.isEmpty())) {
            return;
        }

        DataSourceEnvRef entry = null;
        for (DataSourceType dataSourceType : dataSources) {
            try {
                // Each data-source element becomes pool info under a prefix the context derives
                // from env. The entry is keyed by the pool's own JNDI export name rather than by
                // getBindName, and addEntryForcibly is used instead of addEntry, so the entry is
                // not flagged global scope here.
                JDBCConnectionPoolInfo poolInfo = DatabaseResourceJaxbHelper.getJDBCConnectionPoolInfoInXml(deploymentContext.getDataSourceIdPrefix(env), dataSourceType);
                entry = new DataSourceEnvRef(poolInfo.getJndiExportName(), poolInfo);
                env.addEntryForcibly(entry);

            } catch (DBDataSourceException e) {
                // Conversion stops at the first data source that fails; entries added for earlier
                // ones stay in the environment.
                throw new InvalidDescriptorException(e);
            }
        }
    }

    /**
     * A service class is required: either one already on a reused entry or one loaded from
     * service-interface; otherwise processing fails.
     */
    private void processServiceRefs() throws InvalidDescriptorException {
        List<ServiceRefType> serviceRefList = descriptorEnvRefs.getServiceRefList();
        if (serviceRefList == null) {
            return;
        }

        ServiceRef entry = null;
        Class type = null;

        for (ServiceRefType ref : serviceRefList) {
            String name = ref.getServiceRefName().getValue().trim();
            String lookupName = null;
            if (ref.isSetLookupName())
            	lookupName = ref.getLookupName().getValue().trim();
            String jndiExportName = getBindName(name);
            EnvRef existing = env.getEntry(jndiExportName);
            if (existing == null) {
                entry = new ServiceRef(name);
            } else if (existing instanceof ServiceRef) {
                entry = (ServiceRef) existing;
            } else {
                throwDuplicateEntryException(name);
            }
            // The whole descriptor element is handed to the entry before any single field is set
            // from it.
            entry.setServiceStdDd(ref);

            Class serviceClass = entry.getServiceClass();
            if (ref.isSetServiceInterface()) {
                String cls = ref.getServiceInterface().getValue().trim();

                try {
                    serviceClass = loader.loadClass(cls);
                    entry.setServiceClass(serviceClass);
                } catch (ClassNotFoundException ex) {
                    throw new InvalidDescriptorException(ex);
                }
            }

            // A new entry with no service-interface has no service class and fails here, with the
            // entry name in the message.
            if (serviceClass == null) {
                throw new InvalidDescriptorException("<service-interface> should be given in environment entry " + name);
            }

            // service-ref-type sets the injection type; without it the reused entry's type,
            // possibly null, is used.
            type = entry.getType();
            if (ref.isSetServiceRefType()) {
                String cls = ref.getServiceRefType().getValue().trim();

                try {
                    type = loader.loadClass(cls);
                    entry.setType(type);
                } catch (ClassNotFoundException ex) {
                    throw new InvalidDescriptorException(ex);
                }
            }

            if (ref.isSetWsdlFile()) {
                entry.setWsdlLocation(ref.getWsdlFile().getValue().trim());
            }

            if (ref.isSetMappedName()) {
                entry.setMappedName(ref.getMappedName().getValue().trim());
            }
            
            // Here the lookup name is applied after the WSDL and mapped names, just before handler
            // chains; it is still only written when present.
            if (ref.isSetLookupName())
            	entry.setLookupName(lookupName);

            // Any exception from handler-chain processing, checked or unchecked, is wrapped as
            // InvalidDescriptorException.
            if (ref.isSetHandlerChains()) {
                try {
                    entry.processHandlerChains(ref.getHandlerChains(), env);
                } catch (Exception e) {
                    throw new InvalidDescriptorException(e);
                }
            }
            List<InjectionTargetType> injTargetList = ref.getInjectionTarget();

            processInjectionTarget(injTargetList, entry, type);

            addEntry(entry);
        }
    }

    /**
     * Registers one InjectionInfo per injection target, each carrying the entry's JNDI export
     * name. With no targets, it instead updates injection infos already registered under the
     * entry's name.
     */
    private void processInjectionTarget(List<InjectionTargetType> injTargetList, EnvRef entry, Class type) throws InvalidDescriptorException {

        if (injTargetList != null && injTargetList.size() > 0) {
            for (InjectionTargetType injectionTarget : injTargetList) {
                try {
                	InjectionInfo injection = composeInjectionInfoFrom(entry, injectionTarget, type);
                    env.addInjectionInfo(injection);
                    injection.setJndiExportName(entry.getJndiExportName());
                    // When no type was known, the type reported by the first InjectionInfo becomes
                    // the entry type and is passed on to match the remaining targets. For example,
                    // with two targets and type null, the second target's setter is looked up
                    // using the first target's type.
                    if (type == null) {
                        type = injection.getTargetType();
                        entry.setType(type);
                    }
                } catch (Exception ex) {
                    throw new InvalidDescriptorException(ex);
                }
            }
        } else {
            changeInjectionInfo(entry);
        }
    }

    /**
     * Loads the target class through loader and resolves the member. The InjectionInfo receives
     * the entry's lookup name and bare name, not its bind name.
     */
    private InjectionInfo composeInjectionInfoFrom(EnvRef entry, InjectionTargetType injectionTarget, Class propertyType) throws Exception {

        String className = injectionTarget.getInjectionTargetClass().getValue();
        String propertyName = injectionTarget.getInjectionTargetName().getValue();
        Class cls = loader.loadClass(className);
        Member member = getPropertyMember(cls, propertyName, propertyType);

        return new InjectionInfo(entry.getLookupName(), entry.getName(), member);
    }

	/**
	 * Used for references that have no descriptor injection targets. When the entry has a
	 * non-empty lookup name, injections registered earlier under the same name are pointed at it;
	 * otherwise they are left untouched.
	 */
	private void changeInjectionInfo(EnvRef entry) {
		String envName = entry.getName();
        List<InjectionInfo> injectionInfoList = env.getInjectionInfoListForName(envName);
        if (injectionInfoList != null && injectionInfoList.size() > 0) {
        	for (InjectionInfo injectionInfo : injectionInfoList) {
        		String lookupName = entry.getLookupName();
        		if (lookupName != null && !lookupName.equals(""))
            		injectionInfo.setJndiExportName(lookupName);
        	}
        }
	}

    /**
     * Prefers a setter that IntrospectionUtil finds for the given type. Otherwise it falls back to
     * a field declared directly on cls, since getDeclaredField ignores inherited fields. If
     * neither exists, it throws a RuntimeException naming the class and property.
     */
    private static Member getPropertyMember(Class cls, String propertyName, Class propertyType) {
        Method method = IntrospectionUtil.getSetterMethod(cls, propertyName, propertyType);
        if (method != null) {
            return method;
        }

        try {
            return cls.getDeclaredField(propertyName);
        } catch (java.lang.NoSuchFieldException e) {
            throw new RuntimeException("There is no field or setter method - " + cls.getName() + '.' + propertyName);
        }
    }

    /**
     * Uses the thread's context class loader for the enum fallback.
     */
    public static Class getSimpleEnvType(String typeName) throws InvalidDescriptorException {
        return getSimpleEnvType(typeName, Thread.currentThread().getContextClassLoader());
    }

    /**
     * Maps primitive keywords, simple names and java.lang names to the wrapper class, so "int",
     * "Integer" and "java.lang.Integer" all give Integer.class. Any other name must load through
     * loader and be an enum, else InvalidDescriptorException is thrown; for example,
     * java.util.Date loads but is rejected.
     */
    public static Class getSimpleEnvType(String typeName, ClassLoader loader) throws InvalidDescriptorException {
        Class type = null;

        if (typeName.equals("int") || typeName.equals("Integer") || typeName.equals("java.lang.Integer")) {
            type = Integer.class;
        } else if (typeName.equals("long") || typeName.equals("Long") || typeName.equals("java.lang.Long")) {
            type = Long.class;
        } else if (typeName.equals("float") || typeName.equals("Float") || typeName.equals("java.lang.Float")) {
            type = Float.class;
        } else if (typeName.equals("boolean") || typeName.equals("Boolean") || typeName.equals("java.lang.Boolean")) {
            type = Boolean.class;
        } else if (typeName.equals("double") || typeName.equals("Double") || typeName.equals("java.lang.Double")) {
            type = Double.class;
        } else if (typeName.equals("byte") || typeName.equals("Byte") || typeName.equals("java.lang.Byte")) {
            type = Byte.class;
        } else if (typeName.equals("short") || typeName.equals("Short") || typeName.equals("java.lang.Short")) {
            type = Short.class;
        } else if (typeName.equals("char") || typeName.equals("Char") || typeName.equals("java.lang.Character")) {
            type = Character.class;
        } else if (typeName.equals("java.lang.String") || typeName.equals("String")) {
            type = String.class;
        } else if (typeName.equals("java.lang.Class") || typeName.equals("Class")) {
            type = Class.class;
        } else {
            try {
                type = loader.loadClass(typeName);
            } catch (ClassNotFoundException e) {
                throw new InvalidDescriptorException(e);
            }
            if (type != null) {
                if (!type.isEnum())
                    throw new InvalidDescriptorException(typeName + " is not valid type for simple entry");
            }
        }
        return type;
    }

    /**
     * Converts using the thread's context class loader, which is only consulted when type is
     * Class.
     */
    public static Object getSimpleEnvValue(Class type, String strValue) throws InvalidDescriptorException {
        return getSimpleEnvValue(type, strValue, Thread.currentThread().getContextClassLoader());
    }

    /**
     * Accepts primitive class objects as well as wrappers, so a type taken from an injection
     * member also converts. Boolean with "yes" gives false, since Boolean.valueOf never fails.
     * Numeric parse errors are caught below and become InvalidDescriptorException "Invalid
     * format".
     */
    public static Object getSimpleEnvValue(Class type, String strValue, ClassLoader loader) throws InvalidDescriptorException {
        Object value = null;

        try {
            if (type == int.class || type == Integer.class) {
                value = Integer.valueOf(strValue);
            } else if (type == long.class || type == Long.class) {
                value = Long.valueOf(strValue);
            } else if (type == float.class || type == Float.class) {
                value = Float.valueOf(strValue);
            } else if (type == boolean.class || type == Boolean.class) {
                value = Boolean.valueOf(strValue);
            } else if (type == double.class || type == Double.class) {
                value = Double.valueOf(strValue);
            } else if (type == byte.class || type == Byte.class) {
                value = Byte.valueOf(strValue);
            } else if (type == short.class || type == Short.class) {
                value = Short.valueOf(strValue);
            } else if (type == char.class || type == Character.class) {
                // Only the first character is kept, so "xyz" gives 'x'; an empty string has no
                // first character and is rejected.
                char[] carray = strValue.toCharArray();
                if (carray.length == 0) {
                    throw new InvalidDescriptorException("Invalid format");
                }
                value = new Character(carray[0]);
            } else if (type == String.class) {
                value = strValue;
            } else if (type == Class.class) {
                try {                
                    value = loader.loadClass(strValue);
                } catch (ClassNotFoundException e) {
                    throw new InvalidDescriptorException(e);
                }
            } else if (type.isEnum()) {
                // Searches the constants for an exact, case-sensitive name match; if none matches,
                // value stays null and the error below is thrown.
                Enum[] constants = (Enum[]) type.getEnumConstants();
                for (Enum e : constants) {
                    if (e.name().equals(strValue)) {
                        value = e;
                        break;
                    }
                }
                if (value == null) {
                    throw new InvalidDescriptorException(type + " is not valid type for simple entry");
                }

            } else {
                throw new InvalidDescriptorException(type + " is not valid type for simple entry");
            }
        } catch (NumberFormatException e) {
            throw new InvalidDescriptorException("Invalid format", e);
        }

        return value;
    }

    /**
     * Always throws, so callers never continue with a null entry after a kind clash.
     */
    private void throwDuplicateEntryException(String name) throws InvalidDescriptorException {
        throw new InvalidDescriptorException("Environment entry " + name + " is already defined as another type");
    }

    /**
     * Each pre-destroy callback takes its class from lifecycle-callback-class, or falls back to
     * the component class, then looks up the method declared on that exact class;
     * getDeclaredMethod does not find inherited methods.
     */
    private void processPreDestroyCallbacks() throws InvalidDescriptorException {
        List<LifecycleCallbackType> callbacks = descriptorEnvRefs.getPreDestroyList();
        if (callbacks == null) return;

        for (LifecycleCallbackType callback : callbacks) {
            try {
            	Class cls;
                if (callback.isSetLifecycleCallbackClass())
                	cls = getClassOf(callback.getLifecycleCallbackClass());
                else {
                	// Without an explicit callback class, the component class is the default; a
                	// group with no component class name can't declare a callback without a class.
                	String componentClassName = descriptorEnvRefs.getComponentClassName();
                	
                	if (componentClassName == null)
                		throw new InvalidDescriptorException("lifecycle-callback-class should be given");
                	
                	cls = loader.loadClass(componentClassName);
                }
                // The method name is trimmed. getDeclaredMethod with no parameter types matches
                // only a no-argument method, so a callback that takes arguments raises
                // NoSuchMethodException, wrapped below.
                String methodName = callback.getLifecycleCallbackMethod().getValue().trim();
                Method method = cls.getDeclaredMethod(methodName);
                env.addPreDestroyMethod(method);
            } catch (ClassNotFoundException e) {
                throw new InvalidDescriptorException(e);
            } catch (java.lang.NoSuchMethodException e) {
            	throw new InvalidDescriptorException(e);
			}
        }
    }

    /**
     * Resolves classes and methods the same way as processPreDestroyCallbacks, but registers the
     * methods as post-construct callbacks.
     */
    private void processPostConstructCallbacks() throws InvalidDescriptorException {
        List<LifecycleCallbackType> callbacks = descriptorEnvRefs.getPostConstructList();

        if (callbacks == null) return;

        for (LifecycleCallbackType callback : callbacks) {
            try {
            	Class cls;
                if (callback.isSetLifecycleCallbackClass())
                	cls = getClassOf(callback.getLifecycleCallbackClass());
                else {
                	String componentClassName = descriptorEnvRefs.getComponentClassName();
                	
                	if (componentClassName == null)
                		throw new InvalidDescriptorException("lifecycle-callback-class should be given");
                	
                	cls = loader.loadClass(componentClassName);
                }
                String methodName = callback.getLifecycleCallbackMethod().getValue().trim();
                Method method = cls.getDeclaredMethod(methodName);

                env.addPostConstructMethod(method);
            } catch (ClassNotFoundException e) {
                throw new InvalidDescriptorException(e);
            } catch (java.lang.NoSuchMethodException e) {
            	throw new InvalidDescriptorException(e);
			}
        }
    }

    /**
     * Loads the class without initializing it, so its static initializers don't run during
     * descriptor processing.
     */
    protected Class getClassOf(FullyQualifiedClassType classType) throws ClassNotFoundException {
        return Class.forName(classType.getValue().trim(), false, loader);
    }
    
    /**
     * "jdbc/ds" becomes "java:comp/env/jdbc/ds", or "java:app/env/jdbc/ds" when
     * definedApplicationDD is true; "java:global/x" is returned unchanged.
     */
    private String getBindName(String name) {
    	if (name.startsWith("java:"))
    		return name;
    	if (definedApplicationDD)
    		return "java:app/env/" + name;
    	
    	return "java:comp/env/" + name;
    }

	public boolean isDefinedApplicationDD() {
		return definedApplicationDD;
	}

	/**
	 * Must be called before process to affect the prefixes used for entry lookup.
	 */
	public void setDefinedApplicationDD(boolean definedApplicationDD) {
		this.definedApplicationDD = definedApplicationDD;
	}
}
