/*
 * Holds the fixed, ordered class names of the services listed for a managed server,
 * ServerDeploymentService among them. DomainAdminServerServiceList reads this array on
 * construction and passes it to addServices after its two domain-level entries.
 */
package jeus.server.service.util;

public class ManagedServerServiceList extends JeusServiceList {
  /**
   * Public, and replaceable through setServices. Each new ManagedServerServiceList starts from
   * this same set of names in this order.
   */
  public String[] services = {
      "jeus.management.j2ee.J2EEServer",
      "jeus.server.service.ThreadPoolManagementService",
      "jeus.server.service.internal.JeusLogService", 
      "jeus.server.service.SecurityMBeanCreateService",
      "jeus.management.j2ee.JVM",
      "jeus.jdbc.management.JDBCResourceInternal",
      "jeus.tool.console.executor.ConsoleExecutor",
      "jeus.server.service.internal.ConfigurationManagerAgentService",
      "jeus.server.service.FileTransferService",
      "jeus.server.service.ClassFTPService",
      "jeus.server.service.JNDIResourceService",
      "jeus.server.service.internal.JMXExportService",
      "jeus.servlet.session.DistributedSessionServerServiceInternal",
      "jeus.server.service.SchedulerService",
      "jeus.server.service.JDBCResourceService",
      "jeus.server.service.MemoryMonitorService",
      "jeus.server.service.CPUMonitorService",
      "jeus.server.service.ProcessCPUMonitorService",
      "jeus.server.service.internal.ExternalResourceService",
      "jeus.server.service.internal.JavaMailResourceService",
      "jeus.server.service.internal.URLResourceService",
      "jeus.server.service.internal.CustomResourceService",
      "jeus.server.service.internal.JAXRResourceService",
      "jeus.server.service.internal.JEUSGroupManagementService",
      "jeus.jms.server.availability.service.JMSAvailabilityAgentService",
      "jeus.server.service.internal.ServerDeploymentService",
      "jeus.server.service.internal.ServerNodeManagerService"
  };

  @Override
  public String[] getServices() {
    // Returns the field itself rather than a copy, so callers share the array and can change it.
    return services;
  }

  @Override
  public void setServices(String[] strings) {
    services = strings;
  }
}
