package jeus.deploy.deployer;

import javax.servlet.http.HttpSessionListener;

/**
 * Base of the session listener a web module of an old application version registers during a
 * graceful redeployment: the web container's subclass tells the module's GracefulUndeployer when
 * the last session of the old version is destroyed.
 */
public abstract class AbstractGracefulRedeploymentHttpSessionListener implements HttpSessionListener {
}
