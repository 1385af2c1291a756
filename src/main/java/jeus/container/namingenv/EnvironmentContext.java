package jeus.container.namingenv;

import jeus.container.ExecutionModule;
import jeus.server.JeusEnvironment;

/**
 * What the entries of a naming environment are resolved against when they are bound: the
 * module (or application) they belong to and the runtime descriptor's JNDI mappings. It is in
 * server mode unless it was made in a client container.
 */
public class EnvironmentContext {
    private final ExecutionModule module;
    private final JndiEnvironmentMappingGroup mapping;
    private final boolean serverMode;
    private String rootArchiveUri;

    public EnvironmentContext(ExecutionModule module, JndiEnvironmentMappingGroup mapping) {
        this.module = module;
        this.mapping = mapping == null ? new JndiEnvironmentMappingGroup() : mapping;
        this.serverMode = JeusEnvironment.getType() != JeusEnvironment.ContextType.ClientContainer;
    }

    public ExecutionModule getModule() {
        return module;
    }

    /**
     * Never null: without a runtime descriptor nothing is mapped.
     */
    public JndiEnvironmentMappingGroup getEnvironmentMapping() {
        return mapping;
    }

    public boolean isServerMode() {
        return serverMode;
    }

    public String getRootArchiveUri() {
        return rootArchiveUri;
    }

    public void setRootArchiveUri(String rootArchiveUri) {
        this.rootArchiveUri = rootArchiveUri;
    }
}
