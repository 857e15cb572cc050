/*
 * Looks for the service's own ticket in the Subject that ServiceKeysAction.subjectOf fixes at
 * construction, matching the ticket's client name in full, realm included; the first match is
 * returned.
 */
package com.ibm.security.krb5;

import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosTicket;

import org.ietf.jgss.GSSException;

/** Gives the ticket that the consumer's Subject holds for the service as its client, or null. */
public class ServiceTicketAction implements PrivilegedExceptionAction<KerberosTicket> {
    private final Subject subject;
    private final String serviceName;

    public ServiceTicketAction(KerberosTokenConsumer consumer, String serviceName) {
        this.subject = ServiceKeysAction.subjectOf(consumer);
        this.serviceName = serviceName;
    }

    @Override
    public KerberosTicket run() throws GSSException {
        try {
            if (subject != null) {
                for (KerberosTicket ticket : subject.getPrivateCredentials(KerberosTicket.class)) {
                    if (ticket.getClient().getName().equals(serviceName)) {
                        return ticket;
                    }
                }
            }
        } catch (RuntimeException e) {
            // Runtime failures are reported as GSSException NO_CRED, with the same message as the
            // key lookup.
            ServiceKeysAction.failed(serviceName, e);
        }
        return null;
    }
}
