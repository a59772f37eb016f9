package com.selvanix.sdk.utils;

import android.util.Base64;

import com.minelix.ams501.util.AppLog;

public class Encryptor {

    public native static byte[] decryption(byte[] in);

    // Base64-decodes the input, runs it through the native decryption, then Base64-decodes the result.
    // Returns the input unchanged if it is not valid Base64.
    public static String decrypt(String s) {

        try {
            byte[] tmp = Base64.decode(s.getBytes(), Base64.DEFAULT);
            tmp = Encryptor.decryption(tmp);
            // If the native output is not valid Base64, this throws too, and the catch returns the
            // original input.
            return new String(Base64.decode(tmp, Base64.DEFAULT));

        } catch (IllegalArgumentException e) {
            AppLog.d("Encryptor", "decrypt illegal argument!");
            return s;
        }
    }

    static {
        // Runs at class initialisation, before any call to the native method.
        System.loadLibrary("encryptor");
    }
}
