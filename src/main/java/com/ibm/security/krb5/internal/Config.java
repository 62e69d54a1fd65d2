/*
 * The file is parsed once, on the first getInstance call, into a map of sections, each a map of
 * its top-level names to values; getDefaultIntValue reads only those maps. A failed read leaves no
 * instance, so the next call tries the file again.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

/**
 * The Kerberos configuration, read once from the krb5.conf-format file named
 * by the system property java.security.krb5.conf, else /etc/krb5.conf.
 */
public class Config {

    private static Config instance;

    // section name -> HashMap of name -> value, top-level relations only
    private HashMap sections = new HashMap();

    private Config(BufferedReader in) throws IOException {
        HashMap section = null;
        // Lines inside { } groups, such as those under "EXAMPLE = {", only move depth and are
        // stored nowhere; headers and relations count only at depth 0.
        int depth = 0; // nesting of { } groups
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#") || line.startsWith(";"))
                continue;
            if (depth == 0 && line.startsWith("[") && line.endsWith("]")) {
                section = new HashMap();
                sections.put(line.substring(1, line.length() - 1).trim(), section);
                continue;
            }
            if (line.endsWith("{")) {
                depth++;
                continue;
            }
            if (line.equals("}")) {
                depth--;
                continue;
            }
            int eq = line.indexOf('=');
            // eq > 0 skips lines without '=' or starting with it, and relations before the first
            // header, where section is still null.
            if (depth == 0 && section != null && eq > 0)
                section.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
    }

    public static synchronized Config getInstance() throws KrbException {
        if (instance == null) {
            String fileName = System.getProperty("java.security.krb5.conf", "/etc/krb5.conf");
            try (BufferedReader in = Files.newBufferedReader(Paths.get(fileName))) {
                instance = new Config(in);
            } catch (IOException e) {
                throw new KrbException(Config.class.getName(),
                                       "can't read " + fileName + ": " + e, true);
            }
        }
        return instance;
    }

    /**
     * @return the number given to name in section, or Integer.MIN_VALUE
     * where there is none
     */
    public int getDefaultIntValue(String name, String section) {
        // Example: "[libdefaults]" then "clockskew = 300" gives 300 for name clockskew; a value of
        // "5m", an unknown name or an unknown section gives Integer.MIN_VALUE.
        HashMap values = (HashMap) sections.get(section);
        String value = values == null ? null : (String) values.get(name);
        if (value == null)
            return Integer.MIN_VALUE;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return Integer.MIN_VALUE;
        }
    }
}
