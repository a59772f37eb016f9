/*
 * Stores and reads single string values encrypted with CryptoUtil's key, either in an external
 * key-value store addressed by file name or as a JSON object kept under a named system property.
 * The readers return null for a missing argument, an empty stored value or any thrown error, and
 * the writers swallow every failure. The two property methods lock on the class, so a property
 * read cannot interleave with the writer's read, merge and clear steps.
 */
package com.alipay.apmobilesecuritysdk.f;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import crypto.CryptoUtil;
import storage.ExternalStore;
import storage.StorageCheck;
import storage.SystemProps;
import com.minelix.dms500phone.upnp.utils.StringUtils;

public class a_2 {

    /**
     * Returns the decrypted value stored under fileKey in the named external file. The empty
     * default means nothing is stored, so the result is null, as it is for a null context, an
     * empty name or a failure while reading or decrypting.
     */
    public static String a(Context context, String fileName, String fileKey) {
        String result = null;
        if (context != null && !StringUtils.isEmpty(fileName) && !StringUtils.isEmpty(fileKey)) {
            try {
                String read = ExternalStore.read(context, fileName, fileKey, "");
                if (!StringUtils.isEmpty(read)) {
                    result = CryptoUtil.decrypt(CryptoUtil.getKey(), read);
                }
            } catch (Throwable ignored) {
            }
        }
        return result;
    }

    /**
     * Parses the property as JSON and decrypts the string under key. An empty property, text that
     * is not JSON or a missing key all end in null, because getString throws and the catch falls
     * through to the return.
     */
    public static String a(String propertyName, String key) {
        String result = null;
        synchronized (a_2.class) {
            if (!StringUtils.isEmpty(propertyName) && !StringUtils.isEmpty(key)) {
                try {
                    String stored = SystemProps.get(propertyName);
                    if (!StringUtils.isEmpty(stored)) {
                        String string = new JSONObject(stored).getString(key);
                        if (!StringUtils.isEmpty(string)) {
                            return CryptoUtil.decrypt(CryptoUtil.getKey(), string);
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        return result;
    }

    /**
     * Wraps the encrypted value in a one-entry map for ExternalStore.write; a null context or an
     * empty name skips the write.
     */
    public static void a(Context context, String fileName, String key, String value) {
        if (!StringUtils.isEmpty(fileName) && !StringUtils.isEmpty(key) && context != null) {
            try {
                String encrypted = CryptoUtil.encrypt(CryptoUtil.getKey(), value);
                Map<String, String> values = new HashMap<>();
                values.put(key, encrypted);
                ExternalStore.write(context, fileName, values);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Parses the current property, falling back to an empty object if it is unreadable, and puts
     * the encrypted value under key. It then clears the system property and, when external storage
     * is available, deletes the file of the same name under .SystemConfig in the external storage
     * root.
     */
    public static void a(String propertyName, String key, String value) {
        synchronized (a_2.class) {
            if (!StringUtils.isEmpty(propertyName) && !StringUtils.isEmpty(key)) {
                try {
                    String stored = SystemProps.get(propertyName);
                    JSONObject json = new JSONObject();
                    if (StringUtils.notEmpty(stored)) {
                        try {
                            json = new JSONObject(stored);
                        } catch (Exception ignored) {
                            json = new JSONObject();
                        }
                    }
                    json.put(key, CryptoUtil.encrypt(CryptoUtil.getKey(), value));
                    json.toString();
                    try {
                        System.clearProperty(propertyName);
                    } catch (Throwable ignored) {
                    }
                    String relativePath = StorageCheck.isAvailable()
                            ? ".SystemConfig" + File.separator + propertyName
                            : null;
                    if (relativePath != null) {
                        try {
                            if (StorageCheck.isAvailable()) {
                                File file = new File(Environment.getExternalStorageDirectory(), relativePath);
                                // Only a regular file is deleted; a directory with that name is
                                // left in place.
                                if (file.exists() && file.isFile()) {
                                    file.delete();
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
        }
    }
}
