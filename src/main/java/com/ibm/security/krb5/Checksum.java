/*
 * Holds a checksum's type and bytes; the array is cloned on the way in and on every read, so
 * callers cannot change the stored value.
 */
package com.ibm.security.krb5;

/** The checksum of an authenticator. */
public class Checksum {
    private final int type;
    private final byte[] value;

    public Checksum(int type, byte[] value) {
        this.type = type;
        this.value = value.clone();
    }

    /** The checksum type, as 0x8003 for the GSS-API's. */
    public int getType() {
        return type;
    }

    public byte[] getBytes() {
        return value.clone();
    }
}
