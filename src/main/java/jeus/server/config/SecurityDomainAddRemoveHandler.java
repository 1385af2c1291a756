/*
 * Handles security domains being added to or removed from the configuration list, where each entry
 * is identified by its "name". When a domain is added, add creates an accounts XML file and a
 * policies XML file for it under the current domain's config directory, and registers both
 * ConfigurationTypes with ConfigurationManager. createXmlFile leaves an existing file untouched;
 * otherwise it creates the missing parent directories and the file, then marshals an empty root
 * element into it. Removal is left entirely to ConfigurationManager.removeSecurityDomain.
 */
package jeus.server.config;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;

import jeus.server.JeusEnvironment;
import jeus.server.config.observer.ListHandler;
import jeus.server.config.util.QueryFactory;
import jeus.server.service.internal.ConfigurationManager;
import jeus.server.service.internal.ConfigurationType;
import jeus.util.ErrorMsgManager;
import jeus.util.JeusRuntimeException;
import jeus.util.message.JeusMessage_Security_Exception;
import jeus.xml.binding.jeusDD.AccountsType;
import jeus.xml.binding.jeusDD.PoliciesType;
import jeus.xml.binding.jeusDD.PolicyType;
import jeus.xml.binding.jeusDD.SecurityDomainType;

public class SecurityDomainAddRemoveHandler implements ListHandler<SecurityDomainType> {

    @Override
    public String getQuery() {
        return QueryFactory.getSecurityDomainListQuery();
    }

    @Override
    public String getId() {
        return "name";
    }

    @Override
    public void add(Observable observable, String id, SecurityDomainType target) {
        // Each file is written before its type is registered, and both use the domain id to pick
        // their XML path.
        ConfigurationType accountsType = new ConfigurationType(ConfigurationType.ROOT_TYPE.accounts, id);
        createXmlFile(JeusEnvironment.currentDomain().getConfigDirPath(), accountsType);
        ConfigurationManager.getInstance().addConfigurationType(accountsType);

        ConfigurationType policiesType = new ConfigurationType(ConfigurationType.ROOT_TYPE.policies, id);
        createXmlFile(JeusEnvironment.currentDomain().getConfigDirPath(), policiesType);
        ConfigurationManager.getInstance().addConfigurationType(policiesType);
    }

    private void createXmlFile(String prefix, ConfigurationType configurationType) {
        // The XML path is resolved under the config directory; if the file already exists, it is
        // left as is and nothing is marshalled.
        File file = new File(prefix + File.separator + configurationType.getXMLPath());
        if (!file.exists()) {
            try {
                createFile(file);
                JAXBContext jc = JAXBContext.newInstance("jeus.xml.binding.jeusDD");
                Marshaller marshaller = jc.createMarshaller();
                marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
                FileWriter fileWriter = new FileWriter(file);
                try {
                    // The policies root gets one empty PolicyType, while accounts stays empty; any
                    // other root type leaves the new file empty.
                    if (configurationType.getRootType().equals(ConfigurationType.ROOT_TYPE.accounts)) {
                        AccountsType accountsType = new AccountsType();
                        marshaller.marshal(new JAXBElement(new QName("http://www.vendor.example/xml/ns/jeus", "accounts"), AccountsType.class, accountsType), fileWriter);
                    } else if (configurationType.getRootType().equals(ConfigurationType.ROOT_TYPE.policies)) {
                        PoliciesType policiesType = new PoliciesType();
                        policiesType.setPolicy(new PolicyType());
                        marshaller.marshal(new JAXBElement(new QName("http://www.vendor.example/xml/ns/jeus", "policies"), PoliciesType.class, policiesType), fileWriter);
                    }
                } finally {
                    fileWriter.close();
                }

            } catch (Exception e) {
                // Any failure in creating, marshalling or closing is rethrown unchecked with the
                // file's absolute path, so add stops before registering that type.
                throw new JeusRuntimeException(ErrorMsgManager.getErrorStringMessage(JeusMessage_Security_Exception._46, file.getAbsolutePath()), e);
            }
        }
    }

    private static void createFile(File file) throws IOException {
        if (!file.exists()) {
            makeRootDirs(file);
            file.createNewFile();
        }
    }

    /**
     * Recurses up to the first existing ancestor and creates directories on the way back down,
     * parents before children.
     */
    private static void makeRootDirs(File file) {
        File parentDir = file.getParentFile();
        if (!parentDir.exists()) {
            makeRootDirs(parentDir);
            parentDir.mkdir();
        }
    }

    @Override
    public void remove(Observable observable, String id, SecurityDomainType target) {
        ConfigurationManager.getInstance().removeSecurityDomain(id);
    }
}
