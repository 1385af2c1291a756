/*
 * Keeps a root object and its ConfigurationChange, plus a sorted list of registered observers that
 * are told when the value at their query differs between an old and a new root. Calls to add,
 * remove(Observer) and remove(String) are only staged in the adds, removes and filters fields, and
 * initialize applies them at the start of each notifyObservers round. Each round snapshots the
 * observer list under the lock and notifies outside it. For each observer, notifyObserverInternal
 * reads the value at the observer's query from both roots and calls update only when the two
 * differ. restore drops staged work without touching registered observers.
 */
package jeus.server.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_CFG;

/**
 * Represent observable object.
 */
public class Observable<T> {
    private final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.config");
    
    /**
     * Sets the order in which observers are notified, because initialize re-sorts the list with it
     * on every round.
     */
    private Comparator<Observer> comparator = new ObserverComparator();
    
    private T rootObject;
    private ConfigurationChange rootChange;
    
    /**
     * Observers staged by add; they are not notified until the next initialize moves them into
     * observers.
     */
    private List<Observer> adds = new ArrayList<Observer>();
    private List<Observer> removes = new ArrayList<Observer>();
    private List<Observer> observers = new ArrayList<Observer>();
    /**
     * Query prefixes staged by remove(String); on initialize, matching observers are dropped for
     * good and the set is emptied.
     */
    private Set<String> filters = new HashSet<String>();
        
    /** Sets the root object. */
    public void setRootObject(T resultObject) {
        this.rootObject = resultObject;
    }
    
    /** Sets the {@code ConfigurationChange} having changes. */
    public void setRootChange(ConfigurationChange change) {
        this.rootChange = change;
    }
    
    /** Returns the root object. */
    public T getRootObject() {
        return rootObject;
    }
    
    /** Returns the {@code ConfigurationChange} former object. */
    public ConfigurationChange getChange() {
        return rootChange;
    }
    
    /** Initializes observable object for next change. */
    public synchronized void initialize() {
        // Removing before adding keeps one entry per equal observer, so adding an already
        // registered observer again does not notify it twice.
        observers.removeAll(adds);
        observers.addAll(adds);
        adds = new ArrayList<Observer>();
        
        // Adds are applied before removes, so an observer both added and removed in the same round
        // ends up not registered.
        observers.removeAll(removes);
        removes = new ArrayList<Observer>();
        
        List<Observer> deleteCandidate = selectRemoveCandidate();
        observers.removeAll(deleteCandidate);
        filters = new HashSet<String>();
        
        Collections.sort(observers, comparator);
    }
    
    /**
     * An observer whose query is null is tested as the empty string, so it matches only an empty
     * prefix; remove(String) never stores one.
     */
    private List<Observer> selectRemoveCandidate() {
        List<Observer> deleteCandidate = new ArrayList<Observer>();
        for (Observer observer : observers) {
            if(isMatchPrefixFromFilter(observer)) {
                deleteCandidate.add(observer);
            }
        }
        return deleteCandidate;
    }
    
    /** Adds a pending {@code Observer} object. */
    public synchronized void add(Observer observer) {
        // Rejects null at staging time, since a null entry would only fail later, when its query
        // is read in initialize or notify.
        if (observer == null) {
            throw new NullPointerException();
        }

        if (!adds.contains(observer)) {
            adds.add(observer);
        }
    }
    
    /** Removes a pending {@code Observer} object. */
    public synchronized void remove(Observer observer) {
        if (observer == null) {
            throw new NullPointerException();
        }

        if (!removes.contains(observer)) {
            removes.add(observer);
        }
    }
    
    /** Removes {@code Observer} objects whose observer query starts with 'prefix' */
    public synchronized void remove(String prefix) {
        if(Utils.hasText(prefix)) {
            filters.add(prefix);
        }
    }
    
    /** Notifies to observers of {@code Observable} object. */
    public void notifyObservers(T oldValue, T newValue) {
        // The lock covers only applying staged changes and copying the list, so observer callbacks
        // run unlocked and may call add or remove without deadlock.
        Observer[] observers = null;
        synchronized (this) {
            initialize();
            observers = cloneObservers();
        }
        
        for (Observer observer : observers) {
            // initialize has just emptied filters, so this check only skips observers whose prefix
            // was staged by remove(String) after the snapshot was taken.
            if(!isMatchPrefixFromFilter(observer)) {
                notifyObserver(observer, oldValue, newValue);
            }
        }
    }
    
    /** Notifies to observers of {@code Observable} object. */
    public void notifyObservers(T oldValue, T newValue, List<String> queries) {
        Observer[] observers = null;
        synchronized (this) {
            initialize();
            observers = cloneObservers();
        }
        
        for (Observer observer : observers) {
            if(filterObserver(observer, queries)) {
                notifyObserver(observer, oldValue, newValue);
            }
        }
    }
    
    private synchronized boolean filterObserver(Observer observer, List<String> queries) {
        String query = observer.getQuery();
        // A query must equal an entry in queries exactly; a null queries list applies no such
        // limit, and staged prefixes still exclude observers.
        query = query == null ? "" : query;
        
        if(queries != null) {
            if(!queries.contains(query)) {
                return false;
            }
        }
        
        for (String prefix : filters) {
            if(query.startsWith(prefix)) {
                return false;
            }
        }
        
        return true;
    }
    
    private Observer[] cloneObservers() {
        return observers.toArray(new Observer[observers.size()]);
    }

    /** Notifies {@code Observer} object. */
    public void notifyObserver(Observer observer, Object oldValue, Object newValue) {
        notifyObserver(observer, oldValue, newValue, null);
    }
    
    /** Remvoes 'prefix' from observer query, and notifies modified query to {@code Observer} object. */
    public void notifyObserver(Observer observer, Object oldValue, Object newValue, String prefix) {
        String query = removePrefixFromQuery(observer.getQuery(), prefix);
        
        notifyObserverInternal(observer, oldValue, newValue, query);
    }
    
    /** Removes 'prefix' from observer query. */
    String removePrefixFromQuery(String query, String prefix) {
        // An empty prefix or query is returned as is; otherwise a leading prefix and one following
        // dot are removed, for example "pool.min" with prefix "pool" gives "min".
        if(!Utils.hasText(prefix)) { return query; }
        if(!Utils.hasText(query)) { return query; }
        
        String modifiedQuery = query;
        
        if(query.startsWith(prefix)) {
            modifiedQuery = query.substring(prefix.length());
            if(modifiedQuery.startsWith(".")) {
                return modifiedQuery.substring(1); 
            }
        }
        
        return modifiedQuery;
    }
    
    private void notifyObserverInternal(Observer observer, Object oldValue, Object newValue, String query) {
        if (logger.isLoggable(JeusMessage_CFG._1010_LEVEL)) {
            logger.log(JeusMessage_CFG._1010_LEVEL, JeusMessage_CFG._1010, query);
        }
        
        // The observer's query is resolved against both roots, and update receives these
        // sub-values rather than the whole roots.
        Object o1 = Utils.read(oldValue, query);
        Object o2 = Utils.read(newValue, query);
        
        if (!Utils.equals(o1, o2)) {
            if (logger.isLoggable(JeusMessage_CFG._1020_LEVEL)) {
                logger.log(JeusMessage_CFG._1020_LEVEL, JeusMessage_CFG._1020, observer);
            }
            observer.update(this, o1, o2);
        }
    }
    
    private synchronized boolean isMatchPrefixFromFilter(Observer observer) {
        String query = observer.getQuery();
        query = query == null ? "" : query;
        
        for (String prefix : filters) {
            if(query.startsWith(prefix)) {
                return true;
            }
        }
        
        return false;
    }
    
    /** Restores observable object to initial state. */ 
    public synchronized void restore() {
        // Registered observers stay as they are; only changes not yet applied by initialize are
        // discarded.
        adds = new ArrayList<Observer>();
        removes = new ArrayList<Observer>();
        filters = new HashSet<String>();
    }
}
