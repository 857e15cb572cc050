/*
 * Wraps Kerby's ticket and gives its realm, a realmless server name and the encrypted part, with
 * fresh wrappers on each call; the encrypted part is the one decrypted with the service key.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.PrincipalName;

/** A ticket (RFC 4120, section 5.3): the service it is for, and its encrypted part. */
public class Ticket {
    private final org.apache.kerby.kerberos.kerb.type.ticket.Ticket ticket;

    Ticket(org.apache.kerby.kerberos.kerb.type.ticket.Ticket ticket) {
        this.ticket = ticket;
    }

    public String getRealm() {
        return ticket.getRealm();
    }

    /** The service's name, without its realm. */
    public PrincipalName getServer() {
        return new PrincipalName(ticket.getSname());
    }

    public EncryptedData getEncryptedPart() {
        return new EncryptedData(ticket.getEncryptedEncPart());
    }
}
