/*
 * Observes a sub-bean found at getParentQuery() + "." + getSubQuery() and passes each update on to
 * its own observers through a private Observable. Around that notification it puts the sub-bean
 * into the parent when it appears and clears it when it disappears, both through reflective setter
 * calls. It also records a child ConfigurationChange, which ConfigurationChangeTracker fills from
 * the old value, the new value and the resulting value.
 */
package jeus.server.config.util;

import java.util.Map;

import jeus.server.config.ConfigurationChange;
import jeus.server.config.Observable;
import jeus.server.config.Observer;
import jeus.server.config.Utils;
import jeus.util.JeusRuntimeException;

/**
 * GenericSubObserver
 * Base class of the observers for the SubBeans.
 * This class uses the ConfigurationChangeTracker class
 * to generate the ConfigurationChange object automatically.
 *
 */
public abstract class GenericSubObserver<T> implements Observer<T> {
    private final Observable<T> subObservable = new Observable<T>();
    private final Map<String, String> idMap;

    public GenericSubObserver(Map<String, String> idMap) {
        this.idMap = idMap;
    }

    @SuppressWarnings("unchecked")
    public void update(Observable observable, T oldValue, T newValue) {
        // On creation, a fresh instance of the new value's class, made with its no-arg
        // constructor, is set on the parent before sub-observers run. getMethod needs a public
        // setter whose parameter type is exactly that runtime class, and any reflection failure
        // becomes a JeusRuntimeException.
        if ((oldValue == null) && (newValue != null)) {
            try {
                Object parent = Utils.read(observable.getRootObject(), getParentQuery());
                parent.getClass().getMethod(getSetMethod(), new Class[]{newValue.getClass()}).invoke(parent, new Object[]{newValue.getClass().newInstance()});
            } catch (Exception e) {
                throw new JeusRuntimeException("unexpected exception occurred", e);
            }
        }

        ConfigurationChange change = observable.getChange();
        ConfigurationChange subChange = new ConfigurationChange(getQuery());
        subObservable.setRootChange(subChange);
        // The sub-observable's root is the sub-bean as found in the whole tree at this point, and
        // the child change is attached to the parent change before any sub-observer is notified.
        subObservable.setRootObject((T) Utils.read(observable.getRootObject(), getQuery()));

        change.addChildChange(subChange);

        subObservable.notifyObservers(oldValue, newValue);

        T result;
        // The setter is called with null only when the sub-bean was deleted and the
        // sub-observable's root is null after notification; in every other case the result is
        // re-read from the tree.
        if ((oldValue != null) && (newValue == null) && (subObservable.getRootObject() == null)) {
            result = null;

            try {
                Object parent = Utils.read(observable.getRootObject(), getParentQuery());
                parent.getClass().getMethod(getSetMethod(), new Class[]{oldValue.getClass()}).invoke(parent, new Object[]{null});
            } catch (Exception e) {
                throw new JeusRuntimeException("unexpected exception occurred", e);
            }
        } else {
            result = (T) Utils.read(observable.getRootObject(), getQuery());
        }

        ConfigurationChangeTracker.compareAndFillChange(oldValue, newValue, result, getQuery(), idMap, subChange);
        // Both are cleared so the sub-observable, reused across updates, keeps no root between
        // calls.
        subObservable.setRootChange(null);
        subObservable.setRootObject(null);
    }

    public String getQuery() {
        return getParentQuery() + "." + getSubQuery();
    }

    public abstract String getParentQuery();

    public abstract String getSubQuery();

    /**
     * Capitalises the first letter of the sub-query, so "tmConfig" gives "setTmConfig"; an empty
     * sub-query makes substring throw.
     */
    public String getSetMethod() {
        String fieldName = getSubQuery();
        return "set" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
    }

    @SuppressWarnings("unchecked")
    public void register(Observer observer) {
        subObservable.add(observer);
    }
}
