package com.ibm.security.krb5;

/** The checksum of an authenticator. */
public class Checksum {
    private final byte[] value;

    public Checksum(byte[] value) {
        this.value = value.clone();
    }

    public byte[] getBytes() {
        return value.clone();
    }
}
