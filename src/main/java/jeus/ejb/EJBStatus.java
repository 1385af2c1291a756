package jeus.ejb;

/**
 * Life-cycle status of a bean container.
 */
public enum EJBStatus {
	PREDEPLOYMENT, DEPLOYING, DEPLOYED, STARTING, START_FAILED, RUNNING, SUSPENDING, SUSPENDED,
	RESUMING, UNDEPLOYING, UNDEPLOYED
}
