package jeus.ejb.bean.objectbase;

import javax.ejb.EJBHome;

/**
 * The IIOP servant of an EJB 2.x home (made by the EJB compiler).
 */
public interface IIOPHome {
	void export() throws Exception;

	EJBHome getIIOPStub() throws Exception;

	void unexport() throws Exception;
}
