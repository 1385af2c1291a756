/*
 * Stand-in for the maker's own JCE provider, which is not available. It provides no
 * algorithm of its own: each algorithm asked of it is served by the first other installed
 * provider (the JDK's) that has it.
 */
package com.tmax.jce.provider;

import java.security.Provider;
import java.security.Security;

/**
 * A JCE provider that hands every algorithm on to the JDK's providers.
 */
public class TmaxProvider extends Provider {
    private static final long serialVersionUID = 1L;

    @SuppressWarnings("deprecation")
    public TmaxProvider() {
        super("TmaxProvider", 1.0, "Hands algorithms on to the JDK's providers");
    }

    public Service getService(String type, String algorithm) {
        for (Provider installed : Security.getProviders()) {
            Service service = installed == this ? null : installed.getService(type, algorithm);
            if (service != null) {
                return service;
            }
        }
        return null;
    }
}
