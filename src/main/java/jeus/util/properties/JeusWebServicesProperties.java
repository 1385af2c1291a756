package jeus.util.properties;

import jeus.util.JeusProperties;

/**
 * Settings of web services. The server loads the class at boot with the other property
 * classes; no setting of this group is read in this build.
 */
public class JeusWebServicesProperties extends JeusProperties {
}
