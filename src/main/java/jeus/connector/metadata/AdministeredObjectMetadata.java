package jeus.connector.metadata;

/**
 * Metadata of one administered object of a resource adapter, keyed by its interface name in
 * {@link ManagedResourceAdapterInfo}.
 */
public class AdministeredObjectMetadata extends ConfigPropertyMetadata {
	private static final long serialVersionUID = 2810543360930712861L;
}
