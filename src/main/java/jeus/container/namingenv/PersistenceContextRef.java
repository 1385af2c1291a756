/*
 * Binds a persistence-context-ref as a dynamic proxy that implements EntityManager.
 * getBindingObject first resolves the unit by name through the module and keeps it in
 * persistenceUnit, so getPersistenceUnit returns null until a binding has been made. On each call
 * the proxy picks the EntityManager that should serve it: the current stateful bean's extended
 * context, or the one tied to the current transaction, creating that one if it is missing. The
 * override methods set the unit name, context type and properties, and the proxy reads them when
 * it runs.
 */
package jeus.container.namingenv;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContextType;

import jeus.container.ExecutionModule;
import jeus.persistence.container.PersistenceUnit;
import jeus.persistence.container.PersistenceUnitNotFoundException;

/**
 * A persistence-context-ref: bound as a container-managed EntityManager of the unit. Each call
 * goes to the persistence context of the current transaction (one is made and associated when
 * there is none), or for an extended context to the one the current stateful bean holds.
 */
public class PersistenceContextRef extends EnvRef {
    private String unitName;
    /**
     * This stays TRANSACTION unless overrideType replaces it.
     */
    private PersistenceContextType contextType = PersistenceContextType.TRANSACTION;
    private Map<String, String> properties;
    private PersistenceUnit persistenceUnit;

    public PersistenceContextRef(String name) {
        super(name);
        // type is the EnvRef field, so the entry is typed as EntityManager whatever its context
        // type.
        this.type = EntityManager.class;
    }

    public void overrideUnitName(String unitName) {
        this.unitName = unitName;
    }

    public PersistenceContextType getType() {
        return contextType;
    }

    public void overrideType(PersistenceContextType contextType) {
        this.contextType = contextType;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void overrideProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    /**
     * The unit, once the entry has been bound.
     */
    public PersistenceUnit getPersistenceUnit() {
        return persistenceUnit;
    }

    public Object getBindingObject(EnvironmentContext context) throws EnvironmentException {
        final ExecutionModule module = context.getModule();
        try {
            // A null unit name is passed to the module lookup as the empty string.
            persistenceUnit = module.lookupPersistenceUnit(unitName == null ? "" : unitName);
        } catch (PersistenceUnitNotFoundException e) {
            throw new EnvironmentException("The persistence unit " + unitName + " of " + name + " is not found.", e);
        }
        // The final local captures the unit found by this binding, so the handler does not depend
        // on later writes to the field.
        final PersistenceUnit pu = persistenceUnit;
        return Proxy.newProxyInstance(EntityManager.class.getClassLoader(), new Class[] { EntityManager.class },
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        // close is rejected before any context is looked up, so it fails even when
                        // no transaction is active.
                        if (method.getName().equals("close")) {
                            throw new IllegalStateException("A container-managed EntityManager cannot be closed.");
                        }
                        if (method.getDeclaringClass() == Object.class) {
                            // equals compares identity with the proxy; hashCode and toString run
                            // on the handler object, so no persistence context is needed for them.
                            return method.getName().equals("equals") ? proxy == args[0] : method.invoke(this, args);
                        }
                        EntityManager em;
                        // contextType is read on each call and not at binding time, so an
                        // overrideType made later also changes proxies that were already bound.
                        if (contextType == PersistenceContextType.EXTENDED) {
                            em = module.getCurrentExtendedPersistenceContext(pu);
                            if (em == null) {
                                throw new IllegalStateException("No stateful bean holds the extended persistence context of " + name + ".");
                            }
                        } else {
                            em = pu.getTxAssociatedPersistenceContext();
                            if (em == null) {
                                // When no context is tied to the current transaction, one is
                                // created with this ref's properties and associated, so later
                                // calls in the same transaction find it and reuse it.
                                em = pu.createEntityManager(properties);
                                pu.associatePersistenceContextWithTx(em, PersistenceContextType.TRANSACTION);
                            }
                        }
                        try {
                            return method.invoke(em, args);
                        } catch (InvocationTargetException e) {
                            // The EntityManager's own exception is rethrown, unwrapped from the
                            // reflection wrapper.
                            throw e.getTargetException();
                        }
                    }
                });
    }
}
