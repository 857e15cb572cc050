/*
 * Wraps the JDK's MIME base64 decoder, which ignores characters outside the alphabet.
 */
package com.ibm.misc;

import java.util.Base64;

/** Decodes base64 text; line breaks in the text are allowed. */
public class BASE64Decoder {

    public byte[] decodeBuffer(String text) {
        return Base64.getMimeDecoder().decode(text);
    }
}
