/*
 * Lists the lifecycle states of an application, in declared order from file download through
 * distribution, running and retirement to file deletion.
 */
package jeus.deploy.deployer.state;

public enum ApplicationState {
	DOWNLOADING_APPFILE,
	DOWNLOADED_APPFILE,
	INSTALLED,
	DISTRIBUTING,
	DISTRIBUTED,
	STARTING,
	RUNNING,
	RETIRING,
	STOPPING,
	UNDISTRIBUTING,
	DELETING_APPFILE,
	DELETED_APPFILE,
}
