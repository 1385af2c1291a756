package jeus.descriptor.jeusserver;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

import jeus.descriptor.DomainDescriptorException;

/**
 * A URL resource of the domain: the name it is bound under and the URL text.
 */
public class URLDescriptor implements Serializable {
    private static final long serialVersionUID = 6213409547120180466L;

    private String exportName;
    private String url;

    public String getExportName() {
        return exportName;
    }

    public String getURL() {
        return url;
    }

    public void setExportName(String exportName) {
        this.exportName = exportName;
    }

    public void setURL(String url) {
        this.url = url;
    }

    /**
     * Both values are required, and the URL must be one java.net.URL accepts.
     */
    public void validate() throws DomainDescriptorException {
        if (exportName == null || exportName.trim().length() == 0) {
            throw new DomainDescriptorException("export-name of url-entry is required");
        }
        if (url == null) {
            throw new DomainDescriptorException("url of url-entry " + exportName + " is required");
        }
        try {
            new URL(url);
        } catch (MalformedURLException e) {
            throw new DomainDescriptorException("url of url-entry " + exportName + " is malformed: " + url, e);
        }
    }
}
