/*
 * Builds the ordered list of service class names for a domain administration server: two
 * domain-level entries, then the full managed-server list, then services that only the domain
 * administration server runs.
 */
package jeus.server.service.util;

public class DomainAdminServerServiceList extends JeusServiceList {
  public String[] services;

  public DomainAdminServerServiceList() {
    String[] MSServiceList = new ManagedServerServiceList().getServices();
    // The trailing comma adds no element. services holds exactly these two names before
    // addServices is called, first with the managed-server names and then with the domain-only
    // names.
    services = new String[]{"jeus.management.j2ee.J2EEDomain", "jeus.server.service.internal.ConfigurationManager",};
    addServices(MSServiceList);

    String[] DasServiceList = new String[]{
        "jeus.server.service.internal.ClusterService",
        "jeus.server.service.internal.DeploymentPlanManagementService",
        "jeus.server.service.internal.DomainApplicationManagementService",
        "jeus.server.service.admin.DomainJDBCResourceService",
        "jeus.node.NodeManagerService",
        "jeus.servlet.management.WebContainerServiceInternal", "jeus.bridge.MessageBridgeService",
    };
    addServices(DasServiceList);
  }

  @Override
  public String[] getServices() {
    // Returns the field itself rather than a copy, so a caller's changes to the array show here.
    return services;
  }

  @Override
  public void setServices(String[] strings) {
    services = strings;
  }
}
