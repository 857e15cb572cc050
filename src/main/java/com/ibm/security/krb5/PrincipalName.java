/*
 * Pairs a realmless name decoded by Kerby with a realm set later, so names from a ticket and from
 * an authenticator can be compared once each has its realm.
 */
package com.ibm.security.krb5;

import java.util.Objects;

/** A Kerberos principal's name and, once known, its realm. */
public class PrincipalName {
    private final String name;
    private String realm;

    /** The name of a structure that Apache Kerby decoded; its realm stands apart, so it is left unset. */
    public PrincipalName(org.apache.kerby.kerberos.kerb.type.base.PrincipalName name) {
        // Name strings ["HTTP", "localhost"] give "HTTP/localhost".
        this.name = String.join("/", name.getNameStrings());
    }

    /** The name without its realm, components joined by '/'. */
    public String getNameString() {
        return name;
    }

    public String getRealm() {
        return realm;
    }

    public void setRealm(String realm) throws KrbException {
        // A null realm is refused, so once set the realm never goes back to null.
        if (realm == null) {
            throw new KrbException(60, "no realm for " + name); // KRB_ERR_GENERIC
        }
        this.realm = realm;
    }

    @Override
    public boolean equals(Object other) {
        // Realms compare with Objects.equals: two names without realms are equal, but one with a
        // realm and one without differ.
        return other instanceof PrincipalName && name.equals(((PrincipalName) other).name)
                && Objects.equals(realm, ((PrincipalName) other).realm);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, realm);
    }

    @Override
    public String toString() {
        return realm == null ? name : name + "@" + realm;
    }
}
