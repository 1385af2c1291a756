package jeus.transaction.ots;

import com.sun.corba.ee.impl.orb.ORBImpl;

/**
 * The ORB class a server process runs (org.omg.CORBA.ORBClass): the served glassfish ORB, whose
 * transaction service the server's transaction manager drives. An ORB class the user named
 * instead is kept in jeus.CORBA.ORBClass.
 */
public class JORB extends ORBImpl {
}
