/*
 * Converts a Serializable object to Base64 text through Java object streams, and converts such
 * text back. Failures inside each try are logged and turn into a null result.
 */
package com.selravo.notfall.model;

import android.util.Base64;

import com.selravo.notfall.log.AppLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

class SerializationUtil {

    private static final String LOG_TAG = "SerializationUtil";

    static Object deserialize(String string) {
        // Decoding sits outside the try, so an IllegalArgumentException from malformed Base64
        // reaches the caller instead of yielding null.
        byte[] data = Base64.decode(string, Base64.DEFAULT);
        ObjectInputStream ois;
        Object object = null;
        try {
            ois = new ObjectInputStream(new ByteArrayInputStream(data));
            object = ois.readObject();
        } catch (Exception e) {
            // Any exception from opening or reading the stream, including an unknown class, is
            // logged at error level, and null is returned.
            AppLog.error(LOG_TAG, "Deserialization of object failed!" + e.getLocalizedMessage(), e);
        }
        return object;
    }

    static String serialize(Serializable o) {
        String str = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(o);
            // Base64.DEFAULT wraps the output into lines, which the DEFAULT decode in deserialize
            // accepts.
            str = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        } catch (IOException e) {
            // Only IOException is caught, such as NotSerializableException for a non-serializable
            // object in the graph; it is logged at debug level, and null is returned.
            AppLog.debug(LOG_TAG, "Serialization of object failed!" + e.getLocalizedMessage());
        }
        return str;
    }
}
