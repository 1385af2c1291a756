package jeus.jdbc.datasource;

import jeus.descriptor.DomainDescriptorException;

/**
 * A data source configuration that cannot be used, or a data source that cannot be made, bound or
 * unbound.
 */
public class DBDataSourceException extends DomainDescriptorException {

	public DBDataSourceException(String message) {
		super(message);
	}

	public DBDataSourceException(String message, Throwable cause) {
		super(message, cause);
	}
}
