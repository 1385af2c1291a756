package jeus.server.service.admin;

/**
 * The management interface of the web container service through which the server opens and
 * closes its administration web contexts (webadmin, jsonCommand) at run time.
 */
public interface WebContainerServiceMBean {
    void enableAdminPurposeWebContext(String contextPath) throws Exception;

    void disableAdminPurposeWebContext(String contextPath) throws Exception;
}
