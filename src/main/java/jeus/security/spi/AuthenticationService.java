package jeus.security.spi;

import jeus.security.base.Domain;
import jeus.security.base.Event;
import jeus.security.base.Service;
import jeus.security.base.ServiceException;
import jeus.security.base.Subject;
import jeus.util.ErrorMsgManager;
import jeus.util.message.JeusMessage_Security_Exception;

/**
 * Provides default implementation for the authentication.
 *
 * @see Subject
 */
public abstract class AuthenticationService extends Service {

  public static final String AUTHENTICATION_FAILED_EVENT_TYPE = "security.authentication.failed";

  /**
   * Attempt to authenticate the Subject(s) with current domain. <br>
   * 
   * Returns null if security is not installed or is turned off.
   * 
   * @param subject
   *          the Subject to be authenticated.
   * @return authenticated subject.
   * @throws jeus.security.base.SecurityException
   *           if the authentication fails.
   */
  public static Subject authenticate(Subject subject) throws ServiceException, jeus.security.base.SecurityException {
    if (!SecurityInstaller.isSecurityInstalled()) {
      return null;
    }
    
    if(SecurityInstaller.isSecurityOff()) {
    	return null;
    }
    return authenticate(subject, false);
  }

  /**
   * Authenticates the Subject with the domain it names, or the current domain.
   * A failure is reported as an authentication failed event before it is rethrown.
   * 
   * @param subject
   *          the Subject to be authenticated.
   * @param trusted
   *          trusted authentication.
   * @return authenticated subject.
   * @throws ServiceException
   * @throws jeus.security.base.SecurityException
   */
  public static Subject authenticate(Subject subject, boolean trusted) throws ServiceException,
      jeus.security.base.SecurityException {
    Domain securityDomain;
    if (subject.getDomainName() != null) {
      securityDomain = Domain.getDomain(subject.getDomainName());
    } else {
      securityDomain = Domain.getCurrentDomain();
    }

    AuthenticationService as = (AuthenticationService) securityDomain.getOneService(AuthenticationService.class);
    
    try {
      return as.doAuthenticate(subject, trusted);
    } catch (jeus.security.base.SecurityException lastSE) {
      if (lastSE != null) {
        Event ev = new Event(lastSE.getMessage(), AUTHENTICATION_FAILED_EVENT_TYPE, Event.WARNING, lastSE,
            AuthenticationService.class.getName());
        ev.put("subject", subject);
        EventHandlingService.handleEvent(ev);
        throw lastSE;
      } else {
        throw new ServiceException(ErrorMsgManager.getErrorStringMessage(JeusMessage_Security_Exception._101));
      }
    }
  }

  /**
   * Attempt to authenticate the Subject(s) with trusted option.
   * 
   * @param subject
   *          the Subject to be authenticated.
   * @param trusted
   *          trusted authentication.
   * @return authenticated subject.
   * @throws jeus.security.base.SecurityException
   *           if the authentication fails.
   */
  protected abstract Subject doAuthenticate(Subject subject, boolean trusted) throws ServiceException,
      jeus.security.base.SecurityException;

  /**
   * Returns the type of this service.
   * 
   * @return Class AuthenticationService class.
   */
  public final Class getType() {
    return AuthenticationService.class;
  }
}
