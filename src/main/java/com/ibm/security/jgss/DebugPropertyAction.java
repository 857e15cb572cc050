/*
 * Reads one system property inside a privileged action, so a caller can read it through
 * AccessController.doPrivileged.
 */
package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/** Reads the system property that sets the jgss trace categories of {@link Debug}. */
public class DebugPropertyAction implements PrivilegedAction<String> {
    public static final String PROPERTY = "com.ibm.security.jgss.debug";

    @Override
    public String run() {
        return System.getProperty(PROPERTY);
    }
}
