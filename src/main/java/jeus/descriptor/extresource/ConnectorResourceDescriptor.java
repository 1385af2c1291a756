/*
 * Holds the connector resource settings for one resource adapter module: the owning application
 * name, the module name, the connection pool elements and the worker pool metadata. Callers fill
 * it with setters and addConnectorConnectionPool, and readers get the pools through a read-only
 * view.
 */
package jeus.descriptor.extresource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jeus.connector.metadata.WorkerPoolMetadata;
import jeus.descriptor.DomainDescriptorException;
import jeus.xml.binding.jeusDD.ConnectorConnectionPoolType;

public class ConnectorResourceDescriptor implements ExtResourceDescriptor {
	
	private String applicationName;
	private String resourceAdapterModuleName;
	
	/**
	 * Pools are kept in the order they were added, and duplicates are not filtered.
	 */
	private List<ConnectorConnectionPoolType> poolInfoJaxbList = 
		new ArrayList<ConnectorConnectionPoolType>();
	
	/**
	 * Work manager specific,
	 * contains Work manager information of JEUS specific
	 */
	private WorkerPoolMetadata workPoolMetadata;
	
	@Override
	public void validate() throws DomainDescriptorException {
		
	}

	public String getResourceAdapterModuleName() {
		return resourceAdapterModuleName;
	}
	
	public void setResourceAdapterModuleName(String resourceAdapterModuleName) {
		this.resourceAdapterModuleName = resourceAdapterModuleName;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public void addConnectorConnectionPool(ConnectorConnectionPoolType info){
		poolInfoJaxbList.add(info);
	}
	
	/**
	 * The returned list is a read-only view, so it reflects pools added later, and trying to
	 * modify it throws UnsupportedOperationException.
	 */
	public List<ConnectorConnectionPoolType> getPoolInfoJaxbList(){
		return Collections.unmodifiableList(poolInfoJaxbList);
	}
	
	public void setWorkerPoolMetadata(WorkerPoolMetadata metadata){
		this.workPoolMetadata = metadata;
	}
	
	public WorkerPoolMetadata getWorkPoolMetadata(){
		return this.workPoolMetadata; 
	}
}
