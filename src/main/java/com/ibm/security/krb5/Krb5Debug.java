/*
 * Provides category-filtered debug output for Kerberos code. The static initializer reads a
 * configuration value through a privileged action, turns it into a shared BitSet of enabled
 * categories and caches a text description of that set. Each output call checks the set, then
 * writes to standard output with the category's label and the instance's prefix. All labels,
 * messages and the property name come from string literals run through four XOR routines at class
 * load. A failed output call clears every category and rebuilds the description; the set is shared
 * by all instances, and only the prefix belongs to one instance.
 */
package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Krb5Debug
{

	/**
	 * ALL and OFF are control codes rather than printable categories: ALL makes on(int) true for
	 * every code, and passing OFF to set() clears the whole set.
	 */
	public static final int ALL = 1;
	public static final int OFF = 2;


	/**
	 * Category codes 3 to 13 serve both as BitSet bit indexes and as indexes into categoryLabels.
	 */
	public static final int CCACHE = 3;
	public static final int AS = 4;
	public static final int CONFIG = 5;
	public static final int EXCEPTION = 6;
	public static final int CRYPTO = 7;
	public static final int KTAB = 8;
	public static final int KDC = 9;
	public static final int RCACHE = 10;
	public static final int TGS = 11;
	public static final int TOOL = 12;
	public static final int UTIL = 13;


	/**
	 * LAST is the highest code; categoryCount adds one so that any code from 0 to LAST is a valid
	 * array index.
	 */
	public static final int LAST = 13;


	/**
	 * Used only by the byte-array overload of out to produce the hex dump.
	 */
	private HexDumpEncoder hexEncoder = new HexDumpEncoder();
	/**
	 * Inserted between the category label and the message text; the constructors never leave it
	 * null.
	 */
	private String prefix;

	// Keys for the string decoding below; declared before the strings that use them.
	private static char key[] = { '{', 127, '6', 'H', '\''};

	/**
	 * Read by unmaskStringAlt, which cycles through it the same way unmaskString cycles through
	 * key.
	 */
	private static char altkey[] = {'\t', '_', '\026', '\007', '\005'};

	/**
	 * Decoded during class initialization in declaration order, so it must stay below key and
	 * altkey; above them, those arrays would still be null when the decoders ran. Indexes 0 to 19
	 * are used by parseConfig, and the higher indexes by output and description text.
	 */
	private static String[] messages = {
			unmaskString(unmaskChars(unmaskStringAlt(unmaskCharsAlt("")))), unmaskString(unmaskChars(unmaskStringAlt(unmaskCharsAlt("")))),
			unmaskString(unmaskChars(unmaskStringAlt(unmaskCharsAlt("")))), unmaskString(unmaskChars(unmaskStringAlt(unmaskCharsAlt("")))),
			unmaskString(unmaskChars(unmaskStringAlt(unmaskCharsAlt("")))), unmaskString(unmaskChars(unmaskStringAlt(unmaskCharsAlt("")))),
			unmaskString(unmaskChars(unmaskStringAlt(unmaskCharsAlt("")))), unmaskString(unmaskChars(unmaskStringAlt(unmaskCharsAlt("")))),
			unmaskString(unmaskChars(unmaskStringAlt(unmaskCharsAlt("")))), unmaskString(unmaskChars(unmaskStringAlt(unmaskCharsAlt("")))),
			unmaskString(unmaskChars(unmaskStringAlt(unmaskCharsAlt("")))), unmaskString(unmaskChars(unmaskStringAlt(unmaskCharsAlt("")))),
			unmaskString(unmaskChars(unmaskStringAlt(unmaskCharsAlt("")))), unmaskString(unmaskChars(unmaskStringAlt(unmaskCharsAlt("")))),
			unmaskString(unmaskChars(unmaskStringAlt(unmaskCharsAlt("")))), unmaskString(unmaskChars(unmaskStringAlt(unmaskCharsAlt("")))),
			unmaskString(unmaskChars(unmaskStringAlt(unmaskCharsAlt("")))), unmaskString(unmaskChars(unmaskStringAlt(unmaskCharsAlt("")))),
			unmaskString(unmaskChars(unmaskStringAlt(unmaskCharsAlt("")))), unmaskString(unmaskChars(unmaskStringAlt(unmaskCharsAlt("")))),
			unmaskString(unmaskChars(unmaskStringAlt(unmaskCharsAlt("")))), unmaskString(unmaskChars(unmaskStringAlt(unmaskCharsAlt("")))),
			unmaskString(unmaskChars(unmaskStringAlt(unmaskCharsAlt("")))), unmaskString(unmaskChars(unmaskStringAlt(unmaskCharsAlt("")))),
			unmaskString(unmaskChars(unmaskStringAlt(unmaskCharsAlt("")))), unmaskString(unmaskChars(unmaskStringAlt(unmaskCharsAlt("")))),
			unmaskString(unmaskChars(unmaskStringAlt(unmaskCharsAlt("")))), unmaskString(unmaskChars(unmaskStringAlt(unmaskCharsAlt("")))),
			unmaskString(unmaskChars(unmaskStringAlt(unmaskCharsAlt("")))), unmaskString(unmaskChars(unmaskStringAlt(unmaskCharsAlt("")))),
			unmaskString(unmaskChars(unmaskStringAlt(unmaskCharsAlt("")))), unmaskString(unmaskChars(unmaskStringAlt(unmaskCharsAlt("")))),
			unmaskString(unmaskChars(unmaskStringAlt(unmaskCharsAlt("")))), unmaskString(unmaskChars(unmaskStringAlt(unmaskCharsAlt("")))),
			unmaskString(unmaskChars(unmaskStringAlt(unmaskCharsAlt("")))), unmaskString(unmaskChars(unmaskStringAlt(unmaskCharsAlt("")))),
			unmaskString(unmaskChars(unmaskStringAlt(unmaskCharsAlt("")))), unmaskString(unmaskChars(unmaskStringAlt(unmaskCharsAlt(""))))
	};

	private static final int categoryCount = LAST + 1;
	/**
	 * Static and shared by every instance; several paths replace it with a new empty BitSet rather
	 * than clearing it in place.
	 */
	private static BitSet enabledCategories = new BitSet( categoryCount );

	/**
	 * Holds one label per code from 0 to LAST, indexed directly by the category argument of the
	 * output methods.
	 */
	private static final String[] categoryLabels;

	/**
	 * The steps run in a fixed order: decode the labels and propertyName, read the configuration,
	 * parse it, then build the description. The description depends on the parsed set, so
	 * rebuildDescription has to come after parseConfig.
	 */
	static
	{
		categoryLabels = new String[] {
				unmaskString(unmaskChars(unmaskStringAlt(unmaskCharsAlt("")))), unmaskString(unmaskChars(unmaskStringAlt(unmaskCharsAlt("")))),
				unmaskString(unmaskChars(unmaskStringAlt(unmaskCharsAlt("")))), unmaskString(unmaskChars(unmaskStringAlt(unmaskCharsAlt("")))),
				unmaskString(unmaskChars(unmaskStringAlt(unmaskCharsAlt("")))), unmaskString(unmaskChars(unmaskStringAlt(unmaskCharsAlt("")))),
				unmaskString(unmaskChars(unmaskStringAlt(unmaskCharsAlt("")))), unmaskString(unmaskChars(unmaskStringAlt(unmaskCharsAlt("")))),
				unmaskString(unmaskChars(unmaskStringAlt(unmaskCharsAlt("")))), unmaskString(unmaskChars(unmaskStringAlt(unmaskCharsAlt("")))),
				unmaskString(unmaskChars(unmaskStringAlt(unmaskCharsAlt("")))), unmaskString(unmaskChars(unmaskStringAlt(unmaskCharsAlt("")))),
				unmaskString(unmaskChars(unmaskStringAlt(unmaskCharsAlt("")))), unmaskString(unmaskChars(unmaskStringAlt(unmaskCharsAlt(""))))
		};

		propertyName = unmaskString(unmaskChars(unmaskStringAlt(unmaskCharsAlt(""))));
		try
		{
			// The action runs with this class's own permissions; its result may be null, which
			// parseConfig treats as no configuration.
			configValue = AccessController.doPrivileged( new DebugPropertyAction() );

			parseConfig();
			rebuildDescription();
		}
		catch ( Exception e )
		{
			// On any failure during setup, only KDC is left enabled and the configuration value is
			// dropped.
			System.err.println( unmaskString(unmaskChars(unmaskStringAlt(unmaskCharsAlt(""))))+ e.toString() );
			enabledCategories.set( KDC );
			configValue = null;
		}
	}

	public Krb5Debug()
	{
		this(null);
	}


	/**
	 * A null prefix is stored as an empty string, so output never contains the text "null".
	 */
	public Krb5Debug(String s)
	{
		if (s != null)
			prefix = s; 
		else 
			prefix = "";
	}


	/**
	 * Skips ALL and OFF, which have no meaning as targets. For example, with KDC enabled, out(KDC,
	 * "x") prints categoryLabels[9] + prefix + "x".
	 */
	public void out( int category, String message )
	{
		if (category == ALL || category == OFF) return;
		try
		{
			if( on( category ) )
			{
				if(prefix != null)
					message = categoryLabels[category] + prefix + message;
				else
					message = categoryLabels[category] + message;

				System.out.println( message );
				System.out.flush();
			}
		}
		catch ( Exception e )
		{
			// A negative code makes BitSet.get throw, and a code above LAST with ALL set overruns
			// categoryLabels. In both cases this reports the error and turns every category off.
			System.out.println( messages[35] + e.toString() );
			enabledCategories = new BitSet( categoryCount );
			rebuildDescription();
		}
	}


	/**
	 * For a null array it prints a fixed message, messages[37], in place of a hex dump. It catches
	 * Throwable and resets the categories without printing anything.
	 */
	public void out( int category, byte[] data )
	{
		if (category == ALL || category == OFF) return;

		String message;

		try
		{
			if( on( category ) )
			{
				if ( data == null )
				{
					if(prefix != null)
						message = categoryLabels[category] + prefix + messages[37];
					else
						message = categoryLabels[category] + messages[37];
				}
				else
				{
					message = hexEncoder.encodeBuffer( data );
					if(prefix != null)
						message = categoryLabels[category] + prefix + message;
					else
						message = categoryLabels[category] + message;
				}

				System.out.println( message );
				System.out.flush();
			}
		}
		catch ( Throwable e )
		{
			enabledCategories = new BitSet( categoryCount );
			rebuildDescription();
		}
	}

	/**
	 * The third argument is ignored; the call simply forwards to out(int, byte[]).
	 */
	void outBytes( int category, byte[] data, String dummy )
	{
		out( category, data );
	}


	/**
	 * Returns true when ALL or any of the eleven real categories is set. OFF is not checked, so a
	 * set holding only OFF, which parseConfig leaves for a null configuration, counts as off.
	 */
	public static boolean on()
	{
		if( enabledCategories.get( ALL ) ||
				enabledCategories.get( KDC )   ||
				enabledCategories.get( CCACHE ) ||
				enabledCategories.get( CONFIG ) ||
				enabledCategories.get( EXCEPTION ) ||
				enabledCategories.get( CRYPTO ) ||
				enabledCategories.get( AS ) ||
				enabledCategories.get( TGS ) ||
				enabledCategories.get( KTAB ) ||
				enabledCategories.get( RCACHE ) ||
				enabledCategories.get( UTIL ) ||
				enabledCategories.get( TOOL )
		)
		{
			return true;
		}
		else
		{
			return false;
		}
	}


	/**
	 * The ALL bit overrides the individual bit, so once ALL is set every category reports on.
	 */
	public static boolean on( int category )
	{
		return enabledCategories.get( category ) || enabledCategories.get( ALL );
	}


	/**
	 * Does not call rebuildDescription, so toString keeps showing the set as it was at the last
	 * rebuild.
	 */
	public synchronized void set( int category )
	{
		if (category == OFF) enabledCategories = new BitSet( categoryCount );
		else if ( isValidCategory( category ) )
		enabledCategories.set( category );
	}


	private boolean isValidCategory( int category )
	{
		// The range 1 to 13 covers ALL, OFF and every real category.
		return (category >= ALL && category <= UTIL);
	}


	/**
	 * unset(OFF) does nothing, while unset(ALL) empties the whole set rather than clearing only
	 * the ALL bit.
	 */
	public void unset( int category )
	{
		if (category == OFF) return;
		else if (category == ALL) enabledCategories = new BitSet( categoryCount );
		else if ( isValidCategory( category ) )
		enabledCategories.clear( category );
	}


	@Override
	public String toString() 
	{
		return description;
	}


	private static String description;

	/**
	 * The result is a fixed head string, messages[28], followed by one of three things: one text
	 * when ALL is set, another when nothing is on, or one fragment per enabled category in the
	 * fixed order below. For example, with KDC and AS enabled the result is the head plus
	 * messages[25] plus messages[21].
	 */
	private static synchronized void rebuildDescription()
	{
		String prefix = messages[28];
		if (enabledCategories.get(ALL))
			description = prefix + messages[27];
		else if ( !on() )
			description = prefix + messages[26];
		else
		{
			StringBuffer desc = new StringBuffer(prefix);
			if (enabledCategories.get(KDC)) desc.append(messages[25]);
			if (enabledCategories.get(CONFIG)) desc.append(messages[24]);
			if (enabledCategories.get(EXCEPTION)) desc.append(messages[23]);
			if (enabledCategories.get(CCACHE)) desc.append(messages[22]);
			if (enabledCategories.get(AS)) desc.append(messages[21]);
			if (enabledCategories.get(TGS)) desc.append(messages[34]);
			if (enabledCategories.get(CRYPTO)) desc.append(messages[33]);
			if (enabledCategories.get(KTAB)) desc.append(messages[32]);
			if (enabledCategories.get(RCACHE)) desc.append(messages[31]);
			if (enabledCategories.get(UTIL)) desc.append(messages[30]);
			if (enabledCategories.get(TOOL)) desc.append(messages[29]);
			// If the assembled text ends in a space, that space is replaced by ']'.
			int size = desc.length() - 1;
			if ((desc.charAt(size)) == ' ')
				desc.setCharAt(size, ']');
			else desc.append("");
			description = desc.toString();
		}
	}


	/**
	 * The EXCEPTION code always prints, even when that category is off. Only e.toString() is
	 * printed, with no label or prefix.
	 */
	public void out( int category, Exception e )
	{
		if (e == null) return;
		try
		{
			if( category == EXCEPTION || on( category ) )
			{
				System.out.println( e.toString() );
				System.out.flush();
			}

		}
		catch ( Exception ex )
		{
			System.out.println( messages[20] + ex.toString() );
			enabledCategories = new BitSet( categoryCount );
			rebuildDescription();
		}
	}


	/**
	 * The label and prefix line goes to System.out, but printStackTrace writes the trace to
	 * System.err, so the two can interleave with other output.
	 */
	public void exception( int category, Exception e )
	{
		if (e == null) return;
		String message;
		try
		{
			if( category == EXCEPTION || on( category ) )
			{
				if(prefix != null)
					message = categoryLabels[category] + prefix;
				else
					message = categoryLabels[category];

				System.out.println( message );
				e.printStackTrace();
				System.out.flush();
			}

		}
		catch ( Exception ex)
		{
			System.out.println( messages[36] + ex.toString() );
			enabledCategories = new BitSet( categoryCount );
			rebuildDescription();
		}
	}



	/**
	 * Holds the raw configuration text; it is null when nothing was configured or setup failed.
	 */
	private static String configValue;

	/**
	 * Decoded during initialization; parseConfig prints it before exiting the JVM.
	 */
	static String propertyName;


	/**
	 * Tokens are compared without regard to case. The token messages[16] empties the set and
	 * messages[15] sets ALL, and both stop parsing, so later tokens are never read. Tokens that
	 * match nothing are ignored, and some categories accept two spellings.
	 */
	private static void parseConfig()
	{

		if( configValue == null )
		{
			enabledCategories.set( OFF );
			return;
		}

		// Every character of messages[17] acts as a separate delimiter.
		StringTokenizer st = new StringTokenizer( configValue, messages[17] );

		String token = null;

		while( st.hasMoreTokens() )
		{
			token = st.nextToken();

			if( token.equalsIgnoreCase( messages[16] ) )
			{
				// Replacing the set discards any categories that earlier tokens enabled.
				enabledCategories = new BitSet( categoryCount );

				break;
			}

			if( token.equalsIgnoreCase( messages[15] ) )
			{
				enabledCategories.set( ALL );

				break;
			}

			if( token.equalsIgnoreCase( messages[14] ) )
			{
				enabledCategories.set( KDC );
			}

			else if( token.equalsIgnoreCase( messages[13] ) )
			{
				enabledCategories.set( CCACHE );
			}

			else if( token.equalsIgnoreCase( messages[12] ) )
			{
				enabledCategories.set( AS );
			}

			else if( token.equalsIgnoreCase( messages[11] ) )
			{
				enabledCategories.set( TGS );
			}

			else if( token.equalsIgnoreCase( messages[10] ) )
			{
				enabledCategories.set( CRYPTO );
			}

			else if( token.equalsIgnoreCase( messages[9] ) || token.equalsIgnoreCase( messages[8] ) )
			{
				enabledCategories.set( CONFIG );
			}

			else if( token.equalsIgnoreCase( messages[7] ) )
			{
				enabledCategories.set( KTAB );
			}

			else if( token.equalsIgnoreCase( messages[6] ) || token.equalsIgnoreCase( messages[5] ) )
			{
				enabledCategories.set( EXCEPTION );
			}

			else if( token.equalsIgnoreCase( messages[4] ) )
			{
				enabledCategories.set( RCACHE );
			}

			else if( token.equalsIgnoreCase( messages[3] ) )
			{
				enabledCategories.set( UTIL );
			}

			else if( token.equalsIgnoreCase( messages[2] ) || token.equalsIgnoreCase( messages[1] ) )
			{
				enabledCategories.set( TOOL );
			}

			else if( token.equalsIgnoreCase( messages[0] ) || token.equalsIgnoreCase( messages[19] )|| token.equalsIgnoreCase( "" ) ||
					token.equalsIgnoreCase( messages[18] ) )  
			{
				// This prints propertyName and ends the whole JVM with status 0, even though it
				// runs inside class initialization.
				System.out.println( propertyName );
				System.out.flush();
				System.exit( 0 );
			}
		}

		if( enabledCategories.size() == 0 )
			enabledCategories.set( KDC );
	}

	// Flips the first character of a one-character string; longer strings pass through unchanged.
	private static char[] unmaskChars(String mask)
	{

		char[] chars = mask.toCharArray();
		int len;
		do{
			len = chars.length;
			if(len!=1)
				return chars;
		}while(len==0);
		chars[0] = (char)(chars[0] ^ 39);

		return chars;
	}

	// XORs every character with the repeating key.
	private static String unmaskString(char[] ary)
	{
		// Changes the passed array in place; position i uses key[i % 5], so position 5 reuses
		// key[0]. The result is interned, so equal decoded texts share one String instance.
		int i = 0;
		while( ary.length > i )
		{
			ary[i] = (char)(ary[i] ^ key[i % key.length]);
			i++;
		}
		return new String(ary).intern();
	}

	/**
	 * Works like unmaskChars but uses XOR 5; it is the first stage of the four-call chain.
	 */
	private static char[] unmaskCharsAlt(String mask)
	{

		char[] chars = mask.toCharArray();
		int len;
		do{
			len = chars.length;
			if(len!=1)
				return chars;
		}while(len==0);
		chars[0] = (char)(chars[0] ^ 5);

		return chars;
	}

	/**
	 * The second stage of the chain; its output feeds unmaskChars and then unmaskString, so
	 * changing the order of the calls would produce different text.
	 */
	private static String unmaskStringAlt(char[] ary)
	{
		int i = 0;
		while( ary.length > i )
		{
			ary[i] = (char)(ary[i] ^ altkey[i % altkey.length]);
			i++;
		}
		return new String(ary).intern();
	}
}
