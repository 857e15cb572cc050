/*
 * RFC bit 0 is the highest bit of the flag word, so get(2) tests 0x20000000 in Kerby's options.
 */
package com.ibm.security.krb5.internal;

import org.apache.kerby.kerberos.kerb.type.ap.ApOptions;

/** The options of an AP-REQ, by RFC 4120 bit number (1: use-session-key, 2: mutual-required). */
public class APOptions {
    private final ApOptions options;

    APOptions(ApOptions options) {
        this.options = options;
    }

    public boolean get(int bit) {
        return options.isFlagSet(0x80000000 >>> bit);
    }
}
