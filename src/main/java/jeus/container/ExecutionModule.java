package jeus.container;

import javax.persistence.EntityManager;

import jeus.deploy.archivist.FileArchive;
import jeus.persistence.container.PersistenceUnit;
import jeus.persistence.container.PersistenceUnitNotFoundException;
import jeus.xml.binding.j2ee.ServiceRefType;
import jeus.xml.binding.jeusDD.ServiceClientType;

/**
 * A deployed application or module as the naming environment of its components sees it: it
 * resolves the targets of ejb-link, message-destination-link, persistence unit and managed
 * bean references.
 */
public interface ExecutionModule {
    String getApplicationName();

    String getModuleName();

    FileArchive getDeploymentRootArchive();

    /**
     * The JNDI name of the bean view named by an ejb-link ("[module-uri#]bean-name", empty for
     * none) and a business or home interface name; null if no bean matches.
     *
     * @param isRemote true for a remote view, false for a local one, null for either
     */
    String getEJBJndiNameFrom(String ejbLink, String beanInterface, Boolean isRemote);

    /**
     * The JNDI name of the message destination a message-destination-link names, or null.
     */
    String getMessageDestinationJndiNameWithLink(String msgDestLink);

    /**
     * The persistence unit of a "[unit-uri#]unit-name" name.
     */
    PersistenceUnit lookupPersistenceUnit(String qualifiedUnitName) throws PersistenceUnitNotFoundException;

    PersistenceUnit lookupPersistenceUnit(String puUri, String unitName);

    /**
     * The extended persistence context the stateful bean of the current call holds for the unit.
     */
    EntityManager getCurrentExtendedPersistenceContext(PersistenceUnit pu);

    String getManagedBeanJndiName(String managedBeanName);

    void processPortComponentlink(ServiceClientType serviceClientType, ServiceRefType serviceRefType);
}
