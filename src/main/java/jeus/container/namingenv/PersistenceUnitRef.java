/*
 * Binds a persistence-unit-ref as the EntityManagerFactory of its unit, which is looked up through
 * the module each time a binding object is requested. A null unit name is looked up as the empty
 * string. A missing unit is reported as an EnvironmentException that wraps the lookup failure.
 */
package jeus.container.namingenv;

import javax.persistence.EntityManagerFactory;

import jeus.persistence.container.PersistenceUnitNotFoundException;

/**
 * A persistence-unit-ref: bound as the EntityManagerFactory of the unit.
 */
public class PersistenceUnitRef extends EnvRef {
    private String unitName;

    public PersistenceUnitRef(String name) {
        super(name);
        this.type = EntityManagerFactory.class;
    }

    public void overrideUnitName(String unitName) {
        this.unitName = unitName;
    }

    public Object getBindingObject(EnvironmentContext context) throws EnvironmentException {
        try {
            return context.getModule().lookupPersistenceUnit(unitName == null ? "" : unitName).getEntityManagerFactory();
        } catch (PersistenceUnitNotFoundException e) {
            throw new EnvironmentException("The persistence unit " + unitName + " of " + name + " is not found.", e);
        }
    }
}
