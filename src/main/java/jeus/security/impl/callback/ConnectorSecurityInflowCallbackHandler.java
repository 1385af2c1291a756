/*
 * Handles the container callbacks of connector security inflow on behalf of a resource adapter.
 * handle walks the callback array in order: a caller-principal callback records the caller
 * principal, a group callback is accepted with no effect, and a password callback is answered by
 * running it through AuthenticationService. Any other callback type aborts the walk. The recorded
 * principal is later read back through getCallerPrincipal, so handle has to run first.
 */
package jeus.security.impl.callback;

import java.io.IOException;
import java.security.Principal;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.message.callback.CallerPrincipalCallback;
import javax.security.auth.message.callback.GroupPrincipalCallback;
import javax.security.auth.message.callback.PasswordValidationCallback;

import jeus.security.base.Subject;
import jeus.security.resource.PrincipalImpl;
import jeus.security.spi.AuthenticationService;

public class ConnectorSecurityInflowCallbackHandler implements CallbackHandler {
    /**
     * Overwritten by every CallerPrincipalCallback, so after several such callbacks only the last
     * one counts; it stays null if none arrived or if the last one had neither a principal nor a
     * name.
     */
    private Principal callerPrincipal;

    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        if (callbacks == null) {
            return;
        }
        for (Callback callback : callbacks) {
            if (callback instanceof CallerPrincipalCallback) {
                CallerPrincipalCallback cpCallback = (CallerPrincipalCallback) callback;
                cpCallback.getSubject();
                Principal principal = cpCallback.getPrincipal();
                // The callback's principal takes priority; its name is wrapped in a PrincipalImpl
                // only when no principal was given.
                if (principal == null) {
                    String name = cpCallback.getName();
                    if (name != null) {
                        principal = new PrincipalImpl(name);
                    }
                }
                this.callerPrincipal = principal;
            } else if (callback instanceof GroupPrincipalCallback) {
                // accepted without processing
            } else if (callback instanceof PasswordValidationCallback) {
                PasswordValidationCallback pvCallback = (PasswordValidationCallback) callback;
                try {
                    // Any failure counts as a rejected password: an exception from authenticate,
                    // and also the NullPointerException that new String throws when the password
                    // array is null, lands in the catch and sets the result to false.
                    AuthenticationService.authenticate(Subject.makeSubject(pvCallback.getUsername(), new String(pvCallback.getPassword())));
                    pvCallback.setResult(true);
                } catch (Exception e) {
                    pvCallback.setResult(false);
                }
            } else {
                // Unknown callback types stop the loop here and leave the rest of the array
                // unprocessed.
                throw new UnsupportedCallbackException(callback);
            }
        }
    }

    /**
     * Returns null until handle has seen a CallerPrincipalCallback carrying a principal or name.
     */
    public Principal getCallerPrincipal() {
        return this.callerPrincipal;
    }
}
