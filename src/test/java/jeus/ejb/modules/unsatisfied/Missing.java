package jeus.ejb.modules.unsatisfied;

/** No bean of the module has this type. */
public interface Missing {
}
