package com.jalmeno.kokotime_recorder.reader;

import com.jalmeno.kokotime_recorder.util.AppUtil;

/**
 * Static helpers for the reader code: a logging hook with an empty body, so calls to log have no
 * effect; hex rendering of byte ranges; and a prefix test on byte arrays.
 */
class HexUtil {

    static void log( final String tag, final String msg){
        // logging disabled
    }

    static String toHex(byte[] bytes){
        return toHex(bytes,0,bytes.length);
    }
    static String toHex(byte[] bytes, int length){
        return toHex(bytes,0,length);
    }
    /**
     * Joins bytes as uppercase hex separated by ":", e.g. {0x0A, 0xFF} gives "0A:FF".
     */
    static String toHex(byte[] bytes, int offset, int length){
        // An index past the end of the array is logged and stops the loop, so the string holds
        // only the bytes read so far.
        StringBuffer sb = new StringBuffer();
        for(int i = offset; i < offset + length; i++) {
            try {
                sb.append(String.format("%02X", bytes[i]));
                if (i != offset + length - 1) {
                    sb.append(":");
                }
            }catch(Throwable e){
                AppUtil.logException(e);
                break;
            }
        }
        return sb.toString();
    }

    /**
     * An empty prefix matches any array, and a buffer shorter than the prefix never matches.
     */
    static boolean matchesPrefix(byte[] buf,byte[] prefix){
        if(buf.length < prefix.length){
            return false;
        }
        try{
            for (int i = 0; i < prefix.length; i++) {
                if (buf[i] != prefix[i]) {
                    return false;
                }
            }
            return true;
        }catch(Throwable th){
            return false;
        }
    }
}
