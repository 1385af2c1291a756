package jeus.util.properties;

import jeus.util.JeusProperties;

/**
 * Settings of the persistence provider. The server loads the class at boot with the other property
 * classes; no setting of this group is read in this build.
 */
public class JeusPersistenceProperties extends JeusProperties {
}
