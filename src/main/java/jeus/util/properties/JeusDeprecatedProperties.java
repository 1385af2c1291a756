package jeus.util.properties;

import jeus.util.JeusProperties;

/**
 * Settings of settings of earlier versions. The server loads the class at boot with the other property
 * classes; no setting of this group is read in this build.
 */
public class JeusDeprecatedProperties extends JeusProperties {
}
