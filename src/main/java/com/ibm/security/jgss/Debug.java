/*
 * Chooses which tracing categories are enabled from a configuration string read once when the
 * class loads, and prints trace lines for those categories to standard output. The static
 * initializer builds its string tables by passing each literal through two xor stages, then
 * fetches the configuration through DebugPropertyAction. Each constructor turns that string into a
 * BitSet of category bits via loadOptions, unless the caller supplies its own BitSet. Callers
 * print text or hex dumps with out or outBytes, and change or query the bits with set, unset and
 * on.
 */
package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Debug {
    /**
     * Each constant is a bit index into options and, for the categories, also an index into
     * prefixes; no constant uses bit 0.
     */
    public static final int OPTS_ALL = 1; // tracing all fuctions/typs
    public static final int OPTS_OFF = 2; // tracing OFF
    public static final int OPTS_CAT_APPLICATION = 3; // typs of app interface
    public static final int OPTS_CAT_CONTEXT = 4;
    public static final int OPTS_CAT_CREDENTIAL = 5;
    public static final int OPTS_CAT_MARSHAL = 6; // wire marshalling of msgs
    public static final int OPTS_CAT_MIC = 7;
    public static final int OPTS_CAT_PROVIDER = 8;
    public static final int OPTS_CAT_WRAP = 9;
    public static final int OPTS_CAT_UNMARSHAL = 10; // msg receipt unmarshal
    public static final int OPTS_CAT_QOP = 11;       // msg QOP tracing
    /**
     * optionCount only sizes each new BitSet; BitSet grows when a higher index is set, so it is
     * not an upper bound on cat.
     */
    private final int optionCount = 12;
    private BitSet options = new BitSet(optionCount);
    /**
     * One encoder per instance, used only by out(int, byte[]).
     */
    private HexDumpEncoder hexEncoder = new HexDumpEncoder();

    static private String debugProperty;
    static private String exitMessage;

    // strings are scrambled with simple xor encoding
    static private String[] messages = {
		 unscramble(toScrambledStr(unscrambleInner(toInnerScrambledStr(""))))
	        ,unscramble(toScrambledStr(unscrambleInner(toInnerScrambledStr(""))))
		,unscramble(toScrambledStr(unscrambleInner(toInnerScrambledStr(""))))
		,unscramble(toScrambledStr(unscrambleInner(toInnerScrambledStr(""))))
		,unscramble(toScrambledStr(unscrambleInner(toInnerScrambledStr(""))))
		,unscramble(toScrambledStr(unscrambleInner(toInnerScrambledStr(""))))
		,unscramble(toScrambledStr(unscrambleInner(toInnerScrambledStr(""))))
		,unscramble(toScrambledStr(unscrambleInner(toInnerScrambledStr(""))))
		,unscramble(toScrambledStr(unscrambleInner(toInnerScrambledStr(""))))
		,unscramble(toScrambledStr(unscrambleInner(toInnerScrambledStr(""))))
		,unscramble(toScrambledStr(unscrambleInner(toInnerScrambledStr(""))))
		,unscramble(toScrambledStr(unscrambleInner(toInnerScrambledStr(""))))
		,unscramble(toScrambledStr(unscrambleInner(toInnerScrambledStr(""))))
		,unscramble(toScrambledStr(unscrambleInner(toInnerScrambledStr(""))))
		,unscramble(toScrambledStr(unscrambleInner(toInnerScrambledStr(""))))
		,unscramble(toScrambledStr(unscrambleInner(toInnerScrambledStr(""))))
		,unscramble(toScrambledStr(unscrambleInner(toInnerScrambledStr(""))))
		,unscramble(toScrambledStr(unscrambleInner(toInnerScrambledStr(""))))
		,unscramble(toScrambledStr(unscrambleInner(toInnerScrambledStr(""))))
		,unscramble(toScrambledStr(unscrambleInner(toInnerScrambledStr(""))))
		,unscramble(toScrambledStr(unscrambleInner(toInnerScrambledStr(""))))
		,unscramble(toScrambledStr(unscrambleInner(toInnerScrambledStr(""))))
		,unscramble(toScrambledStr(unscrambleInner(toInnerScrambledStr(""))))
		,unscramble(toScrambledStr(unscrambleInner(toInnerScrambledStr(""))))
		,unscramble(toScrambledStr(unscrambleInner(toInnerScrambledStr(""))))
		,unscramble(toScrambledStr(unscrambleInner(toInnerScrambledStr(""))))
		,unscramble(toScrambledStr(unscrambleInner(toInnerScrambledStr(""))))
		,unscramble(toScrambledStr(unscrambleInner(toInnerScrambledStr(""))))
		,unscramble(toScrambledStr(unscrambleInner(toInnerScrambledStr(""))))
		,unscramble(toScrambledStr(unscrambleInner(toInnerScrambledStr(""))))
		,unscramble(toScrambledStr(unscrambleInner(toInnerScrambledStr(""))))
		,unscramble(toScrambledStr(unscrambleInner(toInnerScrambledStr(""))))
		,unscramble(toScrambledStr(unscrambleInner(toInnerScrambledStr(""))))
		,unscramble(toScrambledStr(unscrambleInner(toInnerScrambledStr(""))))
		,unscramble(toScrambledStr(unscrambleInner(toInnerScrambledStr(""))))
		,unscramble(toScrambledStr(unscrambleInner(toInnerScrambledStr(""))))
	    };

    static {
	try {
	    // On any exception, the message and the exception text go to standard error and
	    // debugProperty stays null, which makes loadOptions enable APPLICATION alone.
	    debugProperty = AccessController.doPrivileged(new DebugPropertyAction());
	} catch (Exception e) {
	    System.err.println(unscramble(toScrambledStr(unscrambleInner(toInnerScrambledStr(""))))
			       +e.toString());
	    debugProperty = null;
	}
	exitMessage = unscramble(toScrambledStr(unscrambleInner(toInnerScrambledStr(""))));

        // equalsIgnoreCase returns false for a null argument, so this prints only when the whole
        // configuration string equals messages[14], the same token that loadOptions maps to
        // OPTS_ALL.
        if(messages[14].equalsIgnoreCase(debugProperty)) {
	    System.out.println(unscramble(toScrambledStr(unscrambleInner(toInnerScrambledStr("")))));
        }
    }

    public Debug() {
	try {
	    // A failure while parsing leaves this instance with no bits set, so tracing is off.
	    loadOptions();
	} catch (Exception e) {
	    System.out.println(messages[12]
			       +e.toString());
	    options = new BitSet(optionCount);
	}
    }

    public Debug(BitSet options)
    {
	try {
            // The caller's BitSet is stored, not copied, so set and clear calls through this
            // object change the caller's BitSet, except set(OPTS_OFF) and unset(OPTS_ALL), which
            // swap in a new one.
            if (options != null)
                this.options = options;
            else
                loadOptions();
	} catch (Exception e) {
	    System.out.println(messages[12]
			       +e.toString());
	    options = new BitSet(optionCount);
	}
    }

    // prefixes are prepended to the messages being traced
    // Make sure the order aligned with above definitions
    private static final String[] prefixes = {
	 unscramble(toScrambledStr(unscrambleInner(toInnerScrambledStr(""))))
	,unscramble(toScrambledStr(unscrambleInner(toInnerScrambledStr(""))))
	,unscramble(toScrambledStr(unscrambleInner(toInnerScrambledStr(""))))
	,unscramble(toScrambledStr(unscrambleInner(toInnerScrambledStr(""))))
	,unscramble(toScrambledStr(unscrambleInner(toInnerScrambledStr(""))))
	,unscramble(toScrambledStr(unscrambleInner(toInnerScrambledStr(""))))
	,unscramble(toScrambledStr(unscrambleInner(toInnerScrambledStr(""))))
	,unscramble(toScrambledStr(unscrambleInner(toInnerScrambledStr(""))))
	,unscramble(toScrambledStr(unscrambleInner(toInnerScrambledStr(""))))
	,unscramble(toScrambledStr(unscrambleInner(toInnerScrambledStr(""))))
	,unscramble(toScrambledStr(unscrambleInner(toInnerScrambledStr(""))))
	,unscramble(toScrambledStr(unscrambleInner(toInnerScrambledStr(""))))
    };

    public void out(int cat, String msg) {
	try {
	// OPTS_ALL and OPTS_OFF are switches rather than categories, so a message under either is
	// dropped.
	if (cat == OPTS_ALL || cat == OPTS_OFF)
	    return;

	// Example: with only OPTS_ALL set, out(OPTS_CAT_MIC, m) passes on(7) through the ALL bit and
	// prints prefixes[7] followed by m.
	if (on(cat)) {
	    System.out.println(prefixes[cat]+msg);
	    System.out.flush();
        }
	} catch (Exception e) {
	    // Reached, for example, when cat is 12 or more with OPTS_ALL set, since prefixes has 12
	    // entries, or when cat is negative; tracing is then switched off for this instance.
	    System.out.println(messages[0]
			       +e.toString());
	    options = new BitSet(optionCount);
	}
    }

    public void out(int cat, byte[] msg) {
	try {
	if (cat == OPTS_ALL || cat == OPTS_OFF)
            return;
        if (!on(cat))
            return;

        if (msg != null) {
	    // The whole array is rendered as one hex dump string and printed after the category
	    // prefix.
	    String s = hexEncoder.encodeBuffer(msg);
	    System.out.println(prefixes[cat]+s);
	    System.out.flush();
	} else {
	    // A null array prints the prefix with messages[35] instead of failing.
	    System.out.println(prefixes[cat]+messages[35]);
	    System.out.flush();
	}
	} catch (Throwable e) {
	    // Unlike the String overload, any Throwable is caught and nothing is printed; tracing is
	    // simply switched off for this instance.
	    options = new BitSet(optionCount);
	}
    }


    /**
     * type is ignored, so this behaves exactly like out(cat, msg).
     */
    void outBytes(int cat, byte[] msg, String type) {
        out(cat, msg);
    }

    /**
     * True when OPTS_ALL or any category bit is set; the OPTS_OFF bit is never consulted.
     */
    public boolean on() {
	return(
	    options.get(OPTS_ALL) ||
	    options.get(OPTS_CAT_APPLICATION) ||
	    options.get(OPTS_CAT_CONTEXT) ||
	    options.get(OPTS_CAT_CREDENTIAL) ||
	    options.get(OPTS_CAT_MARSHAL) ||
	    options.get(OPTS_CAT_MIC) ||
	    options.get(OPTS_CAT_PROVIDER) ||
	    options.get(OPTS_CAT_WRAP) ||
	    options.get(OPTS_CAT_UNMARSHAL) ||
	    options.get(OPTS_CAT_QOP)
	    );
    }

    public boolean on(int cat) {
	return(
	     options.get(cat)       ||
	     options.get(OPTS_ALL)
	    );
    }

    /**
     * set(OPTS_OFF) discards all bits by swapping in a new BitSet rather than setting bit 2, while
     * set(OPTS_ALL) sets bit 1, which on(int) treats as enabling every category.
     */
    public void set(int cat) {
	if (cat == OPTS_OFF) {
	    options = new BitSet(optionCount);
	} else {
	    options.set(cat);
	}
    }

    /**
     * unset(OPTS_ALL) clears every bit, including categories set one by one, not just bit 1;
     * unset(OPTS_OFF) does nothing.
     */
    public void unset(int cat) {
	if (cat == OPTS_OFF) {
	    return;
	} else if (cat == OPTS_ALL) {
	    options = new BitSet(optionCount);
	} else {
	    options.clear(cat);
	}
    }

    /**
     *  Return string representations of this object.
     */
    @Override
    public String toString() {

	String s = getClass().getName()+"";

	// With OPTS_ALL set, or with no bit set, one localized text keyed by messages[11] or
	// messages[10] is appended; otherwise each set category appends its own entry, and the table
	// stores these in reverse category order, APPLICATION at messages[9] down to QOP at
	// messages[1].
	if (options.get(OPTS_ALL)) {
	    PropertyResource propResource =PropertyResource.getGeneralInstance();
	    s = s+propResource.getString(messages[11])+"";
	} else if (!on()) {
	    PropertyResource propResource =PropertyResource.getGeneralInstance();
	    s = s+propResource.getString(messages[10])+"";
	} else {
	    if (options.get(OPTS_CAT_APPLICATION)) {
	        s = s + messages[9];
	    }
	    if (options.get(OPTS_CAT_CONTEXT)) {
	        s = s + messages[8];
            }
	    if (options.get(OPTS_CAT_CREDENTIAL)) {
	        s = s + messages[7];
	    }
	    if (options.get(OPTS_CAT_MARSHAL)) {
	        s = s + messages[6];
	    }
	    if (options.get(OPTS_CAT_MIC)) {
	        s = s + messages[5];
	    }
            if (options.get(OPTS_CAT_PROVIDER)) {
	        s = s + messages[4];
            }
	    if (options.get(OPTS_CAT_WRAP)) {
	        s = s + messages[3];
            }
	    if (options.get(OPTS_CAT_UNMARSHAL)) {
	        s = s + messages[2];
	    }
	    if (options.get(OPTS_CAT_QOP)) {
	        s = s + messages[1];
	    }
	    s = s+"";
	}
	return s;
    }

    /**
     * Tokens are matched case-insensitively from left to right, and unrecognized ones are skipped;
     * several spellings can map to one bit, for example messages[19] and messages[21] both set
     * OPTS_CAT_CONTEXT.
     */
    private void loadOptions() {

	if (debugProperty == null) {
	    options.set(OPTS_CAT_APPLICATION);
	    return;
	}

	// Every character of messages[30] acts as a delimiter, and no empty token is returned between
	// adjacent delimiters.
	StringTokenizer t = new StringTokenizer(debugProperty, messages[30]);

	while (t.hasMoreTokens()) {
	    String tok = t.nextToken();

	    // This token empties options and ends the loop, so it overrides earlier tokens and later
	    // ones are never read.
	    if (tok.equalsIgnoreCase(messages[33])) {
		options = new BitSet(optionCount);
		break;

	    } else if (tok.equalsIgnoreCase(messages[14]))    {
		// Ends the loop; bits from earlier tokens stay set, but on(int) already reports every
		// category as enabled once OPTS_ALL is set.
		options.set(OPTS_ALL);
		break;

	    } else if (tok.equalsIgnoreCase(messages[17])) {
		options.set(OPTS_CAT_APPLICATION);

	    } else if (tok.equalsIgnoreCase(messages[9])) {
                options.set(OPTS_CAT_APPLICATION);

	    } else if (tok.equalsIgnoreCase(messages[19]) ||
	               tok.equalsIgnoreCase(messages[21])) {
		options.set(OPTS_CAT_CONTEXT);

	    } else if (tok.equalsIgnoreCase(messages[23])) {
		options.set(OPTS_CAT_WRAP);

	    } else if (tok.equalsIgnoreCase(messages[25])) {
		 options.set(OPTS_CAT_MIC);


	    } else if (tok.equalsIgnoreCase(messages[27]) ||
	               tok.equalsIgnoreCase(messages[29])) {
		 options.set(OPTS_CAT_MARSHAL);

	    } else if (tok.equalsIgnoreCase(messages[32]) ||
	               tok.equalsIgnoreCase(messages[13])) {
		 options.set(OPTS_CAT_UNMARSHAL);

	    } else if (tok.equalsIgnoreCase(messages[16]) ||
	               tok.equalsIgnoreCase(messages[18]) ||
	               tok.equalsIgnoreCase(messages[20]) ||
	               tok.equalsIgnoreCase(messages[22])) {
		 options.set(OPTS_CAT_PROVIDER);

	    } else if (tok.equalsIgnoreCase(messages[24]) ||
	               tok.equalsIgnoreCase(messages[26]) ||
	               tok.equalsIgnoreCase(messages[28]) ||
	               tok.equalsIgnoreCase(messages[31]) ) {
		 options.set(OPTS_CAT_CREDENTIAL);

	    } else if (tok.equalsIgnoreCase(messages[34])) {
		 options.set(OPTS_CAT_QOP);

	    } else if (tok.equalsIgnoreCase(messages[15])) {
		 // This token ends the whole JVM with status 1 after printing exitMessage, and it does so
		 // from inside the constructor.
		 System.out.println(exitMessage);
		 System.out.flush();
		 System.exit(1);
	    }
	}

	if (options.size() == 0) {
	    options.set(OPTS_CAT_APPLICATION);
	}
    }

    // outer decoding step: single-char strings get their first char xored
    private static char[] toScrambledStr(String s) {
	// Only a one-character array is changed; an array of any other length, including zero, is
	// returned at once, so the loop body runs a single time.
	char[] c = s.toCharArray();
	int length;
	do {
	    length = c.length;
	    if (length != 1)
		return c;
	} while (length == 0);
	c[0] ^= 0x69;
	return c;
    }

    // outer decoding step: every char is xored with a five-value key
    private static String unscramble(char[] c) {
	// The key for position i is chosen by i % 5, so keys repeat every five characters, and because
	// xor is its own inverse, a second pass restores the input. The array is modified in place,
	// and intern makes equal results share one String instance.
	int i = 0;
	while (i < c.length) {
	    int key;
	    switch (i % 5) {
	    case 0:
		key = 4;
		break;
	    case 1:
		key = 49;
		break;
	    case 2:
		key = 17;
		break;
	    case 3:
		key = 46;
		break;
	    default:
		key = 105;
		break;
	    }
	    c[i] ^= key;
	    i++;
	}
	return new String(c).intern();
    }

    // inner decoding step: single-char strings get their first char xored
    private static char[] toInnerScrambledStr(String s) {
	// Same shape as toScrambledStr with its own constant; in each table entry this runs first,
	// then unscrambleInner, then the outer pair.
	char[] c = s.toCharArray();
	int length;
	do {
	    length = c.length;
	    if (length != 1)
		return c;
	} while (length == 0);
	c[0] ^= 0x27;
	return c;
    }

    // inner decoding step: every char is xored with a five-value key
    private static String unscrambleInner(char[] c) {
	// Same in-place, position-keyed xor as unscramble with a different five-key cycle; its result
	// feeds toScrambledStr.
	int i = 0;
	while (i < c.length) {
	    int key;
	    switch (i % 5) {
	    case 0:
		key = 20;
		break;
	    case 1:
		key = 122;
		break;
	    case 2:
		key = 68;
		break;
	    case 3:
		key = 64;
		break;
	    default:
		key = 39;
		break;
	    }
	    c[i] ^= key;
	    i++;
	}
	return new String(c).intern();
    }
}
