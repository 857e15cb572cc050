/*
 * Serves a JAAS login by filling every NameCallback with the principal and every PasswordCallback
 * with the password given at construction, in the order the callbacks arrive; the consumer is kept
 * only for tracing.
 */
package com.ibm.security.krb5;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/** Answers the name and password callbacks of the JAAS login that a KerberosTokenConsumer makes. */
public class LoginCallbackHandler implements CallbackHandler {
    private final KerberosTokenConsumer consumer;
    private final String principal;
    private final char[] password;

    public LoginCallbackHandler(KerberosTokenConsumer consumer, String principal, char[] password) {
        this.consumer = consumer;
        this.principal = principal;
        this.password = password;
    }

    @Override
    public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
        for (Callback callback : callbacks) {
            if (callback instanceof NameCallback) {
                ((NameCallback) callback).setName(principal);
            } else if (callback instanceof PasswordCallback) {
                ((PasswordCallback) callback).setPassword(password);
            } else {
                // Any other callback is traced and refused; the loop stops there, so callbacks
                // after it go unanswered while those before it keep their values.
                KerberosTokenConsumer.debugOf(consumer).out(5, "unsupported login callback " + callback);
                throw new UnsupportedCallbackException(callback);
            }
        }
    }
}
