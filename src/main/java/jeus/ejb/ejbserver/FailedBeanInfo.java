package jeus.ejb.ejbserver;

import java.io.Serializable;

/**
 * A bean that failed to deploy, as a deployment reports it.
 */
public class FailedBeanInfo implements Serializable {
}
