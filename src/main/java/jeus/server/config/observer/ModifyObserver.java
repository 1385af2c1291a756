/*
 * Turns a bean replacement into a map of changes and hands that map to a ModifyHandler. On each
 * update the observed bean's own change is recorded first. Then, unless the bean was deleted or
 * there are no queries, each of the handler's relative queries is read from both the old and the
 * new bean. A query is recorded only when its two values differ.
 */
package jeus.server.config.observer;

import java.util.HashMap;
import java.util.Map;

import jeus.server.config.Observable;
import jeus.server.config.Observer;
import jeus.server.config.Utils;

public class ModifyObserver implements Observer<Object> {
    private ModifyHandler handler;
    public ModifyObserver(ModifyHandler handler) {
        this.handler = handler;
    }

    public void update(Observable source, Object oldValue, Object newValue) {
        Map<String, Modify> changes = trackingChanges(oldValue, newValue, handler.getQueries());
        handler.applyChanges(source, changes);
    }

    Map<String, Modify> trackingChanges(Object oldValue, Object newValue, String[] queries) {
        Map<String, Modify> changes = new HashMap<String, Modify>();

        // the change of the observed bean itself is stored under "_this_"
        Modify modify = createModifyAddDelete(null, oldValue, newValue);
        changes.put("_this_", modify);

        // A deleted bean yields a map with the single "_this_" entry, and so does a handler whose
        // getQueries returns null.
        if ((modify instanceof Delete) || (queries == null)) {
            return changes;
        }

        for (String query : queries) {
            Object o1 = Utils.read(oldValue, query);
            Object o2 = Utils.read(newValue, query);

            if (!Utils.equals(o1, o2)) {
                changes.put(query, createModifyAddDelete(query, o1, o2));
            }
        }

        return changes;
    }

    /**
     * Null old value gives an Add, null new value gives a Delete, and otherwise a Modify: (null,
     * x) gives Add, (x, null) gives Delete. Both null also takes the first branch and gives an Add
     * holding null.
     */
    private Modify createModifyAddDelete(String subQuery, Object o1, Object o2) {
        String query = Utils.getQuery(getQuery(), subQuery);
        if (o1 == null) {
            return new Add(query, o2);
        } else if (o2 == null) {
            return new Delete(query, o1);
        }

        return new Modify(query, o1, o2);
    }

    public String getQuery() {
        return handler.getQuery();
    }

    public String toString() {
        return handler.toString();
    }
}
