/*
 * Parses the header of a GSS-API initial token from a stream, byte by byte, in the constructor:
 * the tag, then a DER length in short or long form, then the OID, which Oid reads from the same
 * stream. Any read failure, early end or bad field becomes a GSSException with DEFECTIVE_TOKEN.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;

import java.io.IOException;
import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The header of a GSS-API initial context token (RFC 2743, section 3.1): the tag 0x60,
 * the DER length of what follows and the mechanism OID. Reading it leaves the stream at
 * the mechanism's inner token.
 */
public class TokenHeader {
    private static final int INITIAL_TOKEN_TAG = 0x60;

    private final Oid mechanism;
    private final int mechTokenLen;

    public TokenHeader(InputStream in) throws GSSException {
        if (read(in) != INITIAL_TOKEN_TAG) {
            defective("no initial context token tag");
        }
        int length = read(in);
        // Long form: the low seven bits count the length bytes that follow; 0x82 0x01 0x2C gives
        // count 2 and length 300.
        if (length > 0x7f) {
            int count = length & 0x7f;
            if (count == 0 || count > 4) {
                defective("length of " + count + " bytes");
            }
            length = 0;
            for (int i = 0; i < count; i++) {
                length = length << 8 | read(in);
            }
        }
        mechanism = new Oid(in);
        // The length covers the OID too, so the Kerberos OID's 11 DER bytes leave 289 for the
        // mechanism token in that example.
        mechTokenLen = length - mechanism.getDER().length;
    }

    public Oid getMechanism() {
        return mechanism;
    }

    public int getMechTokenLen() {
        return mechTokenLen;
    }

    private static int read(InputStream in) throws GSSException {
        // Set only so b is assigned on the catch path; defective always throws.
        int b = -1;
        try {
            b = in.read();
        } catch (IOException e) {
            defective(e.toString());
        }
        if (b < 0) {
            defective("cut short");
        }
        return b;
    }

    private static void defective(String reason) throws GSSException {
        I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "tokenHeader.defective",
                new Object[] {reason});
    }
}
