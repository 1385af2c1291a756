/*
 * Runs the domain administration server as a Server subclass: it installs its own service list,
 * starts cluster and group management, and keeps a domain MBean in a static field. main passes
 * true to Server.mainMethod. initializeGMS starts ClusterService before JEUSGroupManagementService
 * and ManagedServerManager, and reportGMSReady forwards readiness to ClusterService after the
 * superclass report. getInstance casts the inherited static server field, so it works only when
 * that field holds a DomainAdminServer.
 */
package jeus.server.admin;

import jeus.descriptor.DomainDescriptorException;
import jeus.descriptor.JEUSDomainDescriptor;
import jeus.descriptor.JEUSServerDescriptor;
import jeus.management.j2ee.J2EEDomain;
import jeus.server.JeusServerException;
import jeus.server.Server;
import jeus.server.ServerContext;
import jeus.server.config.DeployedApplicationTypeAddAndRemoveHandler;
import jeus.server.config.DomainTypeObserver;
import jeus.server.config.ObserverFactory;
import jeus.server.config.SecurityDomainAddRemoveHandler;
import jeus.server.config.ServerAddRemoveHandler;
import jeus.server.service.internal.ClusterService;
import jeus.server.service.internal.ConfigurationManagerAgentService;
import jeus.server.service.internal.JEUSGroupManagementService;
import jeus.server.service.util.DomainAdminServerServiceList;
import jeus.util.JeusException;
import jeus.xml.binding.jeusDD.ClusterType;

public class DomainAdminServer extends Server {
	/**
	 * Static, so every instance shares it; set only by setDomainMBean and null until then.
	 */
	private static J2EEDomain domainMBean;

	public static DomainAdminServer getInstance() {
		// Yields null while the inherited field is unset, and throws ClassCastException if it
		// holds another Server subclass.
		return (DomainAdminServer) server;
	}

	public DomainAdminServer(ServerContext serverRuntimeContext) throws DomainDescriptorException {
		super(serverRuntimeContext);
		// Assigned after super(...) returns, so the inherited serviceList field ends up holding
		// the admin server's list.
		serviceList = new DomainAdminServerServiceList();
	}

	public static void main(String[] args) {
		Server.mainMethod(args, true);
	}

	protected void initializeGMS(JEUSDomainDescriptor domainDesc, JEUSServerDescriptor serverDesc)
			throws JeusServerException {
		// Stays null unless the server descriptor has a cluster with a set name; a non-null value
		// later marks the admin server as clustered.
		String clusterNameOfDas = null;

		ClusterType clusterType = serverDesc.getClusterType();
		if (clusterType != null && clusterType.isSetName()) {
			clusterNameOfDas = clusterType.getName();
		}

		try {
			// Every cluster in the domain is passed in; any failure is wrapped, so group
			// management is never started after it.
			ClusterService.initJeusGMS(domainDesc.getDomainId(), serverDesc, domainDesc.getDomainType().getClusters(),
					clusterNameOfDas);
		} catch (Throwable t) {
			throw new JeusServerException("failed to initialize Cluster Service", t);
		}

		try {
			// The second argument is true only when the admin server belongs to a named cluster,
			// and ManagedServerManager is set up only after GMS succeeds.
			JEUSGroupManagementService.initJeusGMS(domainDesc.getDomainId(), clusterNameOfDas != null);
			ManagedServerManager.initialize(this);
		} catch (Throwable t) {
			throw new JeusServerException("failed to initialize Group Management Service", t);
		}
	}

	protected void reportGMSReady() throws JeusException {
		super.reportGMSReady();
		ClusterService.reportReady();
	}

	public boolean isAdminServer() {
		return true;
	}

	protected void setDomainMBean(Object instance) {
		// Throws ClassCastException for an instance that is not a J2EEDomain.
		domainMBean = (J2EEDomain) instance;
	}

	public static J2EEDomain getDomainMBean() {
		return domainMBean;
	}

	public void addDomainListeners() {
		// These four listeners are registered before the superclass ones; the three add/remove
		// handlers are wrapped by ObserverFactory, while DomainTypeObserver is added directly.
		ConfigurationManagerAgentService.addDomainListener(new DomainTypeObserver());
		ConfigurationManagerAgentService.addDomainListener(ObserverFactory.getObserver(new ServerAddRemoveHandler()));
		ConfigurationManagerAgentService.addDomainListener(ObserverFactory.getObserver(new DeployedApplicationTypeAddAndRemoveHandler()));
		ConfigurationManagerAgentService.addDomainListener(ObserverFactory.getObserver(new SecurityDomainAddRemoveHandler()));

		super.addDomainListeners();
	}
}
