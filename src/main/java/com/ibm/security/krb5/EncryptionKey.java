/*
 * Keeps a key's bytes, cloned on entry and on every read, with its etype and a kvno that is null
 * where the source gave none, as for session keys and subkeys.
 */
package com.ibm.security.krb5;

/** A Kerberos key: its bytes, its encryption type and, where known, its version number. */
public class EncryptionKey {
    private final byte[] key;
    private final int etype;
    private final Integer kvno;

    public EncryptionKey(byte[] key, int etype, Integer kvno) {
        this.key = key.clone();
        this.etype = etype;
        this.kvno = kvno;
    }

    public byte[] getBytes() {
        return key.clone();
    }

    public int getEType() {
        return etype;
    }

    public Integer getKeyVersionNumber() {
        return kvno;
    }
}
