/*
 * Provides per-category debug output that is written to standard output. Each instance holds a
 * BitSet of option bits, indexed by the OPTS_ constants. At class load, a static initializer reads
 * a debug property string once through a privileged action. The constructors turn that string into
 * bits with parseOptions, or adopt a BitSet the caller supplies. The out methods then print a
 * per-category prefix followed by text or a hex dump, but only when on(int) finds that category or
 * OPTS_ALL set; any failure while printing clears every bit.
 */
package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.io.PrintStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.BitSet;
import java.util.StringTokenizer;

/**
* <p> This is a utility class for debugging information.
* Output is enabled per category.</p>
*/
public class Debug {

    /**
     * OPTS_ALL and OPTS_OFF are control values rather than categories. Once set, OPTS_ALL makes
     * on(int) true for every option, while set() never stores OPTS_OFF and instead treats it as a
     * reset; both are ignored by the out methods.
     */
    public static final int OPTS_ALL         = 1;
    public static final int OPTS_OFF         = 2;

    // category
    public static final int OPTS_CAT_APPLICATION      = 3;
    public static final int OPTS_CAT_CONTEXT          = 4;
    public static final int OPTS_CAT_CREDENTIAL       = 5;
    public static final int OPTS_CAT_MARSHAL          = 6;
    public static final int OPTS_CAT_MIC              = 7;
    public static final int OPTS_CAT_PROVIDER         = 8;
    public static final int OPTS_CAT_WRAP             = 9;
    public static final int OPTS_CAT_UNMARSHAL        = 10;
    /**
     * Category values serve both as bit indexes and as indexes into the 12-entry prefixes array,
     * so 11 is the highest category that out() can print. A higher one would index past prefixes,
     * and the resulting exception would clear all options.
     */
    public static final int OPTS_CAT_QOP              = 11;
    // bit set attributes
    private final int      bitSetSize           = 12;

    // bit set instance & output helpers
    private BitSet         options         = new BitSet(bitSetSize);
    private PrintStream    stream          = System.out;
    /**
     * Each instance holds one encoder, which out(int, byte[]) uses to turn byte arrays into dump
     * text.
     */
    private HexDumpEncoder hexEncoder      = new HexDumpEncoder();

    /**
     * Every entry is built once, at class load, by passing its literal through decodeToChars and
     * then decodeToString. The code uses entries only by index: 0 and 1 are error prefixes, 6 and
     * 7 are resource keys, 2 to 12 are labels in toString, 13 is the text printed for a null
     * array, 15 is the token delimiter set, and 5, 14 and 16 to 35 are option tokens.
     */
    private static final String[] stringTable 
      = { decodeToString(decodeToChars(""))
      		, decodeToString(decodeToChars(""))
      		, decodeToString(decodeToChars(""))
      		, decodeToString(decodeToChars(""))
      		, decodeToString(decodeToChars(""))
      		, decodeToString(decodeToChars(""))
      		, decodeToString(decodeToChars(""))
      		, decodeToString(decodeToChars(""))
      		, decodeToString(decodeToChars(""))
      		, decodeToString(decodeToChars(""))
      		, decodeToString(decodeToChars(""))
      		, decodeToString(decodeToChars(""))
      		, decodeToString(decodeToChars(""))
      		, decodeToString(decodeToChars(""))
      		, decodeToString(decodeToChars(""))
      		, decodeToString(decodeToChars(""))
      		, decodeToString(decodeToChars(""))
      		, decodeToString(decodeToChars(""))
      		, decodeToString(decodeToChars(""))
      		, decodeToString(decodeToChars(""))
      		, decodeToString(decodeToChars(""))
      		, decodeToString(decodeToChars(""))
      		, decodeToString(decodeToChars(""))
      		, decodeToString(decodeToChars(""))
      		, decodeToString(decodeToChars(""))
      		, decodeToString(decodeToChars(""))
      		, decodeToString(decodeToChars(""))
      		, decodeToString(decodeToChars(""))
      		, decodeToString(decodeToChars(""))
      		, decodeToString(decodeToChars(""))
      		, decodeToString(decodeToChars(""))
      		, decodeToString(decodeToChars(""))
      		, decodeToString(decodeToChars(""))
      		, decodeToString(decodeToChars(""))
      		, decodeToString(decodeToChars(""))
      		, decodeToString(decodeToChars(""))
    		};

    // output prefix per option
    private static final String[] prefixes
      = { decodeToString(decodeToChars(""))
    		, decodeToString(decodeToChars(""))
    		, decodeToString(decodeToChars(""))
    		, decodeToString(decodeToChars(""))
    		, decodeToString(decodeToChars(""))
    		, decodeToString(decodeToChars(""))
    		, decodeToString(decodeToChars(""))
    		, decodeToString(decodeToChars(""))
    		, decodeToString(decodeToChars(""))
    		, decodeToString(decodeToChars(""))
    		, decodeToString(decodeToChars(""))
    		, decodeToString(decodeToChars(""))
    		};
  
    /**
     * This is set only in the static initializer. It is null when the privileged action returns
     * null or throws, and parseOptions then enables only the application category.
     */
    private static String debugProperty;

    /**
     * This is printed just before System.exit(1) when parseOptions meets the exit token.
     */
    private static String exitMessage;

    static {
        PrivilegedAction action;

        // Running the lookup through doPrivileged means it is checked against this class's
        // permissions rather than those of every caller on the stack. Any exception is reported on
        // standard error and is treated like an absent property.
        try {
            action = new DebugPropertyAction();
            debugProperty = (String)AccessController.doPrivileged(action);
        } catch (Exception e) {
            System.err.println(decodeToString(decodeToChars("")) + e.toString());
            debugProperty = null;
        }

        exitMessage = decodeToString(decodeToChars(""));
    }

    /**
     * Constructor will set the debug output according to the debug option string.
     */
    public Debug() {
        // If parsing fails, any bits it had already set are thrown away, so the instance starts
        // with nothing enabled.
        try {
            parseOptions();
        } catch (Exception e) {
            System.out.println(stringTable[1] + e.toString());
            options = new BitSet(bitSetSize);
        }
    }

    /**
     * Constructor
     * @param b - {@link BitSet} of bits to set
     */
    public Debug(BitSet b) {
        // A non-null BitSet is adopted by reference, so later set and unset calls here also change
        // the caller's BitSet; its bit indexes must follow the OPTS_ constants.
        try {
            if (b != null)
                options = b;
            else
                parseOptions();
        } catch (Exception e) {
            System.out.println(stringTable[1] + e.toString());
            BitSet options = new BitSet(bitSetSize);
        }
    }

    /**
     * Prints a string if the option is on
     * @param s - String to display
     */
    public void out(int option, String s) {
        // check for unknown/invalid/unsupported arguments
        if (option == OPTS_ALL) return;
        if (option == OPTS_OFF) return;

        try {
            // With only bit 4 set, out(4, s) prints prefixes[4] followed by s, while out(5, s)
            // prints nothing; with bit 1 set, both calls print.
            if (on(option)) {
                System.out.println(prefixes[option] +s);
                System.out.flush();
            }
        } catch (Exception e) {
            // An option below zero makes the BitSet lookup throw, and one of 12 or more makes the
            // prefixes lookup throw; either case silences this instance for good.
            System.out.println(stringTable[0] + e.toString());
            options = new BitSet(bitSetSize);
        }
    }

    /**
     * Prints a hex dump of a byte array if the option is on
     * @param b - byte array to print
     */
    public void out(int option, byte b[]) {
        // check for unknown/invalid/unsupported arguments
        if (option == OPTS_ALL) return;
        if (option == OPTS_OFF) return;

        try {
            if (!on(option))
                return;

            if (b != null) {
                // The whole dump is printed after the prefix in a single println call.
                String s = hexEncoder.encodeBuffer(b);
                System.out.println(prefixes[option] +s);
                System.out.flush();
            } else {
                // A null array still produces a line, with stringTable[13] in place of the dump.
                System.out.println(prefixes[option] +stringTable[13]);
                System.out.flush();
            }
        } catch (Throwable e) {
            // Unlike the String overload, this catches Throwable and clears the bits without
            // printing a message.
            options = new BitSet(bitSetSize);
        }
    }

    /**
     * Prints a hex dump of a byte array; the tag is ignored
     * @param b - byte array to print
     * @param tag - String to represent the byte array
     */
    void outBytesTagged(int option, byte b[], String tag) {
        // The tag is dropped, so the output matches a plain out call.
        out(option, b);
    }

    /**
     * 
     * @return whether any option is on
     */
    public boolean on() {
        // Only bit 1 and bits 3 to 11 are consulted; a bit set at 0 or at 12 and above does not
        // count as on.
        return options.get(OPTS_ALL)
        || options.get(OPTS_CAT_APPLICATION)
        || options.get(OPTS_CAT_CREDENTIAL)
        || options.get(OPTS_CAT_CONTEXT)
        || options.get(OPTS_CAT_MARSHAL)
        || options.get(OPTS_CAT_MIC)
        || options.get(OPTS_CAT_PROVIDER)
        || options.get(OPTS_CAT_WRAP)
        || options.get(OPTS_CAT_UNMARSHAL)
        || options.get(OPTS_CAT_QOP);
    }


    /**
     * @return whether option is on
     */
    public boolean on(int opts) {
        // OPTS_ALL overrides the individual bit, so after set(OPTS_ALL) every category reports on.
        return (options.get(opts) || options.get(OPTS_ALL));
    }

    /**
     * Set option on
     * @param opts - enumerated option to set {@link #OPTS_ALL}
     */
    public void set(int opts) {
        // OPTS_OFF clears every bit instead of setting bit 2. Any other value, including OPTS_ALL,
        // sets its own bit, and a negative value makes BitSet.set throw.
        if (opts == OPTS_OFF)
            options = new BitSet(bitSetSize);
        else
            options.set(opts);
    }


    /**
     * Set option to off
     * @param opts - enumerated option to set {@link #OPTS_OFF}
     */
    public void unset(int opts) {
        // unset(OPTS_ALL) clears every bit, not only bit 1. For example, with bits 1 and 4 set, it
        // leaves none set.
        if (opts == OPTS_OFF)
            return;
        else if (opts == OPTS_ALL)
            options = new BitSet(bitSetSize);
        else
            options.clear(opts);
    }


    /**
     * Overridden {@link Object#toString()}
     */
    public String toString() {
        // OPTS_ALL takes precedence over everything else, and the no-options case comes next. In
        // both, the text is looked up in the general PropertyResource. Otherwise, labels are
        // appended in a fixed category order, whatever order the bits were set in.
        String ret = this.getClass().getName() +"";
        if (options.get(OPTS_ALL)) {
            PropertyResource resource = PropertyResource.getGeneralInstance();
            ret += resource.getString(stringTable[7]) +"";
            return ret;
        }

        if (!on()) {
            PropertyResource resource = PropertyResource.getGeneralInstance();
            ret += resource.getString(stringTable[6]) +"";
            return ret;
        }

        if (options.get(OPTS_CAT_APPLICATION))
            ret +=stringTable[5];
        if (options.get(OPTS_CAT_CONTEXT))
            ret +=stringTable[4];
        if (options.get(OPTS_CAT_CREDENTIAL))
            ret +=stringTable[3];
        if (options.get(OPTS_CAT_MARSHAL))
            ret +=stringTable[2];
        if (options.get(OPTS_CAT_MIC))
            ret +=stringTable[12];
        if (options.get(OPTS_CAT_PROVIDER))
            ret +=stringTable[11];
        if (options.get(OPTS_CAT_WRAP))
            ret +=stringTable[10];
        if (options.get(OPTS_CAT_UNMARSHAL))
            ret +=stringTable[9];
        if (options.get(OPTS_CAT_QOP))
            ret +=stringTable[8];

        ret += "";
        return ret;
    }

    // Private to set the bitmask options from the debug option string
    private void parseOptions() {

        // An absent property enables the application category alone.
        if (debugProperty == null) {
            options.set(OPTS_CAT_APPLICATION);
            return;
        }

        // Tokens are split on any character in stringTable[15], compared case-insensitively, and
        // tested in the order below; tokens that match nothing are skipped silently.
        StringTokenizer st = new StringTokenizer(debugProperty, stringTable[15]);
        while (st.hasMoreTokens()) {
            String token = st.nextToken();

            // This returns before the default at the end, so the reset token leaves output fully
            // off and ignores every later token.
            if (token.equalsIgnoreCase(stringTable[20])) {
                options = new BitSet(bitSetSize);
                return;
            }

            // Bits from earlier tokens stay set, but later tokens are not read. For example, a
            // context token followed by the all token leaves bits 1 and 4 set.
            if (token.equalsIgnoreCase(stringTable[25])) {
                options.set(OPTS_ALL);
                return;
            }

            if (token.equalsIgnoreCase(stringTable[30]) || token.equalsIgnoreCase(stringTable[5])) {
                options.set(OPTS_CAT_APPLICATION);
                continue;
            }

            if (token.equalsIgnoreCase(stringTable[34]) || token.equalsIgnoreCase(stringTable[17])) {
                options.set(OPTS_CAT_CONTEXT);
                continue;
            }

            if (token.equalsIgnoreCase(stringTable[22])) {
                options.set(OPTS_CAT_WRAP);
                continue;
            }

            if (token.equalsIgnoreCase(stringTable[27])) {
                options.set(OPTS_CAT_MIC);
                continue;
            }

            if (token.equalsIgnoreCase(stringTable[32]) || token.equalsIgnoreCase(stringTable[14])) {
                options.set(OPTS_CAT_MARSHAL);
                continue;
            }

            if (token.equalsIgnoreCase(stringTable[19]) || token.equalsIgnoreCase(stringTable[24])) {
                options.set(OPTS_CAT_UNMARSHAL);
                continue;
            }

            // Any of these four spellings selects the provider category.
            if (token.equalsIgnoreCase(stringTable[29])
                    || token.equalsIgnoreCase(stringTable[33])
                    || token.equalsIgnoreCase(stringTable[16])
                    || token.equalsIgnoreCase(stringTable[21])) {
                options.set(OPTS_CAT_PROVIDER);
                continue;
            }

            if (token.equalsIgnoreCase(stringTable[26]) || token.equalsIgnoreCase(stringTable[31])
                    || token.equalsIgnoreCase(stringTable[35]) || token.equalsIgnoreCase(stringTable[18])) {
                options.set(OPTS_CAT_CREDENTIAL);
                continue;
            }

            if (token.equalsIgnoreCase(stringTable[23])) {
                options.set(OPTS_CAT_QOP);
                continue;
            }

            // This ends the JVM with status 1 from inside the constructor, before any instance is
            // returned.
            if (token.equalsIgnoreCase(stringTable[28])) {
                System.out.println(exitMessage);
                System.out.flush();
                System.exit(1);
            }
        }

        // A property made up only of unknown tokens therefore behaves like an absent one.
        if (options.isEmpty())
            options.set(OPTS_CAT_APPLICATION);
    }

	// First decoding step: a single-character string has its character XORed
	private static char[] decodeToChars(String s) {
		// Only a one-character array is changed, by XORing its character with 0x2C. Empty arrays
		// and arrays of two or more characters are returned as they are.
		char[] r = s.toCharArray();
		int length;
		do {
			length = r.length;
			if (length >= 2 || length == 0)
				return r;
		} while (length == 0);
		r[0] ^= 0x2C;
		return r;
	}

	// Second decoding step: XOR each character with a repeating five-value key
	private static String decodeToString(char[] c) {
		int length = c.length;
		int i = 0;
		// The early return is needed because the do-while body would otherwise read c[0] before
		// checking the length.
		if (length == 0) return "";
		do {
			int k = 44;
			// Remainders 0 to 3 of i % 5 pick keys 38, 100, 28 and 31, and remainder 4 keeps the
			// default of 44. For example, position 7 gives 7 % 5 = 2, so that character is XORed
			// with 28.
			switch (i % 5) {
				case 0 : k = 38;
				break;
				case 1 : k = 100;
				break;
				case 2 : k = 28;
				break;
				case 3 : k = 31;
				break;
			}
			c[i++] ^= k;
		} while (i < length);
		// Interning lets equal results share one String instance.
		return new String(c).intern();
	}

}
