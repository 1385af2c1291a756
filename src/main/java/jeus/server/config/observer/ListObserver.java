package jeus.server.config.observer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jeus.server.config.Observable;
import jeus.server.config.Observer;
import jeus.server.config.Utils;

/**
 * Base of the observers of a list: compares the elements of the old and new list by the value of
 * the handler's id property and hands the handler the removed elements first, then the added
 * ones and, for a ListModifyHandler, the changed ones.
 */
public abstract class ListObserver implements Observer<Object> {
    @SuppressWarnings("unchecked")
    protected void applyHandler(Observable source, Object oldValue, Object newValue, ListHandler handler) {
        Map<String, Object> oldElements = getElementsById(oldValue, handler.getId());
        Map<String, Object> newElements = getElementsById(newValue, handler.getId());

        for (Map.Entry<String, Object> entry : oldElements.entrySet()) {
            if (!newElements.containsKey(entry.getKey())) {
                handler.remove(source, entry.getKey(), entry.getValue());
            }
        }
        for (Map.Entry<String, Object> entry : newElements.entrySet()) {
            Object oldElement = oldElements.get(entry.getKey());
            if (oldElement == null) {
                handler.add(source, entry.getKey(), entry.getValue());
            } else if (handler instanceof ListModifyHandler && !Utils.equals(oldElement, entry.getValue())) {
                ((ListModifyHandler) handler).modify(source, entry.getKey(), oldElement, entry.getValue());
            }
        }
    }

    private static Map<String, Object> getElementsById(Object list, String id) {
        Map<String, Object> elements = new LinkedHashMap<String, Object>();
        if (list != null) {
            for (Object element : (List<?>) list) {
                elements.put(String.valueOf(Utils.read(element, id)), element);
            }
        }
        return elements;
    }
}
