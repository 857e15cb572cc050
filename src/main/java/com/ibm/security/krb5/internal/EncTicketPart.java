/*
 * Decodes the ticket's plaintext in the constructor, once the caller has decrypted and trimmed it,
 * and gives the session key, client, times and flags as this package's types; absent times and
 * flags give null.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;

import java.io.IOException;

/** The decrypted part of a ticket (RFC 4120, section 5.3), decoded from DER by Apache Kerby. */
public class EncTicketPart {
    private final org.apache.kerby.kerberos.kerb.type.ticket.EncTicketPart part =
            new org.apache.kerby.kerberos.kerb.type.ticket.EncTicketPart();

    public EncTicketPart(byte[] encoding) throws IOException {
        part.decode(encoding);
    }

    public EncryptionKey getEncryptionKey() {
        // Keys decoded here carry no version number, so kvno is null.
        return new EncryptionKey(part.getKey().getKeyData(), part.getKey().getKeyType().getValue(), null);
    }

    /** The client's name, without its realm. */
    public PrincipalName getClient() {
        return new PrincipalName(part.getCname());
    }

    /**
     * Kept apart from getClient, whose name has no realm until setRealm is called with this value.
     */
    public String getClientRealm() {
        return part.getCrealm();
    }

    public KerberosTime getAuthTime() {
        return KerberosTime.of(part.getAuthTime());
    }

    public KerberosTime getStartTime() {
        return KerberosTime.of(part.getStartTime());
    }

    public KerberosTime getEndTime() {
        return KerberosTime.of(part.getEndTime());
    }

    public TicketFlags getTicketFlags() {
        return part.getFlags() == null ? null : new TicketFlags(part.getFlags());
    }
}
