/*
 * Holds one JndiRefType per kind of environment reference, filled from the runtime descriptor and
 * read by entries when they resolve their export names. EnvironmentContext supplies an empty group
 * when none is given, so callers never meet a null group, only null lists.
 */
package jeus.container.namingenv;

import jeus.xml.binding.jeusDD.JndiRefType;

/**
 * The runtime descriptor's mappings of environment references to the JNDI names they export
 * (ref-name to export-name), one list per kind of reference. A missing list maps nothing.
 */
public class JndiEnvironmentMappingGroup {
    /**
     * Every list starts null; EnvRef.getMatchingJndiName returns null for a null mapping, so an
     * unset kind leaves each of its entries unmapped rather than failing.
     */
    private JndiRefType simpleEnvMapping;
    private JndiRefType ejbRefMapping;
    private JndiRefType resRefMapping;
    private JndiRefType resEnvMapping;
    /**
     * The ref mapping and the destination mapping further down are separate lists, so one cannot
     * stand in for the other.
     */
    private JndiRefType messageDistinationRefMapping;
    private JndiRefType serviceRefMapping;
    private JndiRefType messageDistinationMapping;

    public JndiRefType getSimpleEnvMapping() {
        return simpleEnvMapping;
    }

    public void setSimpleEnvMapping(JndiRefType simpleEnvMapping) {
        this.simpleEnvMapping = simpleEnvMapping;
    }

    public JndiRefType getEjbRefMapping() {
        return ejbRefMapping;
    }

    public void setEjbRefMapping(JndiRefType ejbRefMapping) {
        this.ejbRefMapping = ejbRefMapping;
    }

    public JndiRefType getResRefMapping() {
        return resRefMapping;
    }

    public void setResRefMapping(JndiRefType resRefMapping) {
        this.resRefMapping = resRefMapping;
    }

    public JndiRefType getResEnvMapping() {
        return resEnvMapping;
    }

    public void setResEnvMapping(JndiRefType resEnvMapping) {
        this.resEnvMapping = resEnvMapping;
    }

    public JndiRefType getMessageDistinationRefMapping() {
        return messageDistinationRefMapping;
    }

    public void setMessageDistinationRefMapping(JndiRefType messageDistinationRefMapping) {
        this.messageDistinationRefMapping = messageDistinationRefMapping;
    }

    public JndiRefType getServiceRefMapping() {
        return serviceRefMapping;
    }

    public void setServiceRefMapping(JndiRefType serviceRefMapping) {
        this.serviceRefMapping = serviceRefMapping;
    }

    public JndiRefType getMessageDistinationMapping() {
        return messageDistinationMapping;
    }

    public void setMessageDistinationMapping(JndiRefType messageDistinationMapping) {
        this.messageDistinationMapping = messageDistinationMapping;
    }
}
