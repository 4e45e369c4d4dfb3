/*
 * Both directions use Android's Base64 with the NO_WRAP flag, so encoding and decoding agree on a
 * single-line form.
 */
package com.soldalio.verificationlibrary;

import android.util.Base64;

/**
 * Base64 without line breaks, for the identifiers and signature sent to the server.
 */
class CiBase64 {
    static String base64Encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    static byte[] base64Decode(String data) {
        return Base64.decode(data, Base64.NO_WRAP);
    }
}
