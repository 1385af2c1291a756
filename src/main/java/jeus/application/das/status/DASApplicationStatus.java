package jeus.application.das.status;

/**
 * The state of an application as the DAS keeps it (see DeploymentInformation for the allowed
 * changes). The DAS also takes a target server's ApplicationState by name, so every
 * ApplicationState name is a constant here too; the states only a server passes through
 * (DOWNLOADING_APPFILE to DELETED_APPFILE) come last.
 */
public enum DASApplicationStatus {
	UNINSTALLED,
	INSTALLING,
	INSTALLED,
	DISTRIBUTING,
	DISTRIBUTED,
	DEPLOYED,
	STARTING,
	RUNNING,
	STOPPING,
	UNDISTRIBUTING,
	UNINSTALLING,
	DOWNLOADING_APPFILE,
	DOWNLOADED_APPFILE,
	RETIRING,
	DELETING_APPFILE,
	DELETED_APPFILE
}
