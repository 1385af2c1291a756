package jeus.ejb;

import jeus.server.Bootstrapper;

/** Main class of the EJB job test's server process: runs jeus.server.EjbJobsServer through the bootstrapper. */
public class EJBJobsBootstrapper extends Bootstrapper {
	public static void main(String[] args) {
		boot("jeus.server.EjbJobsServer", args);
	}
}
