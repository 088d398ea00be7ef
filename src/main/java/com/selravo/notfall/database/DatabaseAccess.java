/*
 * Wraps the app's one SQLite database and hands out Cursors over its tables. open() builds the
 * nested helper and fetches a writable connection that every query method and close() then use, so
 * open() must run first. Otherwise those calls fail with a NullPointerException on the unset
 * fields. On first use the helper creates eight tables and one default person row. Six tables
 * point at a person through person_id, and tagesdosis points at a medikation row through
 * medikation_id. Each query returns an open Cursor, which is left for the caller to close.
 */
package com.selravo.notfall.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selravo.notfall.log.AppLog;

public class DatabaseAccess {

    /**
     * Both fields are set only by open(), and each call to open() replaces them with a new helper
     * and connection.
     */
    private DatabaseOpenHelper dbHelper;
    private SQLiteDatabase database;

    private final Context context;

    /**
     * Only keeps the context; no database work happens until open().
     */
    public DatabaseAccess(Context context) {

        this.context = context;
    }

    /**
     * SQL query for accessing certain tables and columns of the underlying data model.
     * @param qryType         Name of the table to be queried.
     * @param qryVariableName Name of the column to be queried.
     * @param qryVariableValue Name of the value to be queried.
     * @return Collected database information.
     */
    private Cursor queryTable( String qryType, String qryVariableName, String qryVariableValue ) {

        // Only the column name picks the branch. The table and column names go into the SQL text,
        // while the value is bound through the "?" placeholder. Both callers in this class pass
        // null for the column, so they read whole tables.
        if ( qryVariableName != null )
        {
            return database.query( qryType, null, qryVariableName + "=?", new String[]{qryVariableValue}, null, null, null );
        }
        else
        {
            return database.query( qryType, null, null, null, null, null, null );
        }
    }

    /**
     * Closes the helper first, then the connection that open() returned.
     */
    public void close() {
        dbHelper.close();
        database.close();
    }

    /**
     * SQL query for accessing the 'karte' table of the underlying data model.
     * @return 'karte' information.
     */
    public Cursor getCards() {

        return queryTable( "karte", null, null );
    }

    /**
     * SQL query for accessing 'tagesdosis' table containing dosages of given medication.
     * @param medicationId Id of the medication.
     * @return 'tagesdosis' information.
     */
    public Cursor getDosagesByMedication(long medicationId ) {
        // The long id is bound as text, so for example 7 becomes the selection argument "7" and
        // matches rows whose medikation_id is 7.
        return database.query( "tagesdosis", null,
                "medikation_id=?", new String[]{Long.valueOf(medicationId).toString()}, null, null, null, null );
    }

    /**
     * SQL query for accessing 'allergie', 'krankheit', 'hausarzt', 'karte', 'medikation' and 'kontakt' tables
     * linked by a given person ID.
     * @param qryType Name of the table to be queried.
     * @param id Id Name of the 'person' object, linked to the other queries tables.
     * @return Tables' information.
     */
    public Cursor getRowsForPerson( String qryType, int id ) {

        // These six tables are filtered by their person_id column. For example, ("kontakt", 3)
        // returns every kontakt row with person_id = 3.
        if ( "allergie".equals( qryType ) || "krankheit".equals( qryType ) || "hausarzt".equals( qryType ) || "karte".equals( qryType ) || "medikation".equals( qryType ) ||
                "kontakt".equals(qryType) ) {
            return database.query( qryType, null, "person_id=?", new String[]{Integer.valueOf( id ).toString()}, null, null, null, null );
        }
        else {
            // The person table itself has no person_id column, so here the id is matched against
            // its primary key _id instead.
            if ( "person".equals( qryType ) )
            {
                return database.query( "person", null, "_id=?", new String[]{Integer.valueOf( id ).toString()}, null, null, null, null );
            }
        }

        // Any other table name, including null, gives null rather than a Cursor, so callers must
        // check before reading.
        return null;
    }

    /**
     * SQL query for accessing the 'person' table of the underlying data model.
     * @return 'person' information.
     */
    public Cursor getPersons() {

        return queryTable( "person", null, null );
    }

    /**
     * This method opens a new database connection.
     * @return A database access object.
     */
    public DatabaseAccess open() {
        // A new helper on every call. The database name and version below decide whether
        // SQLiteOpenHelper runs onCreate or onUpgrade during the next line.
        this.dbHelper = new DatabaseOpenHelper( this.context );
        this.database = this.dbHelper.getWritableDatabase();

        return this;
    }

    /**
     * Creates and migrates the schema on behalf of SQLiteOpenHelper, which compares
     * DATABASE_VERSION with the version stored in the database file.
     */
    private static class DatabaseOpenHelper extends SQLiteOpenHelper {

        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases. Only an
         * old version of 39 is handled there.
         */
        private static final int DATABASE_VERSION = 40;
        private static final String DATABASE_NAME = "notfallappdatamodel";

        DatabaseOpenHelper(Context context) {
            super( context, DATABASE_NAME, null, DATABASE_VERSION );
        }

        /**
         * Creates a new default "person" with attribute "me set true" in case there was none.
         * @param database A database connection.
         */
        void insertDefaultPerson(SQLiteDatabase database) {
            // Only the "ich" column is given a value, so every other column of the new row is
            // null. Its _id comes from autoincrement.
            ContentValues cv = new ContentValues();
            cv.put( "ich", true );
            database.insert( "person", null, cv );
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            // The eight CREATE TABLE statements run in one transaction, so if any statement
            // throws, none of the tables is committed.
            db.beginTransaction();

            try {
                String qry = "create table person (_id integer primary key autoincrement," +
                                                  "ablaufdatum text," +
                                                  "blutgruppe_abnull integer," +
                                                  "blutgruppe_rhesus integer," +
                                                  "fuehrerschein blob," +
                                                  "geburtsdatum date," +
                                                  "geschlecht integer," +
                                                  "gewicht double," +
                                                  "groesse double," +
                                                  "hausarzt_id integer," +
                                                  "ich boolean," +
                                                  "karte_id integer," +
                                                  "kartenkennnummer text," +
                                                  "kontakt_id integer," +
                                                  "kvnummer text," +
                                                  "nachname text," +
                                                  "nationalitaet text," +
                                                  "organspender boolean," +
                                                  "ort text," +
                                                  "perskennnummer text," +
                                                  "personalausweis blob," +
                                                  "photo blob," +
                                                  "plz text," +
                                                  "schwanger boolean," +
                                                  "strasse text," +
                                                  "telefon text," +
                                                  "traegerkennnunmmer text," +
                                                  "vorname text," +
                                                  "wallpaper blob)";
                db.execSQL( qry );
                qry = "create table allergie (_id integer primary key autoincrement," +
                                             "person_id integer," +
                                             "bemerkung text," +
                                             "bezeichnung text," +
                                             "reaktion text," +
                                             "schweregrad text," +
                                             "stoffe text," +
                                             "symptome text)";
                db.execSQL( qry );
                qry = "create table medikation (_id integer primary key autoincrement," +
                                               "aussehen text," +
                                               "bemerkung text," +
                                               "bezeichnung text," +
                                               "person_id integer," +
                                               "reminder boolean," +
                                               "taeglverordnung boolean)";
                db.execSQL( qry );
                qry = "create table tagesdosis (_id integer primary key autoincrement," +
                                               "medikation_id integer," +
                                               "abends boolean," +
                                               "dosierung float," +
                                               "mittags boolean," +
                                               "morgends boolean," +
                                               "nachts boolean," +
                                               "wochentag integer)";
                db.execSQL( qry );
                qry = "create table krankheit (_id integer primary key autoincrement," +
                                              "person_id integer," +
                                              "behandlungsstatus text," +
                                              "bemerkung text," +
                                              "bezeichnung text," +
                                              "erstauftreten date)";
                db.execSQL( qry );
                qry = "create table hausarzt (_id integer primary key autoincrement," +
                                             "person_id integer," +
                                             "bemerkung text," +
                                             "bezeichnung text," +
                                             "fachgebiet text," +
                                             "ort text," +
                                             "plz text," +
                                             "strasse text," +
                                             "telefon text)";
                db.execSQL( qry );
                qry = "create table karte (_id integer primary key autoincrement," +
                                          "person_id integer," +
                                          "bemerkung blob," +
                                          "gueltigkeit date," +
                                          "institut text," +
                                          "nummer blob," +
                                          "typ integer)";
                db.execSQL( qry );
                qry = "create table kontakt (_id integer primary key autoincrement," +
                                            "person_id integer," +
                                            "bemerkung text," +
                                            "beziehung text," +
                                            "bezeichnung text," +
                                            "email text," +
                                            "standard boolean," +
                                            "telefon text)";
                db.execSQL( qry );

                // Without this call, endTransaction() in the finally block would roll back every
                // table created above.
                db.setTransactionSuccessful();
            }
            finally {
                // Runs on both success and exception, so the transaction is always ended. An
                // exception still propagates, and the default person is then never inserted.
                db.endTransaction();
            }

            // Runs after the table transaction has ended. On a fresh database this is the first
            // person row and gets _id 1, which is the row onUpgrade targets.
            insertDefaultPerson( db );
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only a log entry. Apart from the 39 case below, no tables are dropped or changed
            // here.
            AppLog.warn("PersData_DBConnector", "Upgrading database from version " + oldVersion
                    + " to "
                    + newVersion + ", which will destroy all old data");
            // With DATABASE_VERSION at 40, this branch covers the step from 39 to 40. It marks row
            // _id 1 as "ich", and every other old version is left unchanged.
            if (oldVersion == 39) { // - only happens on version upgrade, not when creating DB
                ContentValues cv = new ContentValues();
                cv.put( "ich", true );
                // Targets _id "1", the row that insertDefaultPerson fills first on a new database.
                // If no such row exists, the update changes nothing.
                db.update( "person", cv, "_id=?", new String[]{"1"});
            }
        }
    }
}
