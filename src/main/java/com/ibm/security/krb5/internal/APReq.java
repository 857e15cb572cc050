/*
 * Decodes the whole AP-REQ in the constructor, throwing IOException on bad DER, and wraps a fresh
 * view of the ticket, the options or the encrypted authenticator on each getter call.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptedData;

import java.io.IOException;

import org.apache.kerby.kerberos.kerb.type.ap.ApReq;

/** A KRB_AP_REQ message (RFC 4120, section 5.5.1), decoded from DER by Apache Kerby. */
public class APReq {
    private final ApReq apReq = new ApReq();

    public APReq(byte[] encoding) throws IOException {
        apReq.decode(encoding);
    }

    public Ticket getTicket() {
        return new Ticket(apReq.getTicket());
    }

    public APOptions getOptions() {
        return new APOptions(apReq.getApOptions());
    }

    public EncryptedData getEncryptedAuthenticator() {
        return new EncryptedData(apReq.getEncryptedAuthenticator());
    }
}
