/*
 * Holds credentials in two shapes: a session key taken from the service's own ticket, or a list of
 * service keys looked up by encryption type. getServiceCreds builds the second shape from a
 * keytab, turning each KerberosKey into an EncryptionKey with its version number, and
 * setServiceKeys refuses an empty list.
 */
package com.ibm.security.krb5;

import java.io.File;
import java.net.InetAddress;
import java.util.Date;

import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KeyTab;

/**
 * A service's credentials: its keys and, where it holds one, a ticket of its own with that
 * ticket's session key.
 */
public class Credentials {
    private final String client;
    private EncryptionKey sessionKey;
    /**
     * Starts empty so that getServiceKey on ticket-based credentials returns null instead of
     * failing.
     */
    private EncryptionKey[] serviceKeys = new EncryptionKey[0];

    /** The service's own ticket, as a KerberosTicket gives its parts; only its client and session key are kept. */
    public Credentials(byte[] encoding, String client, String server, byte[] sessionKey,
            int sessionKeyType, boolean[] flags, Date authTime, Date startTime, Date endTime,
            Date renewTill, InetAddress[] clientAddresses) throws KrbException {
        this.client = client;
        this.sessionKey = new EncryptionKey(sessionKey, sessionKeyType, null);
    }

    /** A principal and its keys. */
    public Credentials(String principal, EncryptionKey[] keys) throws KrbException {
        this.client = principal;
        setServiceKeys(keys);
    }

    public void setServiceKeys(EncryptionKey[] keys) throws KrbException {
        if (keys == null || keys.length == 0) {
            throw new KrbException(60, "no keys for " + client); // KRB_ERR_GENERIC
        }
        // Cloned, so later changes to the caller's array do not reach the lookup.
        serviceKeys = keys.clone();
    }

    public EncryptionKey getSessionKey() {
        return sessionKey;
    }

    /** The service key of the given encryption type, or null where there is none. */
    public EncryptionKey getServiceKey(int etype) {
        // Returns the first key of that type in array order; where a keytab holds several versions
        // of one type, the later ones are never returned.
        for (EncryptionKey key : serviceKeys) {
            if (key.getEType() == etype) {
                return key;
            }
        }
        return null;
    }

    /** Reads the principal's keys from a keytab file, or from the default keytab where the file is null. */
    public static Credentials getServiceCreds(String principal, File keytab) throws KrbException {
        KeyTab tab = keytab == null ? KeyTab.getInstance() : KeyTab.getInstance(keytab);
        // KeyTab.getKeys gives an empty array when the file or the principal is missing, which the
        // constructor then refuses with code 60.
        KerberosKey[] keys = tab.getKeys(new KerberosPrincipal(principal));
        EncryptionKey[] ekeys = new EncryptionKey[keys.length];
        for (int i = 0; i < keys.length; i++) {
            ekeys[i] = new EncryptionKey(keys[i].getEncoded(), keys[i].getKeyType(), keys[i].getVersionNumber());
        }
        return new Credentials(principal, ekeys);
    }
}
