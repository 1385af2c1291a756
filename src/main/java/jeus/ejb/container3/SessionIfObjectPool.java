package jeus.ejb.container3;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBException;

import jeus.ejb.baseimpl.EJBSessionIfObject;

/**
 * The view objects of one kind that a session container has handed out, by session id. A stateful
 * container gets one object per session and keeps removed ones for reuse until the next shrink;
 * other containers share one object per id. Objects are made through the class's constructor that
 * takes the container.
 */
public class SessionIfObjectPool<T extends EJBSessionIfObject> {
	private final SessionContainer container;
	private final boolean stateful;
	private final Constructor<T> constructor;
	private final Map<String, T> active = new HashMap<String, T>();
	private final List<T> free = new ArrayList<T>();

	public SessionIfObjectPool(SessionContainer container, boolean stateful, Class<T> objectClass) {
		this.container = container;
		this.stateful = stateful;
		try {
			this.constructor = findConstructor(objectClass);
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException(objectClass + " has no constructor taking the container", e);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> Constructor<T> findConstructor(Class<T> cls) throws NoSuchMethodException {
		for (Constructor<?> c : cls.getConstructors()) {
			Class<?>[] params = c.getParameterTypes();
			if (params.length == 1 && params[0].isAssignableFrom(SessionContainer.class))
				return (Constructor<T>) c;
		}
		throw new NoSuchMethodException(cls.getName() + "(SessionContainer)");
	}

	/**
	 * A new object for the session; without conversational state, the shared one for the id.
	 */
	public synchronized T create(String sessionID) {
		if (!stateful)
			return getOrCreate(sessionID);
		T object = free.isEmpty() ? newObject() : free.remove(free.size() - 1);
		object._setSessionID(sessionID);
		active.put(sessionID, object);
		return object;
	}

	public synchronized T getOrCreate(String sessionID) {
		T object = active.get(sessionID);
		if (object == null) {
			object = free.isEmpty() ? newObject() : free.remove(free.size() - 1);
			object._setSessionID(sessionID);
			active.put(sessionID, object);
		}
		return object;
	}

	public synchronized T get(String sessionID) {
		return active.get(sessionID);
	}

	/**
	 * Drops the session's object; it is kept for reuse only if it is the one handed out.
	 */
	public synchronized void remove(String sessionID, EJBSessionIfObject object) {
		T removed = active.get(sessionID);
		if (removed != null && (object == null || removed == object)) {
			active.remove(sessionID);
			free.add(removed);
		}
	}

	public synchronized void shrink() {
		free.clear();
	}

	public synchronized void clear() {
		active.clear();
		free.clear();
	}

	public synchronized int getActiveSize() {
		return active.size();
	}

	public synchronized int getPoolSize() {
		return active.size() + free.size();
	}

	private T newObject() {
		try {
			return constructor.newInstance(container);
		} catch (Exception e) {
			throw new EJBException("Creating a view object of " + container.getBeanName() + " failed.", e);
		}
	}
}
