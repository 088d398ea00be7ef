/*
 * Keeps the app's persons, medicine chest, old card list and cached forecasts in static lists and
 * a map, which load on first use from one private preferences file and are written back after
 * changes. It also holds settings flags, counters and a cancel-card password check. Each getter
 * loads its data once from a SerializationUtil string. The matching save method writes that string
 * again and, for persons and medicine, a JSON copy under a second key. The lists from getPersons
 * and getMedicineChest are the live shared lists, so an in-place change is stored only once a save
 * method runs. backup and restoreBackup turn persons, their images and medicine into one
 * password-encrypted Base64 file and back, reporting the outcome in dialogs on the UI thread.
 */
package com.selravo.notfall.model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;

import com.selravo.notfall.MainActivity;
import com.selravo.notfall.R;
import com.selravo.notfall.alarm.AlarmScheduler;
import com.selravo.notfall.alarm.ContactImageCache;
import com.selravo.notfall.cancelcard.crypto.CryptoCtrl;
import com.selravo.notfall.log.AppLog;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * There is one instance, but the data lives in static fields, so every reference to DataStore sees
 * the same lists and map.
 */
public class DataStore {
    private static final String LOG_TAG = "DataStore";
    private static final DataStore INSTANCE = new DataStore();

    /**
     * The getters treat null as "not loaded yet", not as empty. The first getter call replaces it
     * with the stored data, or with an empty collection when nothing usable is stored.
     */
    private static ArrayList<Person> persons;
    /**
     * Read only through getCards, whose contents transferCardsToPerson copies into a person. No
     * method here writes the card_list key.
     */
    private static ArrayList<Insurance> cards;
    private static ArrayList<Medicine> medicineChest;
    /**
     * Keyed by forecast type. Each entry holds the JSON text and the time it was cached, which
     * getCachedForecast checks against today.
     */
    private static HashMap<String, DatedNote> forecasts;

    /**
     * The whole map is serialized on each call, so a single new entry rewrites every cached
     * forecast.
     */
    private void saveForecasts(Context context) {
        String obj = SerializationUtil.serialize(forecasts);
        getPreferences(context).edit().putString("forecast_map", obj).apply();
    }

    /**
     * Returns null when the key is absent or blank. Otherwise the text is turned back into bytes.
     * For "[12, -3]", cutting the first and last character gives "12, -3", splitting on ", " gives
     * "12" and "-3", and parsing yields {12, -3}. The separator matches the one Arrays.toString
     * produces. Byte.parseByte throws NumberFormatException for any piece that is not a number in
     * -128..127.
     */
    private byte[] loadDrivingLicenceBytes(Context context) {
        String licence_number = getPreferences(context).getString("driving_licence_number", null);
        if (licence_number != null && !licence_number.trim().isEmpty()) {
            // Stored in the form "[1, 2, 3]"
            String[] byteValues = licence_number.substring(1, licence_number.length() - 1).split(", ");
            byte[] bytes = new byte[byteValues.length];

            for(int i=0, len=bytes.length; i<len; i++) {
                bytes[i] = Byte.parseByte(byteValues[i]);
            }

            return bytes;
        } else {
            return null;
        }
    }

    /**
     * Parses the identity card key in the same way as loadDrivingLicenceBytes. Both are read only
     * by transferCardsToPerson.
     */
    private byte[] loadIdentityCardBytes(Context context) {
        String number = getPreferences(context).getString("identity_card_number", null);
        if (number != null && !number.trim().isEmpty()) {
            // Stored in the form "[1, 2, 3]"
            String[] byteValues = number.substring(1, number.length() - 1).split(", ");
            byte[] bytes = new byte[byteValues.length];

            for(int i=0, len=bytes.length; i<len; i++) {
                bytes[i] = Byte.parseByte(byteValues[i]);
            }

            return bytes;
        } else {
            return null;
        }
    }

    /**
     * The password is the cipher key and the device key string is the text being encrypted.
     * checkCancelPassword reverses this: it decrypts with the entered password and compares the
     * result to getEncryptionKey, so the two methods must change together. Base64.DEFAULT
     * inserts line breaks.
     */
    private static String encrypt(Context context, String password) {
        CryptoCtrl crypto = new CryptoCtrl(password);

        byte[] encryptedOutputPassword = crypto.encryptText(getEncryptionKey(context));
        // This Base64 text is what password_cancel_cards holds, and checkCancelPassword decodes it
        // with the same Base64.DEFAULT flag.
        return Base64.encodeToString(encryptedOutputPassword, Base64.DEFAULT);
    }

    public static DataStore getInstance() {
        return INSTANCE;
    }

    /**
     * Both the serialized key and the JSON key are updated, so the two stored forms of the chest
     * stay in step.
     */
    private void saveMedicineChest(Context context) {
        String obj = SerializationUtil.serialize(medicineChest);
        getPreferences(context).edit().putString("medicine_chest_list", obj).apply();
        saveMedicineChestJson(context);
    }

    /**
     * The result depends on the device's ANDROID_ID. A password stored through encrypt therefore
     * only passes checkCancelPassword on a device whose id yields the same string.
     */
    private static String getEncryptionKey(Context context) {
        String android_id = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return "YOUR_SECRET_PREFIX_" + android_id;
    }

    /**
     * Builds a new e.a.a from the private "avdpannenhilfe" file and the context on every call.
     * Every key used by this class lives in that one file and is read and written through the
     * returned object.
     */
    private static SharedPreferences getPreferences(Context context) {
        return new e.a.a(context.getSharedPreferences("avdpannenhilfe", Context.MODE_PRIVATE), context);
    }

    /**
     * Reads a file written by backup, decrypts it with password and replaces the in-memory
     * persons. For new-format files it also replaces images and the medicine chest. progress names
     * the last step reached, and an exception shows it after "Code:" in the failure dialog. For
     * example, an exception thrown inside decryptText reports 1002. The finally block dismisses
     * dialog on every path.
     */
    public void restoreBackup(final Activity act, String password, File backupFile, MaterialDialog dialog) {
        AppLog.info(LOG_TAG, "Start restoring file: " + backupFile.getAbsolutePath());
        // Starting at 1001 means a failure while reading the file or decoding its Base64 reports
        // code 1001.
        String progress = "1001";
        // Alarms are cancelled before the person list is replaced. setAllAlarms re-arms them after
        // savePersons, or after a failure.
        AlarmScheduler.cancelAllAlarms(act);

        StringBuilder text = new StringBuilder();

        try {
            BufferedReader br = new BufferedReader(new FileReader(backupFile));
            String line;

            // readLine drops the line breaks that Base64.DEFAULT put into the file, and the joined
            // text still decodes.
            while ((line = br.readLine()) != null) {
                text.append(line);
            }
            br.close();

            byte[] cryptedBackup = Base64.decode(text.toString(), Base64.DEFAULT);

            // The else branch re-arms the alarms cancelled above and leaves all stored data
            // untouched.
            if(cryptedBackup != null) {
                CryptoCtrl crypto = new CryptoCtrl(password);
                Gson mapper = new Gson();
                progress = "1002";
                String restoredString = crypto.decryptText(cryptedBackup);

                AppLog.info(LOG_TAG, "Backup decrypted");

                JSONObject backupObject = null;
                progress = "1003";
                boolean isOldBackupFormat;
                try {
                    // A new-format file is a JSON object with a "persons" array. An old-format
                    // file is a bare JSON array of persons, which the JSONObject constructor
                    // rejects, so it lands in the catch.
                    backupObject = new JSONObject(restoredString);
                    isOldBackupFormat = !backupObject.has("persons");
                } catch (JSONException e) {
                    // Old backup format is read in now
                    isOldBackupFormat = true;
                }

                if(isOldBackupFormat) {
                    progress = "1004";
                    AppLog.info(LOG_TAG, "Restoring old backup format file...");
                    // If the decrypted text is null or empty, persons is left as it was and is
                    // saved again further down.
                    if(restoredString != null && !restoredString.isEmpty()) {
                        Person[] readPersonArray = mapper.fromJson(restoredString, Person[].class);
                        persons = new ArrayList<>(Arrays.asList(readPersonArray));
                        // Removing from the end avoids index shifts. With 3 persons, index 2 and
                        // then index 1 are removed, leaving index 0.
                        if(!MainActivity.isFullVersion) {
                            // Keep only the first person
                            for(int i=persons.size()-1; i>=1; i--) {
                                persons.remove(i);
                            }
                        }
                    }
                } else {
                    progress = "1005";
                    // backup with new format
                    AppLog.info(LOG_TAG, "Restoring new backup format file...");
                    AppLog.info(LOG_TAG, "Restoring persons...");
                    JSONArray personListJson = backupObject.getJSONArray("persons");
                    progress = "1006";
                    Person[] readPersonArray = mapper.fromJson(personListJson.toString(), Person[].class);
                    persons = new ArrayList<>(Arrays.asList(readPersonArray));
                    AppLog.info(LOG_TAG, "Restoring persons... done! Added "+persons.size()+" persons");

                    progress = "1007";
                    // The isEmpty check is needed because subList(0, 1) throws on an empty list.
                    // The copy into a new ArrayList detaches the result from the full list.
                    if(!MainActivity.isFullVersion) {
                        if(!persons.isEmpty()) {
                            // Keep only the first person and remove its card data and vaccinations
                            persons = new ArrayList<> (persons.subList(0, 1));
                            persons.get(0).setPersonalNumber(null);
                            persons.get(0).setCarrierNumber(null);
                            persons.get(0).setCardNumber(null);
                            persons.get(0).setExpireDate(null);
                            persons.get(0).getVaccinations().clear();
                        }
                    }

                    AppLog.info(LOG_TAG, "Restoring images...");
                    progress = "1008";
                    // getJSONArray throws JSONException when "images" is missing, unlike
                    // optJSONArray used for medicine. A new-format file without an "images" key
                    // therefore fails with code 1008.
                    JSONArray imageListJson = backupObject.getJSONArray("images");
                    for(int i=0; i<imageListJson.length(); i++) {
                        progress = "1009";
                        String path = imageListJson.getJSONObject(i).getString("path");
                        String base64Image = imageListJson.getJSONObject(i).getString("image");

                        progress = "1010";
                        // Images whose path no restored person uses are not written. An example is
                        // the image of a person dropped by the free-version trimming above.
                        boolean skipIt = true;
                        for(Person p: persons) {
                            if(p != null && p.getImagePath() != null && p.getImagePath().equals(path)) {
                                skipIt = false;
                                break;
                            }
                        }
                        if(skipIt) {
                            continue;
                        }

                        AppLog.info(LOG_TAG, "Restoring image for person "+path);
                        progress = "1011";
                        byte[] imageBytes = Base64.decode(base64Image, Base64.DEFAULT);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

                        progress = "1012";
                        // The file written under the person's image path in the app's private
                        // storage holds a serialized byte[] of PNG data, not the raw PNG. The
                        // image is scaled to exactly 400x400 first. Write errors are logged, and
                        // the loop moves on to the next image.
                        try (FileOutputStream fout = act.openFileOutput(path, Context.MODE_PRIVATE);
                             ObjectOutputStream oos = new ObjectOutputStream(fout)) {
                            bitmap = Bitmap.createScaledBitmap(bitmap, 400, 400, true);
                            ByteArrayOutputStream bout = new ByteArrayOutputStream();
                            progress = "1013";
                            if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, bout)) {
                                byte[] contactImage = bout.toByteArray();
                                oos.writeObject(contactImage);
                            }
                        } catch (FileNotFoundException e) {
                            AppLog.error(LOG_TAG, "File not found", e);
                        } catch (IOException e) {
                            AppLog.error(LOG_TAG, "Failed writing file", e);
                        }
                    }
                    AppLog.info(LOG_TAG, "Restoring images... done!");

                    progress = "1014";
                    AppLog.info(LOG_TAG, "Restoring medicine!");
                    // optJSONArray returns null when the key is absent. The current medicine chest
                    // then stays as it is and is not saved again. When the key is present, the
                    // chest is replaced and saved at once.
                    JSONArray medicineListJson = backupObject.optJSONArray("medicine");
                    if(medicineListJson != null) {
                        Medicine[] readMedicineArray = mapper.fromJson(medicineListJson.toString(), Medicine[].class);
                        medicineChest = new ArrayList<>(Arrays.asList(readMedicineArray));
                        saveMedicineChest(act);
                    }
                    AppLog.info(LOG_TAG, "Restoring medicine... done!");
                }

                progress = "1015";
                // Persons are saved first, then the alarms cancelled at the start are set again,
                // and then ContactImageCache is cleared.
                savePersons(act);

                progress = "1016";
                AlarmScheduler.setAllAlarms(act);
                progress = "1017";
                ContactImageCache.clearCache();

                // runOnUiThread posts the dialog to the UI thread, so restoreBackup can run on a
                // worker thread.
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MaterialDialog.Builder builder = new MaterialDialog.Builder(act);
                        builder.title(R.string.dialog_restore_header);
                        builder.content(R.string.dialog_restore_success_content);
                        builder.positiveText(R.string.dialog_ok);
                        builder.show();
                    }
                });

                AppLog.info(LOG_TAG, "Restoring finished successfully");
            } else {
                dialog.dismiss();
                AlarmScheduler.setAllAlarms(act);
                act.runOnUiThread(() -> {
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(act);
                    builder.title(R.string.dialog_restore_header);
                    builder.content(R.string.dialog_restore_failed_content);
                    builder.positiveText(R.string.dialog_ok);
                    builder.show();
                });
            }
        } catch (final Exception e) {
            // If the exception comes after persons was reassigned, the restored list stays in
            // memory but unsaved. A medicine chest restored before the failure is already saved.
            AppLog.error(LOG_TAG, "Restore failed: ", e);
            AlarmScheduler.setAllAlarms(act);
            // A final copy is needed because progress is reassigned and so cannot be captured by
            // the anonymous Runnable.
            final String infoText = progress;
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(act);
                    builder.title(R.string.dialog_restore_header);
                    builder.content(act.getResources().getString(R.string.dialog_restore_failed_content) + "\n\nCode: " + infoText);
                    builder.positiveText(R.string.dialog_ok);
                    builder.show();
                }
            });
        } finally {
            dialog.dismiss();
        }
    }

    public void setDefaultBreakdownNumber(Context context, String defaultBreakdownNumber) {
        getPreferences(context).edit().putString("user_default_breakdown_number", defaultBreakdownNumber).apply();
    }

    /**
     * Public because callers edit the list from getPersons in place and must persist it
     * afterwards. If persons is null or empty, the JSON copy is not rewritten.
     */
    public void savePersons(Context context) {
        String obj = SerializationUtil.serialize(persons);
        getPreferences(context).edit().putString("person_list", obj).apply();
        savePersonsJson(context);
    }

    /**
     * Stores the form that checkCancelPassword accepts: Base64 of the device key encrypted with
     * the password.
     */
    public void setEncryptedCancelPassword(Context context, String password) {
        getPreferences(context).edit().putString("password_cancel_cards", encrypt(context, password)).apply();
    }

    /**
     * Stores the string as given. checkCancelPassword only returns true when the stored value
     * Base64-decodes and then decrypts with the entered password to getEncryptionKey.
     */
    public void setCancelPassword(Context context, String password) {
        getPreferences(context).edit().putString("password_cancel_cards", password).apply();
    }

    /**
     * Runs once per install. The flag is set before any copying, so a failure part-way leaves it
     * set and the step is not retried. Cards and ID bytes go to the first person marked self, or
     * else to the first person. With no persons, nothing is moved, but the flag stays set and the
     * list is saved.
     */
    public void transferCardsToPerson(Context context) {
        boolean done = getPreferences(context).getBoolean("cards_transfered", false);

        if (done) {
            return;
        }

        getPreferences(context).edit().putBoolean("cards_transfered", true).apply();

        boolean found = false;
        // Each getPersons and getCards call returns the same cached list, so repeated calls here
        // cost no reloads.
        for (Person person : getPersons(context)) {
            if (person.isSelf()) {
                person.getCards().addAll(new ArrayList<>(getCards(context)));
                person.setIdentityCard(loadIdentityCardBytes(context));
                person.setDrivingLicence(loadDrivingLicenceBytes(context));
                found = true;
                break;
            }
        }

        if (!found && !getPersons(context).isEmpty()) {
            getPersons(context).get(0).getCards().addAll(new ArrayList<>(getCards(context)));
            getPersons(context).get(0).setIdentityCard(loadIdentityCardBytes(context));
            getPersons(context).get(0).setDrivingLicence(loadDrivingLicenceBytes(context));
        }

        savePersons(context);
    }

    /**
     * Renumbers vaccination descriptions once. Code 8 becomes 3, every code above 8 moves down by
     * one (9 becomes 8, 11 becomes 10), and codes below 8 and nulls are left alone. The flag is
     * written after savePersons, so it is only set once the loop has finished.
     */
    public void updateVaccinations(Context context) {
        boolean done = getPreferences(context).getBoolean("vaccinationChangeHPVDelete", false);

        if (!done) {
            AppLog.info(LOG_TAG, "Updating vaccinations");

            for (Person person : getPersons(context)) {
                for (Vaccination vaccination : person.getVaccinations()) {
                    // getDescription returns a boxed value, so each branch checks for null before
                    // the value is unboxed for the comparison.
                    if (vaccination.getDescription() != null && vaccination.getDescription() == 8) {
                        vaccination.setDescription(3);
                    } else if (vaccination.getDescription() != null && vaccination.getDescription() > 8) {
                        vaccination.setDescription(vaccination.getDescription() - 1);
                    }
                }
            }

            savePersons(context);
            getPreferences(context).edit().putBoolean("vaccinationChangeHPVDelete", true).apply();
        }
    }

    /**
     * Returns the value held before the call. The first call returns false and sets the flag, and
     * later calls return true.
     */
    public boolean markMigrationComplete(Context context) {
        Boolean shown = getPreferences(context).getBoolean("migration_complete", false);
        if (!shown) {
            getPreferences(context).edit().putBoolean("migration_complete", true).apply();
        }

        return shown;
    }

    /**
     * Each call reads and advances the counter. Counts 0 to 3 become 1 to 4 and return false.
     * Count 4 becomes 5 and returns true, so the fifth call is the one that returns true. From 5
     * on, the counter is not written again and the method keeps returning false until
     * resetRatingCounter sets it back to 0.
     */
    public boolean shouldShowRating(Context context) {
        int count = getPreferences(context).getInt("rating_counter", 0);
        if (count < 4) {
            getPreferences(context).edit().putInt("rating_counter", (count + 1)).apply();
            return false;
        } else if (count == 4) {
            getPreferences(context).edit().putInt("rating_counter", count + 1).apply();
            return true;
        }
        return false;
    }

    /**
     * Follows the same read-then-set pattern as markMigrationComplete, here for the year how-to
     * flag.
     */
    public boolean markYearHowToShown(Context context) {
        boolean shown = getPreferences(context).getBoolean("year_how_to", false);
        if (!shown) {
            getPreferences(context).edit().putBoolean("year_how_to", true).apply();
        }

        return shown;
    }

    public boolean markUpgradeDialogShown(Context context) {
        Boolean shown = getPreferences(context).getBoolean("upgrade_dialog_shown", false);
        if (!shown) {
            getPreferences(context).edit().putBoolean("upgrade_dialog_shown", true).apply();
        }
        return shown;
    }

    /**
     * Replaces any earlier entry for type. The time stored with it lets getCachedForecast accept
     * the entry only on the same calendar day.
     */
    public void cacheForecast(final Context con, String type, JSONObject json) {
        DatedNote dn = new DatedNote();
        dn.date = Calendar.getInstance();
        dn.text = json.toString();
        getForecastMap(con).put(type, dn);
        saveForecasts(con);
    }

    /**
     * Appends to the live list and saves both stored forms at once.
     */
    public void addMedicine(final Context context, Medicine medicine) {
        getMedicineChest(context).add(medicine);
        saveMedicineChest(context);
    }

    public void addPerson(final Context context, Person person) {
        getPersons(context).add(person);
        savePersons(context);
    }

    /**
     * Writes persons, their images and the medicine chest into one file on external storage. The
     * file is encrypted with password and Base64-encoded, and restoreBackup needs the same
     * password to read it. progress works as in restoreBackup and appears after "Code:" on
     * failure. dialog is dismissed on every path.
     */
    public void backup(final Activity act, String password, MaterialDialog dialog) {
        List<Person> personList = getPersons(act);

        // With no persons, no file is written. The "no person" dialog is shown only when act is
        // not a MainActivity.
        if(personList.isEmpty()) {
            AppLog.info(LOG_TAG, "Backup finished successfully");
            dialog.dismiss();

            if(!(act instanceof MainActivity)) {
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MaterialDialog.Builder builder = new MaterialDialog.Builder(act);
                        builder.title(R.string.dialog_backup_header);
                        builder.content(R.string.dialog_backup_failed_no_person_content);
                        builder.positiveText(R.string.dialog_ok);
                        builder.show();
                    }
                });
            }
        } else {
            String progress = "1000";
            Gson mapper = new Gson();
            AppLog.info(LOG_TAG, "Starting backup");

            try {
                JSONObject backup = new JSONObject();
                // Gson's output is parsed back into a JSONArray, so persons nest as an array and
                // not as a quoted string. This is the key restoreBackup uses to tell the new
                // format from the old one.
                backup.put("persons", new JSONArray(mapper.toJson(personList)));

                JSONArray imageList = new JSONArray();
                for(Person person: getPersons(act)) {
                    // Persons without an image path are skipped. For the others, the path is
                    // stored with the PNG so restoreBackup can match each image to its person.
                    if(person.getImagePath() == null) {
                        continue;
                    }
                    Bitmap image = ContactImageCache.getPersonImage(act, person);
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    if (image.compress(Bitmap.CompressFormat.PNG, 100, bout)) {
                        byte[] imageData = bout.toByteArray();

                        JSONObject imageObject = new JSONObject();
                        imageObject.put("path", person.getImagePath());
                        imageObject.put("image", Base64.encodeToString(imageData, Base64.DEFAULT));
                        imageList.put(imageObject);
                    }
                }
                progress = "1001";
                backup.put("images", imageList);
                progress = "1002";
                // The medicine key is always written, as an empty array when the chest is empty.
                backup.put("medicine", new JSONArray(mapper.toJson(getMedicineChest(act))));

                progress = "1003";
                String resultString = backup.toString();
                AppLog.info(LOG_TAG, "Encrypting the backup");
                byte[] encryptedBytes = new CryptoCtrl(password).encryptText(resultString);
                AppLog.info(LOG_TAG, "Encrypted string to save: "+Arrays.toString(encryptedBytes));
                progress = "1004";
                // The backup folder is the external storage root plus the R.string.folder name and
                // "/Backup", created if missing.
                String sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                progress = "1005";
                File saveFolder = new File(sdCardPath, act.getResources().getString(R.string.folder) + "/Backup");

                if (!saveFolder.exists()) {
                    saveFolder.mkdirs();
                }

                progress = "1006";
                // The month is shifted by one because Calendar months count from 0, and only the
                // minute is padded. For example, month index 2, day 5, hour 9 and minute 7 give
                // "Backup_<year>_3_5-9_07.txt".
                String saveFileName = "Backup_" +
                        Calendar.getInstance().get(Calendar.YEAR) + "_" +
                        (Calendar.getInstance().get(Calendar.MONTH) + 1) + "_" +
                        Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + "-" +
                        Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + "_" +
                        ((Calendar.getInstance().get(Calendar.MINUTE) < 10) ? "0" + Calendar.getInstance().get(Calendar.MINUTE) : Calendar.getInstance().get(Calendar.MINUTE)) + ".txt";

                progress = "1007";
                File file = new File(saveFolder, saveFileName);
                AppLog.info(LOG_TAG, "Save path: " + file.getAbsoluteFile());
                // FileWriter replaces any existing file with this name, so two backups made in the
                // same minute leave only the later one.
                try (FileWriter fw = new FileWriter(file)) {
                    progress = "1008";
                    fw.append(Base64.encodeToString(encryptedBytes, Base64.DEFAULT));
                    progress = "1009";
                    fw.flush();
                }

                act.runOnUiThread(() -> {
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(act);
                    builder.title(R.string.dialog_backup_header);
                    builder.content(R.string.dialog_backup_success_content);
                    builder.positiveText(R.string.dialog_ok);
                    builder.show();
                });

                AppLog.info(LOG_TAG, "Backup finished successfully");
            } catch (final Exception e) {
                AppLog.error(LOG_TAG, "Backup failed: ", e);
                final String infoText = progress;
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MaterialDialog.Builder builder = new MaterialDialog.Builder(act);
                        builder.title(R.string.dialog_backup_header);
                        builder.content(act.getResources().getString(R.string.dialog_backup_failed_content) + "\n\nCode: " + infoText);
                        builder.positiveText(R.string.dialog_ok);
                        builder.show();
                    }
                });
            } finally {
                dialog.dismiss();
            }
        }
    }

    /**
     * Returns the cached JSON only if it was stored on today's calendar day. An entry cached just
     * before midnight is no longer returned after it. Returns null when there is no entry, the day
     * differs, or the stored text no longer parses.
     */
    public JSONObject getCachedForecast(Context con, String type) {
        DatedNote dn = getForecastMap(con).get(type);
        if (dn != null) {
            Calendar today = Calendar.getInstance();
            if (dn.date.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH) &&
                    dn.date.get(Calendar.MONTH) == today.get(Calendar.MONTH) &&
                    dn.date.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
                try {
                    return new JSONObject(dn.text);
                } catch (JSONException e) {
                    AppLog.info(LOG_TAG, "Could not create JSON object for forecast");
                }
            }
        }
        return null;
    }

    public String getDefaultBreakdownNumber(Context context) {
        return getPreferences(context).getString("user_default_breakdown_number", null);
    }

    /**
     * Returns the email of the first default contact with a non-empty email. Only persons marked
     * self are searched, in list order. Returns an empty string, not null, when none matches.
     */
    public String getDefaultContactEmail(Context context) {
        for (Person person : getPersons(context)) {
            if (person.isSelf()) {
                for (EmergencyContact contact : person.getContacts()) {
                    if (contact.isDefaultContact() && contact.loadEmail(context) != null && !contact.loadEmail(context).isEmpty()) {
                        return contact.loadEmail(context);
                    }
                }
            }
        }

        return "";
    }

    /**
     * Works like getDefaultContactEmail but returns the phone number.
     */
    public String getDefaultContactPhone(Context context) {
        for (Person person : getPersons(context)) {
            if (person.isSelf()) {
                for (EmergencyContact contact : person.getContacts()) {
                    if (contact.isDefaultContact() && contact.loadPhone(context) != null && !contact.loadPhone(context).isEmpty()) {
                        return contact.loadPhone(context);
                    }
                }
            }
        }

        return "";
    }

    /**
     * Stores persons as {"persons":[...]} under its own key next to the serialized form. When the
     * list is null or empty, the previous JSON string is left unchanged. Errors are logged, not
     * thrown.
     */
    private void savePersonsJson(Context context) {
        AppLog.verbose(LOG_TAG, "Saving person list as JSON...");
        if(persons != null && !persons.isEmpty()) {
            JSONObject json;
            Gson mapper = new Gson();
            try {
                json = new JSONObject();
                json.put("persons", new JSONArray(mapper.toJson(persons)));
                String resultString = json.toString();
                AppLog.verbose(LOG_TAG, "Saving list to JSON");
                getPreferences(context).edit().putString("person_list_json", resultString).apply();
            } catch (Exception e) {
                AppLog.error(LOG_TAG, "Exception while save person list as JSON", e);
            }
        } else {
            AppLog.verbose(LOG_TAG, "No person to save as JSON!");
        }
    }

    /**
     * Works like savePersonsJson but stores {"medicine":[...]} under medicine_chest_list_json.
     */
    private void saveMedicineChestJson(Context context) {
        AppLog.verbose(LOG_TAG, "Saving medicine chest list as JSON...");
        if(medicineChest != null && !medicineChest.isEmpty()) {
            JSONObject jsonObject;
            Gson mapper = new Gson();
            try {
                jsonObject = new JSONObject();
                jsonObject.put("medicine", new JSONArray(mapper.toJson(medicineChest)));
                String resultString = jsonObject.toString();
                AppLog.verbose(LOG_TAG, "Saving list to JSON");
                getPreferences(context).edit().putString("medicine_chest_list_json", resultString).apply();
            } catch (Exception e) {
                AppLog.error(LOG_TAG, "Exception while saving medicine chest list as JSON", e);
            }
        } else {
            AppLog.verbose(LOG_TAG, "No medicine to save as JSON!");
        }
    }

    /**
     * Loads once. If nothing is stored, or the stored object is not an ArrayList, the chest stays
     * as the empty list created here.
     */
    public List<Medicine> getMedicineChest(Context context) {
        if (medicineChest == null) {
            medicineChest = new ArrayList<>();
            String medicineChestData = getPreferences(context).getString("medicine_chest_list", null);

            if (medicineChestData != null) {
                Object object = SerializationUtil.deserialize(medicineChestData);

                try {
                    if (object instanceof ArrayList) {
                        medicineChest = (ArrayList<Medicine>) object;
                    }
                } catch (ClassCastException e) {
                    AppLog.debug(LOG_TAG, "Could not cast medicine chest list into arraylist..");
                }
            }
            // Creates the JSON copy the first time the chest is loaded if that key is missing. An
            // empty chest writes nothing, so the check repeats on the next load.
            if(!getPreferences(context).contains("medicine_chest_list_json")) {
                AppLog.warn(LOG_TAG, "No medicine_chest_list_json key -> need to generate it");
                saveMedicineChestJson(context);
            } else {
                AppLog.verbose(LOG_TAG, "medicine_chest_list_json key already created");
            }
        }

        return medicineChest;
    }

    /**
     * Searches the loaded chest in order and returns the first entry with an equal uuid, or null
     * if there is none.
     */
    public Medicine findMedicine(Context context, String uuid) {
        for (Medicine m : getMedicineChest(context)) {
            if (m.getUuid().equals(uuid)) {
                return m;
            }
        }

        return null;
    }

    /**
     * Loads once from the serialized person_list. If nothing is stored, or the stored object is
     * not an ArrayList, an empty list is kept. The result is the shared list that savePersons
     * writes out.
     */
    public List<Person> getPersons(Context context) {
        AppLog.verbose(LOG_TAG, "Person list is null -> need to generate it");
        if (persons == null) {
            persons = new ArrayList<>();
            String personData = getPreferences(context).getString("person_list", null);

            if (personData != null) {
                Object object = SerializationUtil.deserialize(personData);

                if (object != null) {
                    try {
                        if (object instanceof ArrayList) {
                            persons = (ArrayList<Person>) object;
                        }
                    } catch (ClassCastException e) {
                        AppLog.debug(LOG_TAG, "Could not cast read person list into arraylist..");
                    }
                }
            }
            // Creates the JSON copy on first load if its key is missing. An empty list writes
            // nothing, so this check repeats on the next load.
            if(!getPreferences(context).contains("person_list_json")) {
                AppLog.warn(LOG_TAG, "No person_list_json key -> need to generate it");
                savePersonsJson(context);
            } else {
                AppLog.verbose(LOG_TAG, "person_list_json key already created");
            }
        }
        return persons;
    }

    /**
     * Follows the same load-once pattern for the card list. It has no save counterpart and no JSON
     * copy.
     */
    private List<Insurance> getCards(Context context) {
        if (cards == null) {
            cards = new ArrayList<>();
            String cardData = getPreferences(context).getString("card_list", null);

            if (cardData != null) {
                Object object = SerializationUtil.deserialize(cardData);
                try {
                    if (object instanceof ArrayList) {
                        cards = (ArrayList<Insurance>) object;
                    }
                } catch (ClassCastException e) {
                    AppLog.debug(LOG_TAG, "Could not cast read card list into arraylist..");
                }
            }
        }
        return cards;
    }

    /**
     * Decrypts the stored value with the entered password and compares the result to
     * getEncryptionKey. A wrong password gives another string or null and so returns false. No
     * stored value, or text that is not Base64, also returns false.
     */
    public boolean checkCancelPassword(Context context, String dialogPass) {
        CryptoCtrl crypto = new CryptoCtrl(dialogPass);
        String returnValue = getPreferences(context).getString("password_cancel_cards", null);
        if (returnValue != null && returnValue.length() > 0) {
            byte[] savedPass;
            try {
                savedPass = Base64.decode(returnValue, Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                AppLog.error(LOG_TAG, "Failed Decoding password", e);
                return false;
            }
            String pass = crypto.decryptText(savedPass);
            return pass != null && pass.equals(getEncryptionKey(context));
        }
        return false;
    }

    /**
     * Only checks that a non-empty value is stored. It does not check whether the value decrypts.
     */
    public boolean hasCancelPassword(Context context) {
        String pass = getPreferences(context).getString("password_cancel_cards", null);
        return pass != null && !pass.isEmpty();
    }

    /**
     * Loading both lists creates their JSON keys when missing. The flag is set only when at least
     * one list has data, so with no data the step runs again on the next call.
     */
    public void performJsonMigration(Context context) {
        boolean migrationDone = getPreferences(context).getBoolean("jsonMigrationDone", false);
        if(!migrationDone) {
            AppLog.info(LOG_TAG, "Performing JSON backup for next migration...");
            List<Person> personsToMigrate = getPersons(context);
            List<Medicine> medicineToMigrate = getMedicineChest(context);

            if(!personsToMigrate.isEmpty() || !medicineToMigrate.isEmpty()) {
                getPreferences(context).edit().putBoolean("jsonMigrationDone", true).apply();
            }
        }
    }

    /**
     * List.remove drops the first element equal to medicine, then saves the chest. If nothing
     * matches, the chest is still saved unchanged.
     */
    public void removeMedicine(Context context, Medicine medicine) {
        getMedicineChest(context).remove(medicine);
        saveMedicineChest(context);
    }

    /**
     * Loads the forecast map once. If nothing is stored, or the stored object is not a HashMap, an
     * empty map is kept.
     */
    private HashMap<String, DatedNote> getForecastMap(Context con) {
        if (forecasts == null) {
            forecasts = new HashMap<>();
            String mapData = getPreferences(con).getString("forecast_map", null);
            if (mapData != null) {
                Object object = SerializationUtil.deserialize(mapData);
                try {
                    if (object instanceof HashMap) {
                        forecasts = (HashMap<String, DatedNote>) object;
                    }
                } catch (ClassCastException e) {
                    AppLog.debug(LOG_TAG, "Could not cast allergy data holder..");
                }
            }
        }
        return forecasts;
    }

    /**
     * Clears the cancel password and, for every person, the cards, driving licence and identity
     * card. All persons are then saved in one write.
     */
    public void clearCancelCards(Context context) {
        getPreferences(context).edit().putString("password_cancel_cards", null).apply();

        for (Person person : getPersons(context)) {
            person.getCards().clear();
            person.setDrivingLicence(null);
            person.setIdentityCard(null);
        }

        savePersons(context);
    }

    /**
     * After this, shouldShowRating returns true again on the fifth call.
     */
    public void resetRatingCounter(Context context) {
        getPreferences(context).edit().putInt("rating_counter", 0).apply();
    }
}
