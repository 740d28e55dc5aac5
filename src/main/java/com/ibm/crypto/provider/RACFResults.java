/*
 * Turns a stored block of result codes into either a silent return or an IOException whose message
 * names the failing function, a reason, the alias and userid, and the version triple. checkResults
 * reads four big-endian ints from resultsBytes, picks a reason first from a table shared by all
 * functions and then from a table for the specific function, and builds the message from entries
 * of lookupStrings. zByteArrayToString converts the userid and alias bytes with the charset named
 * in CodePage_Cp1047. The static initializer must run first: it fills lookupStrings and sets
 * debug, className and CodePage_Cp1047 through toCharArray and decodeChars.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;



/**
 * Holds the result codes of a call. The method
 * checkResults() throws an IOException that
 * describes the failure if the codes report one.
 */

public class RACFResults {
    /**
     * Raw inputs to checkResults: resultsBytes holds the four result ints, and useridBytes and
     * aliasBytes are optional text for the message; a null in any of them is handled, not
     * rejected.
     */
    private byte[]
	resultsBytes = null,
	useridBytes = null,
	aliasBytes = null;

    /**
     * Values of the first int in resultsBytes that select a table of function-specific reasons in
     * checkResults; any other function value gets only the shared reasons.
     */
    private static final int
	functionNewRing = 7,
	functionDataPut = 8,
	functionDataRemove = 9,
	functionDataRefresh = 11;


    /**
     * Only traces entry and exit; no field is set here, so resultsBytes stays null and a
     * checkResults call on a new instance returns without reading anything.
     */
    public RACFResults()
    {
	if (debug != null) {
	    debug.entry(16384L, className, lookupStrings[54]);
	    debug.exit(16384L, className, lookupStrings[54]);
	}
    }


    /**
     * Checks the stored result codes.
     * @exception java.io.IOException
     * This exception will be thrown if the
     * codes report a failure.
     */

    public void checkResults()
	throws java.io.IOException
    {
	// Every trace call is guarded by debug != null, so when Debug.getInstance gives back null,
	// tracing is skipped and the control flow is unchanged.
	if (debug != null)
	    debug.entry(16384L, className,
			lookupStrings[27]);

	// No results counts as success: the method returns without throwing.
	if (resultsBytes == null) {
	    if (debug != null) {
		debug.text(16384L, className,
			   lookupStrings[27],
			   lookupStrings[38]);
		debug.exit(16384L, className,
			   lookupStrings[27]);
	    }
	    return ;
	}

	ByteArrayInputStream bais =
	    new ByteArrayInputStream(resultsBytes);

	DataInputStream dis = new DataInputStream(bais);

	int
	    function = 0,
	    majorVersion = 0,
	    minorVersion = 0,
	    patchLevel = 0;


	// The four ints are read in this fixed order, each as four big-endian bytes, so at least 16
	// bytes are needed and any bytes after the first 16 are ignored.
	try {
	    function = dis.readInt();
	    majorVersion = dis.readInt();
	    minorVersion = dis.readInt();
	    patchLevel = dis.readInt();
	    dis.close();
	}

	catch (java.io.IOException badIO) {
	    // Fewer than 16 bytes makes readInt throw EOFException, a subclass of IOException; it is
	    // rethrown as a plain IOException whose message is lookupStrings[42] followed by the
	    // original message.
	    if (debug != null)
		debug.exception(16384L, className,
				lookupStrings[27],
				badIO);
	    throw (new java.io.IOException
		   (lookupStrings[42]
		    + badIO.getMessage()));
	}

	// An all-zero version triple means success whatever the function value, so the method returns
	// before any message is built.
	if ((majorVersion == 0)
	    && (minorVersion == 0)
	    && (patchLevel == 0)) {
	    if (debug != null) {
		debug.text(16384L, className,
			   lookupStrings[27],
			   lookupStrings[40]);
		debug.exit(16384L, className,
			   lookupStrings[27]);
	    }
	    return;
	}

	// versionString joins the three numbers with lookupStrings[51] between them, e.g. 8, 8, 32
	// gives "8", separator, "8", separator, "32"; a null userid or alias leaves its part empty
	// rather than failing.
	String
	    versionString = ""
		+ majorVersion
		+ lookupStrings[51]
		+ minorVersion
		+ lookupStrings[51]
		+ patchLevel
		+ "",
	    useridString = zByteArrayToString(useridBytes),
	    aliasString = zByteArrayToString(aliasBytes),
	    useridPart = (useridString == null)
	    ? "" : lookupStrings[28] + useridString + "",
	    aliasPart = (aliasString == null)
	    ? "" : lookupStrings[9] + aliasString + "",
	    reason = null,
	    function_string = new String(lookupStrings[21]);

	// First pass: reasons that do not depend on the function; 4.0.0 and 8.8.x with x in 4..28 or
	// 72 get a reason here, and any other triple leaves reason null for now.
	if ((majorVersion == 4)
	    && (minorVersion == 0)
	    && (patchLevel == 0))
	    reason = new String(lookupStrings[45]);

	else if ((majorVersion == 8)
		 && (minorVersion == 8)) {
	    switch (patchLevel) {
	    case 4:
		reason = 
		    new String(lookupStrings[4]);
		break;

	    case 8:
		reason =
		    new String(lookupStrings[43]);
		break;

	    case 12:
		reason =
		    new String(lookupStrings[11]);
		break;

	    case 16:
		reason = 
		    new String(lookupStrings[26]);
		break;

	    case 20:
		reason = 
		    new String(lookupStrings[46]);
		break;

	    case 24:
		reason =
		    new String(lookupStrings[44]);
		break;

	    case 28:
		reason =
		    new String(lookupStrings[53]);
		break;
		
	    case 72:
		reason =
		    new String(lookupStrings[18]);
		break;

	    }
	}

	// Second pass: a matching function-specific entry overwrites the first-pass reason, and a miss
	// keeps it. For example, function 8 with 8.8.72 keeps lookupStrings[18] from the first pass,
	// because the put table has no entry for 72.
	switch (function) {

	// Only 8.8.32 to 8.8.44 have entries here; 8.8.4, for example, falls through the inner switch
	// and keeps the shared reason.
	case functionNewRing:
	    if ((majorVersion == 8)
		&& (minorVersion == 8)) {
		switch (patchLevel) {

		case 32:
		    reason =
			new String(lookupStrings[13]);
		    break;

		case 36:
		    reason =
			new String(lookupStrings[22]);
		    break;

		case 40:
		    reason =
			new String(lookupStrings[3]);
		    break;

		case 44:
		    reason =
			new String(lookupStrings[23]);
		    break;

		}
	    }

	    break;

	case functionDataRemove:
	    if ((majorVersion == 4)
		&& (minorVersion == 4)) {
		switch (patchLevel) {
		case 0:
		    reason =
			new String(lookupStrings[25]);
		    break;

		case 4:
		    reason =
			new String(lookupStrings[35]);
		    break;

		case 8:
		    reason =
			new String(lookupStrings[47]);
		    break;

		case 12:
		    reason =
			new String(lookupStrings[7]);
		    break;
		}
		// This break ends the outer switch, not the inner one, so a 4.4 triple never reaches the
		// 8.8 check below, whether or not its patch matched.
		break;
	    }

	    // Patch 32 gives lookupStrings[12] here and in the put table, so both functions report the
	    // same reason for it.
	    if ((majorVersion == 8)
		&& (minorVersion == 8)) {
		switch (patchLevel) {

		case 32:
		    reason =
			new String(lookupStrings[12]);
		    break;

		case 36:
		    reason =
			new String(lookupStrings[52]);
		    break;

		case 40:
		    reason =
			new String(lookupStrings[5]);
		    break;

		}
	    }

	    break;

	// The put table has the most entries: 4.4.0 to 4.4.16 and, under 8.8, patches from 32 to 92
	// with gaps at 72 and 88.
	case functionDataPut:
	    if ((majorVersion == 4)
		&& (minorVersion == 4)) {
		switch (patchLevel) {

		case 0:
		    reason =
			new String(lookupStrings[24]);
		    break;

		case 4:
		    reason =
			new String(lookupStrings[15]);
		    break;

		case 8:
		    reason =
			new String(lookupStrings[16]);
		    break;

		case 12:
		    reason =
			new String(lookupStrings[48]);
		    break;

		case 16:
		    reason =
			new String(lookupStrings[8]);
		    break;
		}
		// As in the remove case, this break leaves the function switch once the 4.4 table has been
		// tried.
		break;
	    }

	    else if ((majorVersion == 8)
		     && (minorVersion == 8)) {
		switch (patchLevel) {

		case 32:
		    reason =
			new String(lookupStrings[12]);
		    break;

		case 36:
		    reason =
			new String(lookupStrings[36]);
		    break;

		case 40:
		    reason =
			new String(lookupStrings[33]);
		    break;
		
		case 44:
		    reason =
			new String(lookupStrings[29]);
		    break;
	    
		case 48:
		    reason = 
			new String(lookupStrings[34]);
		    break;

		case 52:
		    reason =
			new String(lookupStrings[10]);
		    break;

		case 56:
		    reason =
			new String(lookupStrings[31]);
		    break;

		case 60:
		    reason =
			new String(lookupStrings[32]);
		    break;

		case 64:
		    reason =
			new String(lookupStrings[30]);
		    break;

		case 68:
		    reason =
			new String(lookupStrings[37]);
		    break;
		    
		case 76:
		    reason = 
			new String(lookupStrings[19]);
		    break;

		case 80:
		    reason = 
			new String(lookupStrings[41]);
		    break;

		// 8.8.84 for put shares lookupStrings[5] with 8.8.40 for remove.
		case 84:
		    reason = 
			new String(lookupStrings[5]);
		    break;

		case 92:
		    reason =
			new String(lookupStrings[20]);
		    break;


		}
		break;

	    }

	    break;

	// Refresh is the only function that replaces function_string; every other function keeps
	// lookupStrings[21] in the message.
	case functionDataRefresh:
	    function_string =
		new String(lookupStrings[49]);

	    if ((majorVersion == 4)
		&& (minorVersion == 4)
		&& (patchLevel == 0))
		reason =
		    new String(lookupStrings[6]);

	    break;
	}

	// A triple that no table matched still throws, with lookupStrings[17] as a fallback reason, so
	// reaching this point always ends in an exception.
	if (reason == null)
	    reason = new String(lookupStrings[17]);


	// Message order: prefix, function text, reason, lookupStrings[50], the raw function number,
	// alias part, userid part, lookupStrings[39], then the version triple.
	String errorString =
	    new String(lookupStrings[14]
		       + function_string
		       + reason
		       + lookupStrings[50]
		       + function + ""
		       + aliasPart
		       + useridPart
		       + lookupStrings[39]
		       + versionString);

	if (debug != null) {
	    debug.text(16384L, className,
		       lookupStrings[27],
		       errorString);
	    debug.exit(16384L, className,
		       lookupStrings[27]);
	}

	// Every non-zero version triple ends here; the method returns normally only for null results
	// or an all-zero triple.
	throw (new java.io.IOException(errorString));

    }



    /**
     * Converts bytes to a String using the
     * class's code page. It also will return
     * a null if the argument passed in was null.
     * @exception java.io.IOException
     * This exception will be thrown if the
     * code page is not supported.
     */

    public static String zByteArrayToString
	(byte[] byte_array)
	throws java.io.IOException
    {
	// Null input is not an error: it yields null, which checkResults uses to leave the userid or
	// alias part out of the message.
	String returnValue = null;

	if (debug != null)
	    debug.entry(16384L, className,
			lookupStrings[2]);

	if (byte_array == null) {
	    // this is okay
	    returnValue = null;

	    if (debug != null) {
		debug.text(16384L, className,
			   lookupStrings[2],
			   lookupStrings[0]);
		debug.exit(16384L, className,
			   lookupStrings[2]);
	    }

	    return (returnValue);
	}

	// The charset is looked up by name from CodePage_Cp1047, so the static initializer must have
	// set it before this call.
	try {
	    returnValue =
		new String(byte_array,
			   CodePage_Cp1047);
	}

	catch (java.io.UnsupportedEncodingException badEncode) {
	    // An unknown charset name is wrapped as an IOException with lookupStrings[1] as the
	    // prefix, so callers see a single exception type.
	    if (debug != null)
		debug.exception(16384L, className,
				lookupStrings[2],
				badEncode);

	    throw (new java.io.IOException
		   (lookupStrings[1]
		    + badEncode));
	}

	if (debug != null)
	    debug.exit(16384L, className,
		       lookupStrings[2],
		       returnValue);

	return (returnValue);

    }






    /**
     * Shared by every instance and set only in the static initializer; debug may be null, and each
     * trace call checks for that.
     */
    private static Debug debug;
    private static String className;
    private static String CodePage_Cp1047;
    /** Decoded message strings, 55 entries. */
    private static final String[] lookupStrings;
    static {
        // Each step converts one literal and stores it at index buffLength; the index is reset
        // before every step, so the post-increment has no effect on where the next string goes.
        String[] strings = new String[55];
        char[] charBuffer;
        String encodedString;
        encodedString = "";
        int buffLength =0;
        
        buffLength = 0;
	charBuffer = toCharArray(encodedString);
	strings[buffLength++] = decodeChars(charBuffer);
        
        buffLength = 1;
	encodedString = "";
	charBuffer = toCharArray(encodedString);
	strings[buffLength++] = decodeChars(charBuffer);
        
        buffLength = 2;
	encodedString = "";
	charBuffer = toCharArray(encodedString);
	strings[buffLength++] = decodeChars(charBuffer);
        
        buffLength = 3;
	encodedString = "";
	charBuffer = toCharArray(encodedString);
	strings[buffLength++] = decodeChars(charBuffer);
        
        buffLength = 4;
	encodedString = "";
	charBuffer = toCharArray(encodedString);
	strings[buffLength++] = decodeChars(charBuffer);
        
        buffLength = 5;
	encodedString = "";
	charBuffer = toCharArray(encodedString);
	strings[buffLength++] = decodeChars(charBuffer);
        
        buffLength = 6;
	encodedString = "";
	charBuffer = toCharArray(encodedString);
	strings[buffLength++] = decodeChars(charBuffer);
        
        buffLength = 7;
	encodedString = "";
	charBuffer = toCharArray(encodedString);
	strings[buffLength++] = decodeChars(charBuffer);
        
        buffLength = 8;
	encodedString = "";
	charBuffer = toCharArray(encodedString);
	strings[buffLength++] = decodeChars(charBuffer);
        
        buffLength = 9;
	encodedString = "";
	charBuffer = toCharArray(encodedString);
	strings[buffLength++] = decodeChars(charBuffer);
        
        buffLength = 10;
	encodedString = "";
	charBuffer = toCharArray(encodedString);
	strings[buffLength++] = decodeChars(charBuffer);
        
        buffLength = 11;
	encodedString = "";
	charBuffer = toCharArray(encodedString);
	strings[buffLength++] = decodeChars(charBuffer);
        
        buffLength = 12;
	encodedString = "";
	charBuffer = toCharArray(encodedString);
	strings[buffLength++] = decodeChars(charBuffer);
        
        buffLength = 13;
	encodedString = "";
	charBuffer = toCharArray(encodedString);
	strings[buffLength++] = decodeChars(charBuffer);
        
        buffLength = 14;
	encodedString = "";
	charBuffer = toCharArray(encodedString);
	strings[buffLength++] = decodeChars(charBuffer);
        
        buffLength = 15;
	encodedString = "";
	charBuffer = toCharArray(encodedString);
	strings[buffLength++] = decodeChars(charBuffer);
        
        buffLength = 16;
	encodedString = "";
	charBuffer = toCharArray(encodedString);
	strings[buffLength++] = decodeChars(charBuffer);
        
        buffLength = 17;
	encodedString = "";
	charBuffer = toCharArray(encodedString);
	strings[buffLength++] = decodeChars(charBuffer);
        
        buffLength = 18;
	encodedString = "";
	charBuffer = toCharArray(encodedString);
	strings[buffLength++] = decodeChars(charBuffer);
        
        buffLength = 19;
	encodedString = "";
	charBuffer = toCharArray(encodedString);
	strings[buffLength++] = decodeChars(charBuffer);
        
        buffLength = 20;
	encodedString = "";
	charBuffer = toCharArray(encodedString);
	strings[buffLength++] = decodeChars(charBuffer);
        
        buffLength = 21;
	encodedString = "";
	charBuffer = toCharArray(encodedString);
	strings[buffLength++] = decodeChars(charBuffer);
        
        buffLength = 22;
	encodedString = "";
	charBuffer = toCharArray(encodedString);
	strings[buffLength++] = decodeChars(charBuffer);
        
        buffLength = 23;
	encodedString = "";
	charBuffer = toCharArray(encodedString);
	strings[buffLength++] = decodeChars(charBuffer);
        
        buffLength = 24;
	encodedString = "";
	charBuffer = toCharArray(encodedString);
	strings[buffLength++] = decodeChars(charBuffer);
        
        buffLength = 25;
	encodedString = "";
	charBuffer = toCharArray(encodedString);
	strings[buffLength++] = decodeChars(charBuffer);
        
        buffLength = 26;
	encodedString = "";
	charBuffer = toCharArray(encodedString);
	strings[buffLength++] = decodeChars(charBuffer);
        
        buffLength = 27;
	encodedString = "";
	charBuffer = toCharArray(encodedString);
	strings[buffLength++] = decodeChars(charBuffer);
        
        buffLength = 28;
	encodedString = "";
	charBuffer = toCharArray(encodedString);
	strings[buffLength++] = decodeChars(charBuffer);
        
        buffLength = 29;
	encodedString = "";
	charBuffer = toCharArray(encodedString);
	strings[buffLength++] = decodeChars(charBuffer);
        
        buffLength = 30;
	encodedString = "";
	charBuffer = toCharArray(encodedString);
	strings[buffLength++] = decodeChars(charBuffer);
        
        buffLength = 31;
	encodedString = "";
	charBuffer = toCharArray(encodedString);
	strings[buffLength++] = decodeChars(charBuffer);
        
        buffLength = 32;
	encodedString = "";
	charBuffer = toCharArray(encodedString);
	strings[buffLength++] = decodeChars(charBuffer);
        
        buffLength = 33;
	encodedString = "";
	charBuffer = toCharArray(encodedString);
	strings[buffLength++] = decodeChars(charBuffer);
        
        buffLength = 34;
	encodedString = "";
	charBuffer = toCharArray(encodedString);
	strings[buffLength++] = decodeChars(charBuffer);
        
        buffLength = 35;
	encodedString = "";
	charBuffer = toCharArray(encodedString);
	strings[buffLength++] = decodeChars(charBuffer);
        
        buffLength = 36;
	encodedString = "";
	charBuffer = toCharArray(encodedString);
	strings[buffLength++] = decodeChars(charBuffer);
        
        buffLength = 37;
	encodedString = "";
	charBuffer = toCharArray(encodedString);
	strings[buffLength++] = decodeChars(charBuffer);
        
        buffLength = 38;
	encodedString = "";
	charBuffer = toCharArray(encodedString);
	strings[buffLength++] = decodeChars(charBuffer);
        
        buffLength = 39;
	encodedString = "";
	charBuffer = toCharArray(encodedString);
	strings[buffLength++] = decodeChars(charBuffer);
        
        buffLength = 40;
	encodedString = "";
	charBuffer = toCharArray(encodedString);
	strings[buffLength++] = decodeChars(charBuffer);
        
        buffLength = 41;
	encodedString = "";
	charBuffer = toCharArray(encodedString);
	strings[buffLength++] = decodeChars(charBuffer);
        
        buffLength = 42;
	encodedString = "";
	charBuffer = toCharArray(encodedString);
	strings[buffLength++] = decodeChars(charBuffer);
        
        buffLength = 43;
	encodedString = "";
	charBuffer = toCharArray(encodedString);
	strings[buffLength++] = decodeChars(charBuffer);
        
        buffLength = 44;
	encodedString = "";
	charBuffer = toCharArray(encodedString);
	strings[buffLength++] = decodeChars(charBuffer);
        
        buffLength = 45;
	encodedString = "";
	charBuffer = toCharArray(encodedString);
	strings[buffLength++] = decodeChars(charBuffer);
        
        buffLength = 46;
	encodedString = "";
	charBuffer = toCharArray(encodedString);
	strings[buffLength++] = decodeChars(charBuffer);
        
        buffLength = 47;
	encodedString = "";
	charBuffer = toCharArray(encodedString);
	strings[buffLength++] = decodeChars(charBuffer);
        
        buffLength = 48;
	encodedString = "";
	charBuffer = toCharArray(encodedString);
	strings[buffLength++] = decodeChars(charBuffer);
        
        buffLength = 49;
	encodedString = "";
	charBuffer = toCharArray(encodedString);
	strings[buffLength++] = decodeChars(charBuffer);
        
        buffLength = 50;
	encodedString = "";
	charBuffer = toCharArray(encodedString);
	strings[buffLength++] = decodeChars(charBuffer);
        
        buffLength = 51;
	encodedString = "";
	charBuffer = toCharArray(encodedString);
	strings[buffLength++] = decodeChars(charBuffer);
        
        buffLength = 52;
	encodedString = "";
	charBuffer = toCharArray(encodedString);
	strings[buffLength++] = decodeChars(charBuffer);
        
        buffLength = 53;
	encodedString = "";
	charBuffer = toCharArray(encodedString);
	strings[buffLength++] = decodeChars(charBuffer);
        
        buffLength = 54;
	encodedString = "";
	charBuffer = toCharArray(encodedString);
	strings[buffLength++] = decodeChars(charBuffer);
	// lookupStrings is assigned only after all 55 slots are filled, so the array is never seen
	// partly built.
	lookupStrings=strings;
        encodedString = "";
 // The states run -1, 0, 1 in that order, one literal each: first the Debug instance, then
 // className, then the charset name; state 1 falls to the outer break, which ends the loop after
 // three passes.
 int state = -1;       
        while (true) {
        charBuffer = toCharArray(encodedString);
        String theString = decodeChars(charBuffer);
        switch (state) {
        case -1:
        // This runs before className is set, which is safe because nothing here passes className
        // to debug.
        debug = Debug.getInstance(theString);
        state = 0;
        encodedString = "";               
            continue;
        case 0:
        className = theString;
        state = 1;
        encodedString = "";
            continue;
        case 1:
        CodePage_Cp1047 = theString;
            break;
        }
    break;  // while(true)
    } // while (true)
    }
    /**
     * Converts String to char array for decoding.
     * If the length of the encoded string is less than 2,
     * the first character is XORed with 0x52.
     *
     */
    private static char[] toCharArray(String encodedString) {
        // String.toCharArray returns a new array, so decodeChars can change it in place without
        // touching the literal.
        char[] charBuffer;
	/* Get string characters in charBuffer */
	charBuffer = encodedString.toCharArray();
	/* A single character is also XORed with 0x52 */
	if (charBuffer.length == 1) charBuffer[0] ^= 0x52;
        return charBuffer;
    }
    /**
     * Decodes strings in place and creates an interned String object.
     *
     */
    private static String decodeChars(char[] charBuffer) {
        // The key repeats every five positions: 0x32, 0x75, 0x0D, 0x48 and 0x52 for i%5 equal to 0
        // through 4; for example, index 7 gives 7%5 = 2 and so 0x0D.
        for (int i = 0, length = charBuffer.length;length>i;i++) {
            charBuffer[i] ^= i%5 == 4 ? 0x52 : 
            (i%5 == 3 ? 0x48 : (i%5 == 2 ? 0x0D :
             (i%5 == 1 ? 0x75 : 0x32)));
        }
	String decodeString = new String(charBuffer);
        // intern returns the JVM pool's copy, so equal decoded strings share one object.
        return decodeString.intern();
    }
}
