/*
 * Wraps Kerby's encrypted data: decrypt hands the key's bytes, its etype and the usage number to
 * Kerby and wraps any failure, and reset then trims the plaintext before it is decoded as DER. The
 * etype checks read the wrapped etype or test a bare number.
 */
package com.ibm.security.krb5;

import java.util.Arrays;

import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;
import org.apache.kerby.kerberos.kerb.type.base.KeyUsage;

/** Encrypted Kerberos data (RFC 4120, section 5.2.9), decrypted by Apache Kerby. */
public class EncryptedData {
    private final org.apache.kerby.kerberos.kerb.type.base.EncryptedData data;

    public EncryptedData(org.apache.kerby.kerberos.kerb.type.base.EncryptedData data) {
        this.data = data;
    }

    public int getEType() {
        return data.getEType().getValue();
    }

    /** Decrypts with the key for the given key usage; a wrong key or usage fails its integrity check. */
    public byte[] decrypt(EncryptionKey key, int keyUsage) throws KrbException {
        try {
            // Kerby checks integrity while decrypting; its KrbException becomes this package's,
            // keeping the Kerberos error code.
            return EncryptionHandler.decrypt(data, new org.apache.kerby.kerberos.kerb.type.base.EncryptionKey(
                    key.getEType(), key.getBytes()), KeyUsage.fromValue(keyUsage));
        } catch (org.apache.kerby.kerberos.kerb.KrbException e) {
            throw new KrbException(e);
        }
    }

    /**
     * Cuts decrypted data to the length of the DER value that it starts with, leaving out
     * the padding that a block cipher adds; data that is not DER-encoded is returned whole.
     */
    public byte[] reset(byte[] decrypted, boolean encoded) {
        // Input shorter than a tag and a length byte is returned as it is.
        if (!encoded || decrypted.length < 2) {
            return decrypted;
        }
        int length = decrypted[1] & 0xff;
        int header = 2;
        // Long form: the low bits count the length bytes; the loop also stops at the array's end,
        // so a cut header never reads past it.
        if (length > 0x7f) {
            int count = length & 0x7f;
            length = 0;
            for (int i = 0; i < count && header < decrypted.length; i++) {
                length = length << 8 | decrypted[header++] & 0xff;
            }
        }
        // {0x30, 2, 1, 2, 0, 0, 0} gives header 2 and length 2, so four bytes are kept; where the
        // value fills or overruns the array, the same array comes back, not a copy.
        return header + length < decrypted.length ? Arrays.copyOf(decrypted, header + length) : decrypted;
    }

    public boolean isDesEncType() {
        return isDesEncType(getEType());
    }

    public boolean isAES128EncType() {
        return isAES128EncType(getEType());
    }

    public boolean isAES256EncType() {
        return isAES256EncType(getEType());
    }

    /** des-cbc-crc, des-cbc-md4, des-cbc-md5 and des3-cbc-sha1-kd. */
    public static boolean isDesEncType(int etype) {
        return etype == 1 || etype == 2 || etype == 3 || etype == 16;
    }

    /** aes128-cts-hmac-sha1-96 and aes128-cts-hmac-sha256-128. */
    public static boolean isAES128EncType(int etype) {
        return etype == 17 || etype == 19;
    }

    /** aes256-cts-hmac-sha1-96 and aes256-cts-hmac-sha384-192. */
    public static boolean isAES256EncType(int etype) {
        return etype == 18 || etype == 20;
    }
}
