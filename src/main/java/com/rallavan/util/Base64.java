package com.rallavan.util;

public final class Base64 {

    private Base64() {
        super();
    }

    /** The Base64 text of the bytes, on one line, as ASCII bytes. */
    public static byte[] encodeBytes(byte[] source) {
        return android.util.Base64.encode(source, android.util.Base64.NO_WRAP);
    }
}
