/*
 * Hook for a refused stored login. The resolver answers through the listener, not a return value,
 * so the answer can come after resolve returns.
 */
package com.zenradex.core.web;

/**
 * Asked by WebService when the stored login is refused while a session is opened. The listener
 * gets 0 when nothing changed, 1 when the user signed in again, 2 when the caller should retry.
 */
public interface AuthenticationResolver {

    interface Listener {
        void onResult(int result);
    }

    void resolve(AuthenticationResult result, Listener listener);
}
