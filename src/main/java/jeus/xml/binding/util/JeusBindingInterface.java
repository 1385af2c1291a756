package jeus.xml.binding.util;

import java.io.Serializable;

/**
 * Superinterface of every generated type of the server's configuration model
 * (jeus.xml.binding.jeusDD): the values travel between servers, so they are Serializable.
 */
public interface JeusBindingInterface extends Serializable {
}
