/*
 * Builds the dump in one StringBuilder, one line per 16-byte slice, with lines joined by the
 * platform separator and none after the last; an empty array gives an empty string.
 */
package com.ibm.misc;

/**
 * Formats bytes as a readable hex dump: each line holds an offset, up to 16 bytes in hex
 * and the same bytes as printable characters ('.' for the others).
 */
public class HexDumpEncoder {
    private static final int BYTES_PER_LINE = 16;

    public String encodeBuffer(byte[] buf) {
        StringBuilder out = new StringBuilder();
        for (int offset = 0; offset < buf.length; offset += BYTES_PER_LINE) {
            int end = Math.min(offset + BYTES_PER_LINE, buf.length);
            if (offset > 0) {
                out.append(System.lineSeparator());
            }
            out.append(String.format("%04X: ", offset));
            // Pads a short last line with three spaces per missing byte so its characters line up;
            // bytes {0x41, 0x00} give "0000: 41 00 ", 14 blanks, a space, then "A.".
            for (int i = offset; i < offset + BYTES_PER_LINE; i++) {
                out.append(i < end ? String.format("%02X ", buf[i] & 0xff) : "   ");
            }
            out.append(' ');
            for (int i = offset; i < end; i++) {
                char c = (char) (buf[i] & 0xff);
                out.append(c >= 0x20 && c < 0x7f ? c : '.');
            }
        }
        return out.toString();
    }
}
