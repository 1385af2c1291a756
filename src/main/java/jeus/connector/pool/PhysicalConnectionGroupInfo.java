package jeus.connector.pool;

/**
 * Key of a group of interchangeable physical connections (for example the same user). A pool keeps
 * one idle queue per group, so implementations must define equals and hashCode.
 */
public interface PhysicalConnectionGroupInfo {
}
