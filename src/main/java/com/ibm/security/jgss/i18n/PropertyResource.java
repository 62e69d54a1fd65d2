package com.ibm.security.jgss.i18n;

import java.text.MessageFormat;

/**
 * Gives the text of a message key. No message bundle ships, so a key
 * stands for its own text; arguments fill its {0}, {1}... places.
 */
public class PropertyResource {

    private static final PropertyResource generalInstance = new PropertyResource();

    /**
     * @return the one shared instance
     */
    public static PropertyResource getGeneralInstance() {
        return generalInstance;
    }

    public String getString(String key) {
        return key;
    }

    public String getFormattedString(String key, Object[] args) {
        return MessageFormat.format(getString(key), args);
    }
}
