// Stand-in for the outside hex dump encoder, which can't be had here: it
// hands the work on to commons-io's HexDump.
package com.ibm.misc;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.commons.io.HexDump;

public class HexDumpEncoder {

    /**
     * @return a hex dump of the bytes; an empty array gives an empty dump
     */
    public String encodeBuffer(byte[] buf) {
        if (buf.length == 0)
            return "";
        StringBuilder dump = new StringBuilder();
        try {
            HexDump.dump(buf, 0, dump, 0, buf.length);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return dump.toString();
    }
}
