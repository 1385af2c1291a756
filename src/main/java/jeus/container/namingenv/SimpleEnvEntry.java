package jeus.container.namingenv;

import javax.naming.LinkRef;

import jeus.util.ClassUtil;

/**
 * An env-entry: a String, Character, number, Boolean, Class or enum value. An entry without a
 * value (and without a lookup name) is not bound, and nothing is injected for it.
 */
public class SimpleEnvEntry extends EnvRef {
    private Object value;

    public SimpleEnvEntry(String name) {
        super(name);
    }

    public Class getType() {
        return type;
    }

    /**
     * The descriptor's type replaces the entry's type, except that a primitive type the entry
     * got from its injection target stays when the new type is its wrapper.
     *
     * @return the type the entry keeps
     */
    public Class overrideType(Class newType) {
        if (type == null || ClassUtil.getWrapperClass(type) != newType) {
            type = newType;
        }
        return type;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * A mapping of the runtime descriptor links the entry to its export name.
     */
    public Object getBindingObject(EnvironmentContext context) {
        String exportName = getMatchingJndiName(context.getEnvironmentMapping().getSimpleEnvMapping());
        return exportName != null ? new LinkRef(exportName) : value;
    }
}
