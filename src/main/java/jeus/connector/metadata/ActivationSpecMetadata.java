package jeus.connector.metadata;

/**
 * Metadata of one activation spec of a resource adapter (message inflow), keyed by its message
 * listener type in {@link ManagedResourceAdapterInfo}.
 */
public class ActivationSpecMetadata extends ConfigPropertyMetadata {
	private static final long serialVersionUID = -6050318876126870775L;
}
