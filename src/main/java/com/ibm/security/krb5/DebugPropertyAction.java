/*
 * Reads, as a privileged action, the system property whose name Krb5Debug holds in propertyName.
 */
package com.ibm.security.krb5;

import java.security.PrivilegedAction;

/** Reads the system property that {@link Krb5Debug} names for its trace categories. */
public class DebugPropertyAction implements PrivilegedAction<String> {

    @Override
    public String run() {
        return System.getProperty(Krb5Debug.propertyName);
    }
}
