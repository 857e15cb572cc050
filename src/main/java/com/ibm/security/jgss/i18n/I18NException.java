/*
 * Looks up the key's pattern in the general bundle and fills its {n} placeholders from args with
 * MessageFormat; both methods always throw and never return.
 */
package com.ibm.security.jgss.i18n;

import java.text.MessageFormat;

import org.ietf.jgss.GSSException;

/** Throws GSSExceptions whose text comes from the general message bundle. */
public class I18NException {

    public static void throwGSSException(int major, int minor, String key) throws GSSException {
        throwGSSException(major, minor, key, null);
    }

    public static void throwGSSException(int major, int minor, String key, Object[] args)
            throws GSSException {
        String pattern = PropertyResource.getGeneralInstance().getString(key);
        throw new GSSException(major, minor, MessageFormat.format(pattern, args));
    }
}
