package jeus.ejb.io;

import java.io.Serializable;

/**
 * Written in place of an IndirectlySerializable; makes the object again when it is read.
 */
public interface SerializableObjectFactory extends Serializable {

	Object createObject() throws Exception;
}
