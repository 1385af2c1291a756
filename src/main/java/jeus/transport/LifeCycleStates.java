package jeus.transport;

/**
 * States of a LifeCycle.
 */
public enum LifeCycleStates {
	STOPPED, STARTING, STARTED, PRESTOPPING, PRESTOPPED, STOPPING, FAILED
}
