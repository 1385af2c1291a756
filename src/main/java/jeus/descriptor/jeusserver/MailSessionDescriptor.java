package jeus.descriptor.jeusserver;

import java.io.Serializable;
import java.util.Hashtable;

import jeus.descriptor.DomainDescriptorException;

/**
 * A mail session of the domain: the name it is bound under and the javax.mail properties it is
 * made from.
 */
public class MailSessionDescriptor implements Serializable {
    private static final long serialVersionUID = -7045227340416418907L;

    private String exportName;
    /**
     * The mail properties, set directly by the domain descriptor.
     */
    public Hashtable<String, String> properties = new Hashtable<String, String>();

    public String getExportName() {
        return exportName;
    }

    public void setExportName(String exportName) {
        this.exportName = exportName;
    }

    public void validate() throws DomainDescriptorException {
        if (exportName == null || exportName.trim().length() == 0) {
            throw new DomainDescriptorException("export-name of mail-entry is required");
        }
    }
}
