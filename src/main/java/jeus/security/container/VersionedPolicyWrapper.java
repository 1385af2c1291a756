package jeus.security.container;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import jeus.deploy.deployer.description.GracefulRedeploymentInformation;
import jeus.security.base.Policy;
import jeus.util.ExecutionContext;

/**
 * A class that might have different policies according to the application version (appIndex).
 * <p/>
 * A same policy context might have policies with different versions.
 * To do graceful redeployment,
 * VersionedPolicyWrapper wraps the versioned policies.
 */
public class VersionedPolicyWrapper {

    /**
     * Keyed by application index. Insertion order is kept, so the first entry is the oldest
     * version still registered.
     */
    private CopyOnWriteMap<String, Policy> appIndexToPolicyMap = new CopyOnWriteMap<String, Policy>();

    /**
     * Constructs the wrapper with a policy for the current application index.
     * 
     * @param newPolicy application policy
     */
    public VersionedPolicyWrapper(Policy newPolicy) {
        appIndexToPolicyMap.put(getCurrentApplicationIndex(), newPolicy);
    }

    /**
     * Gets the policy for the current application index or, if there is none, the first policy.
     * 
     * @return application policy for the current application index, the first policy or null
     */
    public Policy getPolicy() {
        Policy policy = appIndexToPolicyMap.get(getCurrentApplicationIndex());
        // With no policy for this index, this falls back to the oldest registered policy. It
        // returns null only when the wrapper is empty.
        return policy == null ? appIndexToPolicyMap.get() : policy;
    }

    /**
     * Add a policy to a wrapper along with the current application index.
     * 
     * @param newPolicy
     *            application policy
     */
    public void addNewPolicy(Policy newPolicy) {
        addNewPolicy(getCurrentApplicationIndex(), newPolicy);
    }
    
    public void addNewPolicy(String version, Policy newPolicy) {
        appIndexToPolicyMap.put(version, newPolicy);
    }

    /**
     * Remove the first policy on the wrapper.
     * 
     * @return removed application policy or null
     */
    public Policy removeOldPolicy() {
        // Removes the oldest version in insertion order. Putting an index that is already present
        // does not move it to the end.
        return appIndexToPolicyMap.remove();
    }
    
    /**
     * Remove the policy with the current application index
     * 
     * @return removed application policy or null
     */
    public Policy removePolicyWithVersion() {
        return appIndexToPolicyMap.remove(getCurrentApplicationIndex());
    }
    
    public boolean isEmpty() {
        return appIndexToPolicyMap.isEmpty();
    }
    
    private String getCurrentApplicationIndex() {
        // J2EESecurityUtil.addPolicy and removePolicy push the index under this same key. Without
        // one, the default index is used.
        Object applicationIndex = ExecutionContext.getFromContextStacks("jeus.jndi.app.index");
        return applicationIndex == null ? GracefulRedeploymentInformation.DEFAULT_APPLICATION_INDEX: (String)applicationIndex;
    }
    
    /**
     * Writers copy the whole map under the lock and publish the copy through the volatile field.
     * Readers never lock and always see a complete snapshot. Each write costs a full copy, which
     * suits a few versions that change rarely.
     */
    private static class CopyOnWriteMap<K, V>
    {
        private volatile Map<K, V> dataMap;

        final transient ReentrantLock lock = new ReentrantLock();

        private CopyOnWriteMap ()
        {
            dataMap = new LinkedHashMap<K, V>();
        }

        private V put(K key, V value)
        {
            // A null key is ignored: nothing is stored and null is returned.
            if (key == null)
            {
                return null;
            }
            final ReentrantLock lock = this.lock;
            lock.lock();
            try
            {
                Map<K, V> newMap = new LinkedHashMap<K, V>(dataMap);

                newMap.put(key, value);

                dataMap = newMap;
                return value;
            }
            finally
            {
                lock.unlock();
            }
        }

        private V get(K key)
        {
            if (key == null)
            {
                return null;
            }
            return dataMap.get(key);
        }
        
        private V get()
        {
            V value = null;
            // Get the first entry...
            for (Iterator<Map.Entry<K, V>> iterator = dataMap.entrySet().iterator(); iterator.hasNext();)
            {
                Map.Entry<K, V> entry = iterator.next();
                value = entry.getValue();
                break;
            }
            return value;
        }
        
        private V remove()
        {
            final ReentrantLock lock = this.lock;
            lock.lock();
            try
            {
                // On an empty map nothing is removed and null is returned.
                Map<K, V> newMap = new LinkedHashMap<K, V>(dataMap);
                V result = null;
                // Remove the first key...
                for (Iterator<K> iterator = newMap.keySet().iterator(); iterator.hasNext();)
                {
                    K key = iterator.next();
                    result = newMap.remove(key);
                    break;
                }
                dataMap = newMap;
                return result;
            }
            finally
            {
                lock.unlock();
            }
        }

        private V remove(K key)
        {
            final ReentrantLock lock = this.lock;
            lock.lock();
            try
            {
                Map<K, V> newMap = new LinkedHashMap<K, V>(dataMap);
                V result = newMap.remove(key);
                dataMap = newMap;
                return result;
            }
            finally
            {
                lock.unlock();
            }
        }
        
        private boolean isEmpty()
        {
            return dataMap.isEmpty();
        }
    }
}
