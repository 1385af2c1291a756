package jeus.server.config;

import java.util.HashMap;
import java.util.Map;

import jeus.server.JeusEnvironment;
import jeus.server.config.observer.Add;
import jeus.server.config.observer.Delete;
import jeus.server.config.observer.Modify;
import jeus.server.config.util.QueryFactory;
import jeus.util.logging.JeusLogger;
import jeus.xml.binding.ObjectFactoryHelper;
import jeus.xml.binding.jeusDD.ObjectFactory;
import jeus.xml.binding.jeusDD.StuckThreadHandlingType;

/**
 * Base of the observers of a bean of this server's configuration: query is relative to the
 * server's entry unless getQuery is overridden, queries lists the sub-queries whose changes are
 * tracked, and the helpers record what was applied (activate) or left for a restart (pending).
 */
public abstract class AbstractModifyObserver {
    protected static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.config");
    protected static final ObjectFactory objectFactory = ObjectFactoryHelper.getJeusDDObjectFactory();

    protected String query;
    protected String[] queries;
    protected String serverName = JeusEnvironment.getCurrentServerName();

    public String getServerQuery() {
        return QueryFactory.getServer(serverName);
    }

    public String getQuery() {
        return getServerQuery() + "." + query;
    }

    public String[] getQueries() {
        return queries;
    }

    /**
     * A stuck-thread handling element holding the default values, for a result that has none.
     */
    protected static StuckThreadHandlingType createDefaultStuckThreadHandling() {
        StuckThreadHandlingType type = objectFactory.createStuckThreadHandlingType();
        type.setMaxStuckThreadTime(type.getDefaultMaxStuckThreadTime());
        type.setActionOnStuckThread(type.getDefaultActionOnStuckThread());
        type.setStuckThreadCheckPeriod(type.getDefaultStuckThreadCheckPeriod());
        return type;
    }

    /**
     * "_this_" maps to an Add, Delete or Modify of the bean itself; each sub-query whose value
     * differs maps to its own. Sub-values are not compared once the bean is deleted.
     */
    protected Map<String, Modify> trackingChanges(Object oldValue, Object newValue, String[] queries) {
        Map<String, Modify> changes = new HashMap<String, Modify>();
        Modify modify = createModify(getQuery(), oldValue, newValue);
        changes.put(Constants.THIS, modify);
        if (modify instanceof Delete || queries == null) {
            return changes;
        }
        for (String subQuery : queries) {
            Object o1 = Utils.read(oldValue, subQuery);
            Object o2 = Utils.read(newValue, subQuery);
            if (!Utils.equals(o1, o2)) {
                changes.put(subQuery, createModify(Utils.getQuery(getQuery(), subQuery), o1, o2));
            }
        }
        return changes;
    }

    private static Modify createModify(String query, Object oldValue, Object newValue) {
        if (oldValue == null) {
            return new Add(query, newValue);
        } else if (newValue == null) {
            return new Delete(query, oldValue);
        }
        return new Modify(query, oldValue, newValue);
    }

    /**
     * The change of this observer's bean, added to the change of the whole notification.
     */
    protected ConfigurationChange getObserverConfigurationChange(Observable observable, Object oldValue,
            Object newValue, Object resultValue) {
        ConfigurationChange change = new ConfigurationChange(getQuery());
        change.setValues(oldValue, newValue, resultValue);
        observable.getChange().addChildChange(change);
        return change;
    }

    protected ConfigurationChange getObserverChildConfigurationChange(ConfigurationChange parentChange, String subQuery) {
        ConfigurationChange change = new ConfigurationChange(parentChange.getQuery(), subQuery);
        parentChange.addChildChange(change);
        return change;
    }

    /** Records a change that is in effect: the result is the new value. */
    protected void activate(Modify modify, ConfigurationChange change) {
        change.setActivated(modify.getOldValue(), modify.getNewValue(), modify.getNewValue());
    }

    /** Records a change that takes effect only after a restart: the result is still the old value. */
    protected void pending(Modify modify, ConfigurationChange change) {
        change.setPending(modify.getOldValue(), modify.getNewValue(), modify.getOldValue());
    }
}
