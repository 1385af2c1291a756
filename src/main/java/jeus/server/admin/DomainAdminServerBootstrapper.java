package jeus.server.admin;

import jeus.server.Bootstrapper;

/**
 * Main class of a Domain Administration Server process: runs
 * jeus.server.admin.DomainAdminServer through the bootstrapper.
 */
public class DomainAdminServerBootstrapper extends Bootstrapper {
	public static void main(String[] args) {
		boot("jeus.server.admin.DomainAdminServer", args);
	}
}
