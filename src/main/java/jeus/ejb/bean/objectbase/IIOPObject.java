package jeus.ejb.bean.objectbase;

import javax.ejb.EJBObject;

/**
 * The IIOP servant of an EJB 2.x component object (made by the EJB compiler).
 */
public interface IIOPObject {
	void export() throws Exception;

	EJBObject getIIOPStub() throws Exception;
}
