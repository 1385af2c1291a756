package jeus.ejb.io;

/**
 * An object that cannot be serialized itself, such as a data source bound to a pool of the
 * process: it is written as a factory that makes it again when read.
 */
public interface IndirectlySerializable {

	SerializableObjectFactory getSerializableObjectFactory();
}
