/*
 * Decodes the authenticator once in the constructor and turns Kerby's fields into this package's
 * types on each call; an absent time, subkey or checksum comes back as null. The checksum goes
 * through a re-encode so that its type can be read as a plain number.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;

import java.io.IOException;

/** The decrypted authenticator of an AP-REQ (RFC 4120, section 5.5.1), decoded from DER by Apache Kerby. */
public class Authenticator {
    private final org.apache.kerby.kerberos.kerb.type.ap.Authenticator authenticator =
            new org.apache.kerby.kerberos.kerb.type.ap.Authenticator();

    public Authenticator(byte[] encoding) throws IOException {
        authenticator.decode(encoding);
    }

    /** The client's name, without its realm. */
    public PrincipalName getClient() {
        return new PrincipalName(authenticator.getCname());
    }

    public String getRealm() {
        return authenticator.getCrealm();
    }

    public KerberosTime getTime() {
        return KerberosTime.of(authenticator.getCtime());
    }

    public int getMicroSeconds() {
        return authenticator.getCusec();
    }

    public EncryptionKey getSubKey() {
        org.apache.kerby.kerberos.kerb.type.base.EncryptionKey key = authenticator.getSubKey();
        // The subkey carries no version number, so kvno is null.
        return key == null ? null : new EncryptionKey(key.getKeyData(), key.getKeyType().getValue(), null);
    }

    public Checksum getChecksum() throws IOException {
        if (authenticator.getCksum() == null) {
            return null;
        }
        RawCheckSum cksum = new RawCheckSum();
        // Re-encoding Kerby's checksum and decoding it into RawCheckSum keeps the raw type number
        // that Kerby cannot name.
        cksum.decode(authenticator.getCksum().encode());
        return new Checksum(cksum.getType(), cksum.getChecksum());
    }

    /** Kerby's checksum with its type read as a number: Kerby names no type 0x8003 (the GSS-API's). */
    private static class RawCheckSum extends org.apache.kerby.kerberos.kerb.type.base.CheckSum {
        int getType() {
            return getFieldAsInteger(CheckSumField.CKSUM_TYPE);
        }
    }
}
