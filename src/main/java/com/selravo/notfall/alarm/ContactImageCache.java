/*
 * Keeps decoded contact pictures in one static map keyed by Person, shared by all callers in the
 * process. getPersonImage fills it on first request: it opens an app-private file holding a
 * serialized byte array, decodes the array into a bitmap, stores it and returns it, and later
 * calls return the stored bitmap. putImage seeds or replaces an entry, and clearCache drops every
 * entry.
 */
package com.selravo.notfall.alarm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.selravo.notfall.log.AppLog;
import com.selravo.notfall.model.Person;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;

public class ContactImageCache {
    private static final String LOG_TAG = "ContactImageCache";

    private static HashMap<Person, Bitmap> imageCache = new HashMap<Person, Bitmap>();

    public static Bitmap getPersonImage(Context context, Person person) {
        AppLog.info(LOG_TAG, "Getting image for Person " + person.getFullName());
        // Lookups rely on Person's equals and hashCode. A failed read or an empty array stores
        // nothing, so null is returned and the file is read again on the next call.
        if (!imageCache.containsKey(person)) {
            AppLog.info(LOG_TAG, "Image not available, saving image to hashmap");
            try (FileInputStream fis = context.openFileInput(person.getImagePath());
                 ObjectInputStream is = new ObjectInputStream(fis)) {
                byte[] bytes = (byte[]) is.readObject();
                if (bytes != null && bytes.length > 0) {
                    Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    imageCache.put(person, bmp);
                    AppLog.info(LOG_TAG, "Image saved to hashmap");
                }
            } catch (Exception e) {
                AppLog.error(LOG_TAG, "Failed getting bitmap", e);
            }
        }
        return imageCache.get(person);
    }

    public static void clearCache() {
        ContactImageCache.imageCache = new HashMap<Person, Bitmap>();
    }

    public static void putImage(Person person, Bitmap image) {
        imageCache.put(person, image);
    }
}
