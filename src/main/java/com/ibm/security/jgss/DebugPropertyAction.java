package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
 *
 * Class to access the debug option string, or null where it is not set
 */

class DebugPropertyAction implements PrivilegedAction {
    // Key to access the system property
    private static final String propertyName = "com.ibm.security.jgss.debug";

    public Object run() {
       return System.getProperty(propertyName);
    }
}
