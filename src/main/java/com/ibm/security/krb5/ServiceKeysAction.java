/*
 * Collects a service's keys from a Subject in a privileged action: the KerberosKeys whose
 * principal name matches exactly, then the keys each KeyTab holds for that principal. The Subject
 * is fixed when the action is built, through subjectOf, which ServiceTicketAction shares; failures
 * in either action become GSSException NO_CRED through failed.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NException;

import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KeyTab;

import org.ietf.jgss.GSSException;

/** Gives the service's keys that the consumer's Subject holds, a KeyTab's included, or null. */
public class ServiceKeysAction implements PrivilegedExceptionAction<KerberosKey[]> {
    private final Subject subject;
    private final String serviceName;

    public ServiceKeysAction(KerberosTokenConsumer consumer, String serviceName) {
        this.subject = subjectOf(consumer);
        this.serviceName = serviceName;
    }

    @Override
    public KerberosKey[] run() throws GSSException {
        List<KerberosKey> keys = new ArrayList<>();
        try {
            if (subject != null) {
                for (KerberosKey key : subject.getPrivateCredentials(KerberosKey.class)) {
                    if (key.getPrincipal().getName().equals(serviceName)) {
                        keys.add(key);
                    }
                }
                for (KeyTab keyTab : subject.getPrivateCredentials(KeyTab.class)) {
                    // KeyTab keys are appended after the Subject's own keys, so one key can appear
                    // twice where both hold it.
                    keys.addAll(Arrays.asList(keyTab.getKeys(new KerberosPrincipal(serviceName))));
                }
            }
        } catch (RuntimeException e) {
            // A runtime failure in either loop is reported as a GSSException rather than escaping
            // as it is.
            failed(serviceName, e);
        }
        // No keys at all, or no Subject, gives null rather than an empty array.
        return keys.isEmpty() ? null : keys.toArray(new KerberosKey[0]);
    }

    /**
     * The Subject to take the service's credentials from, where the consumer uses a Subject's
     * credentials: its own, or where it holds none the calling context's, which it then keeps.
     * It is taken when the action is made, since the privileged run no longer sees the caller's.
     */
    @SuppressWarnings("removal")
    static Subject subjectOf(KerberosTokenConsumer consumer) {
        if (!KerberosTokenConsumer.useSubjectCredsOf(consumer)) {
            return null;
        }
        Subject subject = KerberosTokenConsumer.subjectOf(consumer);
        // Once stored, the consumer's own Subject wins over any later caller's context.
        return subject != null ? subject
                : KerberosTokenConsumer.setSubjectOf(consumer, Subject.getSubject(AccessController.getContext()));
    }

    /**
     * The message takes the service name and the exception text as its two arguments.
     */
    static void failed(String serviceName, Exception e) throws GSSException {
        I18NException.throwGSSException(GSSException.NO_CRED, 0, "serviceCreds.failed",
                new Object[] {serviceName, e.toString()});
    }
}
