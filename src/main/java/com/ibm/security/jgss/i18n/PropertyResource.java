/*
 * Holds one shared instance whose bundle is loaded once, for the default locale, when the class
 * initializes; getString turns a MissingResourceException into the key itself, so a missing entry
 * gives the key text rather than an exception.
 */
package com.ibm.security.jgss.i18n;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** The jgss message bundle; a key that the bundle lacks comes back as itself. */
public class PropertyResource {
    private static final PropertyResource general =
        new PropertyResource(ResourceBundle.getBundle("com.ibm.security.jgss.i18n.General"));

    private final ResourceBundle bundle;

    private PropertyResource(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    public static PropertyResource getGeneralInstance() {
        return general;
    }

    public String getString(String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
