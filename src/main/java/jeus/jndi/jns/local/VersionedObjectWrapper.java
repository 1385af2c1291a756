/*
 * Keeps one object per application index for a single application ID, so that a name bound by
 * several versions of an application during graceful redeployment can return the version that fits
 * the caller. Reads look for the caller's module deployer in the top ExecutionContext. A caller
 * from the same application gets the object stored under its own index. Any other caller gets the
 * newest object, or, when an older one exists, an object chosen by the application deployer's
 * state. Storage is a copy-on-write map: writes copy, change and publish a whole DataMap under a
 * lock, while reads use the current copy without locking.
 */
package jeus.jndi.jns.local;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import jeus.deploy.deployer.AbstractDeployer;
import jeus.deploy.deployer.DeploymentAdministrator;
import jeus.deploy.deployer.ModuleDeployer;
import jeus.deploy.deployer.description.ApplicationDeploymentDescription;
import jeus.deploy.deployer.description.GracefulRedeploymentInformation;
import jeus.deploy.deployer.state.ApplicationState;
import jeus.util.ExecutionContext;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_JNSServer;

/**
 * All version application object is wrapped by VersionedObjectWrapper. The GracefulRedeploymentAwareNamingTableWrapper
 * uses it's object to identify a proper application object.
 */
public class VersionedObjectWrapper {
	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.jndi");
	
	/**
	 * Keyed by application index. Its key list orders the indexes by their latest put, oldest
	 * first.
	 */
	private CopyOnWriteMap<String, Object> appIndexToObjectMap = new CopyOnWriteMap<String, Object>();
	
	//the same object can't have the different application id instance.
	private String applicationId;
	
	//current VersionObject application description; that application description does not have application module deployer.
	//it is used for finding an application module deployer.
	private ApplicationDeploymentDescription applicationDeploymentDescription;

	/**
	 * Takes the application ID and index from the calling thread's ExecutionContext; with no
	 * context the ID is null.
	 */
	public VersionedObjectWrapper(Object newObject) {
		this(newObject, getCurrentApplicationID(), getCurrentApplicationIndex());
	}
	
	/**
	 * A null index is stored under the default index. The description holds only the application
	 * ID and later asks DeploymentAdministrator for this application's deployer.
	 */
	public VersionedObjectWrapper(Object newObject, String applicationId, String applicationIndex) {
		this.applicationId = applicationId;
		if ( applicationIndex == null) {
			applicationIndex = GracefulRedeploymentInformation.DEFAULT_APPLICATION_INDEX;
		}
		appIndexToObjectMap.put(applicationIndex, newObject);
		this.applicationDeploymentDescription = new ApplicationDeploymentDescription();
		applicationDeploymentDescription.setApplicationId(applicationId);
	}
	
	/**
	 * get a proper object from arbitrary application index
	 * @return object
	 */
	public Object getObject() {
		// A caller whose deployer has no application ID is treated as part of this application.
		// The result is null when nothing is stored under the caller's index; the newest object is
		// not used as a fallback.
		ModuleDeployer moduleDeployer = getModuleDeployerFromExecutionContext();
		if ( moduleDeployer != null) {
			String applicationId = moduleDeployer.getApplicationID(); 
			if ( applicationId == null || applicationId.equals(this.applicationId)  ) {
				String applicationIndex = moduleDeployer.getApplicationIndex();
				// use the default application index when none is given.
				if ( applicationIndex == null ) {
					applicationIndex = GracefulRedeploymentInformation.DEFAULT_APPLICATION_INDEX;		    
				}
				if (logger.isLoggable(JeusMessage_JNSServer._500_LEVEL))
				{
					logger.log(JeusMessage_JNSServer._500_LEVEL, JeusMessage_JNSServer._500, applicationIndex);	
				}
				return appIndexToObjectMap.get(applicationIndex); 
			}
		} 

		// Reached when there is no execution context, no deployer in it, or the deployer belongs
		// to another application.
		Object result = appIndexToObjectMap.getRecentRunningObject(applicationDeploymentDescription);
		if (logger.isLoggable(JeusMessage_JNSServer._504_LEVEL))
		{
			logger.log(JeusMessage_JNSServer._504_LEVEL, JeusMessage_JNSServer._504, String.valueOf(result));	
		}
		return result;
	}

	/**
	 * set an object from arbitrary ModuleDeployer. 
	 * @param newObject
	 * @return return true if saving was succeeded, otherwise return false.
	 */
	public boolean setNewObject(Object newObject) {
		return setNewObject(newObject, getCurrentApplicationID(), getCurrentApplicationIndex());
	}	

	/**
	 * set an object from arbitrary application ID and index
	 * @param newObject
	 * @param applicationId
	 * @param applicationIndex
	 * @return return true if saving was succeeded, otherwise return false.
	 */
	public boolean setNewObject(Object newObject, String applicationId, String applicationIndex) {
		//check the provided application id 
		if(null != this.applicationId) {
			// IDs are compared null-safely: a wrapper with a null ID accepts only a null ID. Any
			// mismatch leaves the map unchanged and returns false.
			if(!this.applicationId.equals(applicationId)) {
				return false;	
			}			
		}else {
			if(null != applicationId) {
				return false;	
			}
		}
		
		// use the default application index when none is given.
		if ( applicationIndex == null ) {
			applicationIndex = GracefulRedeploymentInformation.DEFAULT_APPLICATION_INDEX;		    
		}
		if (logger.isLoggable(JeusMessage_JNSServer._503_LEVEL))
		{
			logger.log(JeusMessage_JNSServer._503_LEVEL, JeusMessage_JNSServer._503, String.valueOf(newObject) , applicationIndex);	
		}
		
		// Storing under an existing index replaces its object and makes that index the newest. For
		// example, indexes stored as 1, 2, then 1 again leave the order 2, 1.
		appIndexToObjectMap.put(applicationIndex, newObject);
		return true;
	}

	/**
	 * Removes the object whose index was least recently stored, or returns null when none is left.
	 */
	public Object removeOldestObject() {
		Object result = appIndexToObjectMap.remove();
		if (logger.isLoggable(JeusMessage_JNSServer._505_LEVEL))
		{
			logger.log(JeusMessage_JNSServer._505_LEVEL, JeusMessage_JNSServer._505, String.valueOf(result));	
		}		
		return result;
	} 

	public Object getOldestObject() {
		Object result = appIndexToObjectMap.first();
		if (logger.isLoggable(JeusMessage_JNSServer._506_LEVEL))
		{
			logger.log(JeusMessage_JNSServer._506_LEVEL, JeusMessage_JNSServer._506, String.valueOf(result));	
		}		
		return result;
	}
	
	public boolean isEmpty() {
		return appIndexToObjectMap.isEmpty();  
	}	

	
	private static String getCurrentApplicationID() {
		ModuleDeployer moduleDeployer = getModuleDeployerFromExecutionContext();
		return moduleDeployer == null ? null : moduleDeployer.getApplicationID();
	}

	private static String getCurrentApplicationIndex() {
		// A missing entry gives the default index, so the result is never null.
		Object applicationIndex = ExecutionContext.getFromContextStacks("jeus.jndi.app.index");
		return applicationIndex == null ? GracefulRedeploymentInformation.DEFAULT_APPLICATION_INDEX : (String) applicationIndex;
	}

	private static ModuleDeployer getModuleDeployerFromExecutionContext() {
		// The top context is popped to read it and pushed back in finally, so the stack is
		// restored even when the cast fails. An empty stack yields null.
		ExecutionContext executionContext = ExecutionContext.pop();
		if ( executionContext != null ) {
			try {
				return (ModuleDeployer) executionContext.get("jeus.container.execution-module");
			} finally {
				ExecutionContext.push(executionContext);
			}
		}
		return null;
	}
    
    /**
     * Pairs a LinkedHashMap with a separate key list, because LinkedHashMap keeps first-insertion
     * order and would not move a key that is stored again. The list records the order of each
     * key's latest put. Instances are changed only as fresh copies inside CopyOnWriteMap.
     */
    private static class DataMap<K, V> {
    	private Map<K, V> linkedHashMap;
    	private List<K> keyList;
    	
    	private DataMap(){
    		linkedHashMap = new LinkedHashMap<K, V>();
    		keyList = new LinkedList<K>();
    	}
    	
    	private DataMap(DataMap<K, V> map){
    		linkedHashMap = new LinkedHashMap<K, V>(map.linkedHashMap);
    		keyList = new LinkedList<K>(map.keyList);
    	}
    	
    	private V put(K key, V value) {
    		V v = linkedHashMap.put(key, value);
    		if(v == null) {
    			keyList.add(key);
    		}else {
    			// An existing key moves to the end unless it is already last, which skips a linear
    			// list removal.
    			K key2 = keyList.get(keyList.size() -1);
    			if(!key.equals(key2)) {
    				keyList.remove(key);
    				keyList.add(key);
    			}
    		}
    		return v;
    	}
    	
    	private V get(K key) {
    		return linkedHashMap.get(key);
    	}
    	
    	/**
    	 * recent is the last key in the list and previous the one before it. With two or more keys
    	 * and a known application ID, the deployer decides. If it is RUNNING, its application
    	 * index selects the object; if it is not running or is missing, the previous object is
    	 * returned. For example, keys [1, 2] with a stopped deployer return the object under 1.
    	 * With one key, or no ID, the last key's object is returned; with no keys, null.
    	 */
    	private V getRecentRunningObject(ApplicationDeploymentDescription applicationDeploymentDescription) {
    		K previous = null;
			K recent= null;
			ListIterator<K> iterator = keyList.listIterator(keyList.size());
			if(iterator.hasPrevious()) {
				recent = iterator.previous();
				if(iterator.hasPrevious()) {
					previous = iterator.previous();	
				}
			}
    		if ( previous != null && applicationDeploymentDescription.getApplicationId() != null ) {
    			// calculate the recent running application when finding the application module deployer.
    			AbstractDeployer moduleDeployer = DeploymentAdministrator.getInstance().getDeployer(applicationDeploymentDescription);
    			if ( moduleDeployer != null ) {
    				ApplicationState applicationState = moduleDeployer.getState();
    				if (logger.isLoggable(JeusMessage_JNSServer._502_LEVEL))
    				{
    					logger.log(JeusMessage_JNSServer._502_LEVEL, JeusMessage_JNSServer._502, applicationDeploymentDescription.getApplicationId(), applicationState);	
    				}
    				if ( applicationState.equals(ApplicationState.RUNNING)) {
    					// May be null if nothing is stored under the deployer's index.
    					return linkedHashMap.get(moduleDeployer.getApplicationIndex()); 
    				}
    			}
    			return linkedHashMap.get(previous);
    		}

    		if (logger.isLoggable(JeusMessage_JNSServer._501_LEVEL))
    		{
    			logger.log(JeusMessage_JNSServer._501_LEVEL, JeusMessage_JNSServer._501);	
    		}
    		return linkedHashMap.get(recent);
    	}
    	
    	private V remove() {
    		if(keyList.isEmpty()) {
    			return null;
    		}else {
    			K first = keyList.remove(0);
    			return linkedHashMap.remove(first);    			
    		}
    	}
    	
    	private V first() {
    		if(keyList.isEmpty()) {
    			return null;
    		}else {
    			K first = keyList.get(0);
    			return linkedHashMap.get(first);    			
    		}
    	}
    	
    	private boolean isEmpty() {
    		return linkedHashMap.isEmpty();
    	}
    }
	
	/**
	 * Writers take the lock, copy the current DataMap, change the copy and publish it through the
	 * volatile field. Readers use whichever snapshot is current without locking, so they never see
	 * a half-updated key list.
	 */
	private static class CopyOnWriteMap<K, V> {
	        private volatile DataMap<K, V> dataMap;
	            final transient ReentrantLock lock = new ReentrantLock();
	            private CopyOnWriteMap() {
	                dataMap = new DataMap<K, V>();
	        }

	        private V put(K key, V value) {
	        	// Null keys are ignored and nothing is stored. The stored value is returned, not
	        	// the replaced one.
	        	if(key == null) {
	        		return null;
	        	}
	        	
	            final ReentrantLock lock = this.lock;
	            lock.lock();
	            try {
	            	DataMap<K, V> newMap = new DataMap<K, V>(dataMap);
	            	newMap.put(key, value);
	            	this.dataMap = newMap;
	            	return value;
	            } finally {
	                lock.unlock();
	            }
	        }

	        private V get(K key) {
	        	if(key == null) {
	        		return null;
	        	}
	        	return dataMap.get(key);
	        }
	        
	        private V getRecentRunningObject(ApplicationDeploymentDescription applicationDeploymentDescription) {
	        	return dataMap.getRecentRunningObject(applicationDeploymentDescription);
	        }
	        
	        private V remove() {
	        	
	        	  final ReentrantLock lock = this.lock;
	              lock.lock();
	              try {
	              	DataMap<K, V> newMap = new DataMap<K, V>(dataMap);
	              	V result = newMap.remove();
	              	this.dataMap = newMap;
	              	return result;
	              } finally {
	                  lock.unlock();
	              }
	        }
	        
	        private V first() {
	        	return dataMap.first();
	        }
	        
	        private boolean isEmpty() {
	        	return dataMap.isEmpty();
	        }	        
	    }
}
