/*
 * Holds one factory for each of the two generated binding packages, built once when the class is
 * initialized, so every caller gets the same instance through the getters instead of creating its
 * own.
 */
package jeus.xml.binding;

/**
 * The shared object factories of the generated binding packages.
 */
public final class ObjectFactoryHelper {
    private static final jeus.xml.binding.jeusDD.ObjectFactory jeusDDObjectFactory =
            new jeus.xml.binding.jeusDD.ObjectFactory();
    private static final jeus.xml.binding.j2ee.ObjectFactory j2eeObjectFactory =
            new jeus.xml.binding.j2ee.ObjectFactory();

    /**
     * Only static access is offered; the class is never instantiated.
     */
    private ObjectFactoryHelper() {
    }

    public static jeus.xml.binding.jeusDD.ObjectFactory getJeusDDObjectFactory() {
        return jeusDDObjectFactory;
    }

    public static jeus.xml.binding.j2ee.ObjectFactory getJ2EEObjectFactory() {
        return j2eeObjectFactory;
    }
}
