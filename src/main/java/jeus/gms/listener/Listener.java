package jeus.gms.listener;

/**
 * Marker of everything that can be registered with a {@link jeus.gms.JeusGMS}.
 */
public interface Listener {
}
