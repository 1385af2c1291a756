/*
 * Serializable holder for a custom resource: its export name, resource class name, factory class
 * name and string properties. The properties table is public and the getter returns the same
 * instance, so changes made through either path are shared. The setter replaces the reference
 * outright.
 */
package jeus.descriptor.jeusserver;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * This class is for Custom Resource(reference with custom).
 */
public class CustomResourceDescriptor implements Serializable {
    private static final long serialVersionUID = 3825247934708358753L;

    private String exportName;
    private String resourceClassName;
    private String factoryClassName;
    /**
     * Hashtable rejects null keys and values, so a property with no value cannot be stored.
     */
    public Hashtable<String, String> properties = new Hashtable<String, String>();

    public String getExportName() {
        return exportName;
    }

    public void setExportName(String exportName) {
        this.exportName = exportName;
    }

    public String getResourceClassName() {
        return resourceClassName;
    }

    public void setResourceClassName(String resourceClassName) {
        this.resourceClassName = resourceClassName;
    }

    public String getFactoryClassName() {
        return factoryClassName;
    }

    public void setFactoryClassName(String factoryClassName) {
        this.factoryClassName = factoryClassName;
    }

    public Hashtable<String, String> getProperties() {
        return properties;
    }

    /**
     * Replaces the table reference, so the caller's table is used directly and later changes to it
     * show here.
     */
    public void setProperties(Hashtable<String, String> properties) {
        this.properties = properties;
    }
}
