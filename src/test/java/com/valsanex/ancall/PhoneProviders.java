/*
 * Backs the phone's contacts and call-log authorities with in-memory SQLite databases. Tests seed
 * rows directly, and the app's own ContentResolver calls still reach the same tables. callLog()
 * and contacts() register a provider and return that instance, whose add methods write straight
 * into its database. The app's reads and writes then arrive through query, insert, update and
 * delete, which map URI paths onto those tables. Each provider owns the one database its onCreate
 * made, so seeding must go through the instance the registering call returned.
 */
package com.valsanex.ancall;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

import java.util.List;

import org.robolectric.Robolectric;

/**
 * The phone's contacts and call-log providers, which Robolectric does not install: one raw
 * contact per contact, its name and numbers as data rows, and the call log as one table.
 */
final class PhoneProviders {
    private PhoneProviders() { }

    /**
     * Each call has Robolectric build and register another instance with its own empty database,
     * so a test keeps the instance it gets and seeds through that one.
     */
    static CallLogProvider callLog() { return Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY); }

    /**
     * Same for ContactsContract.AUTHORITY: contacts seeded through the returned instance's add are
     * the rows its query answers.
     */
    static ContactsProvider contacts() { return Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY); }

    /**
     * One calls table whose columns carry the CallLog.Calls names. Every URI maps to that table,
     * and only insert uses the URI, to append the new row id.
     */
    public static final class CallLogProvider extends ContentProvider {
        SQLiteDatabase db;

        @Override public boolean onCreate() {
            // A null path gives an in-memory database, so the log lasts only as long as this
            // provider instance.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, name TEXT, type INTEGER, date INTEGER, duration INTEGER)");
            return true;
        }

        /**
         * Seeds one call without going through a resolver, storing each value as given. Returns
         * SQLite's new row id, or -1 if the insert is rejected.
         */
        long add(String number, String name, int type, long date, long seconds) {
            ContentValues row = new ContentValues();
            row.put("number", number);
            row.put("name", name);
            row.put("type", type);
            row.put("date", date);
            row.put("duration", seconds);
            return db.insert("calls", null, row);
        }

        /**
         * The URI is ignored, so even a single call's URI scans the whole table; callers narrow
         * the rows only through selection.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return db.query("calls", projection, selection, args, null, null, sort);
        }

        @Override public int delete(Uri uri, String selection, String[] args) { return db.delete("calls", selection, args); }
        /**
         * Appending the row id to the caller's URI gives calls/<id> when the caller used
         * CallLog.Calls.CONTENT_URI.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, db.insert("calls", null, values)); }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return db.update("calls", values, selection, args); }
        @Override public String getType(Uri uri) { return null; }
    }

    /**
     * Raw contacts whose contact_id equals their own _id, data rows holding the name and numbers
     * in data1, and a contacts view derived from the live raw rows. Queries route on the first
     * path segment: contacts, raw_contacts, and anything else to data.
     */
    public static final class ContactsProvider extends ContentProvider {
        SQLiteDatabase db;

        @Override public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // deleted and raw_contact_is_read_only default to 0, so a bare insert makes a visible,
            // editable raw contact.
            db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER, account_type TEXT, account_name TEXT,"
                + " deleted INTEGER DEFAULT 0, raw_contact_is_read_only INTEGER DEFAULT 0)");
            // Data rows carry their own contact_id, so selections on Data can filter by contact
            // without a join. add fills only data1, while insert can fill any column.
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, contact_id INTEGER, mimetype TEXT,"
                + " data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, is_super_primary INTEGER DEFAULT 0)");
            // One contact row per raw row not marked deleted. _id and name_raw_contact_id are the
            // raw id, and the lookup key is 'L' plus that id (raw 7 gives L7). display_name is
            // data1 of its structured-name row, and a deleted flag of 1 drops the row.
            db.execSQL("CREATE VIEW contacts AS SELECT r._id AS _id, r._id AS name_raw_contact_id, 'L' || r._id AS lookup,"
                + " (SELECT data1 FROM data WHERE raw_contact_id = r._id AND mimetype = '" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                + "') AS display_name FROM raw_contacts r WHERE r.deleted = 0");
            return true;
        }

        /** A contact as another account on the phone might hold it. */
        long add(String name, boolean readOnly, String... numbers) {
            // The raw row goes in first because its contact_id can only be set once SQLite assigns
            // the _id. The update then makes contact_id equal to that id, and clear() leaves the
            // update writing contact_id alone.
            ContentValues raw = new ContentValues();
            raw.put("raw_contact_is_read_only", readOnly ? 1 : 0);
            long id = db.insert("raw_contacts", null, raw);
            raw.clear();
            raw.put("contact_id", id);
            db.update("raw_contacts", raw, "_id=" + id, null);
            // One structured-name row, then one phone row per number in the given order; with no
            // numbers the contact has a name and nothing to dial.
            data(id, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name);
            for (String number : numbers) data(id, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, number);
            return id;
        }

        /**
         * Sets contact_id to the raw id, which matches only because add and insert give every raw
         * contact a contact_id equal to its own _id.
         */
        void data(long raw, String mimetype, String value) {
            ContentValues row = new ContentValues();
            row.put("raw_contact_id", raw);
            row.put("contact_id", raw);
            row.put("mimetype", mimetype);
            row.put("data1", value);
            db.insert("data", null, row);
        }

        /**
         * Joins the caller's selection with the path's own condition. Either one alone is returned
         * when the other is null, and both null gives null (all rows). Otherwise the selection is
         * bracketed so an OR inside it stays under the AND: "a=1 OR b=2" with "_id = 3" gives
         * "(a=1 OR b=2) AND _id = 3".
         */
        static String where(String selection, String extra) {
            return selection == null ? extra : extra == null ? selection : "(" + selection + ") AND " + extra;
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            List<String> path = uri.getPathSegments();
            switch (path.get(0)) {
                case "contacts":
                    // contacts, or contacts/lookup/<key>/<id>
                    String lookup = path.size() == 4 ? "_id = " + Long.parseLong(path.get(3)) + " AND lookup = " + android.database.DatabaseUtils.sqlEscapeString(path.get(2)) : null;
                    // For contacts/lookup/<key>/<id> both the id and the key must match:
                    // contacts/lookup/L7/7 finds raw contact 7, but a wrong key with the right id
                    // finds nothing. A non-numeric id makes Long.parseLong throw
                    // NumberFormatException.
                    return db.query("contacts", projection, where(selection, lookup), args, null, null, sort);
                case "raw_contacts":
                    // This route ignores projection, selection, args and sort, and always returns
                    // the two columns.
                    if (path.size() == 3) {
                        // raw_contacts/<id>/data: the contact it belongs to
                        return db.rawQuery("SELECT contact_id, 'L' || contact_id AS lookup FROM raw_contacts WHERE _id = " + Long.parseLong(path.get(1)), null);
                    }
                    // Covers raw_contacts and raw_contacts/<id>; rows marked deleted still show
                    // here, unlike in the contacts view.
                    return db.query("raw_contacts", projection, where(selection, path.size() == 2 ? "_id = " + Long.parseLong(path.get(1)) : null), args, null, null, sort);
                // Every other first segment, unknown ones included, reads the data table.
                default:
                    // data, data/<id> or data/phones
                    String rows = path.size() == 2 && path.get(1).equals("phones")
                        ? "mimetype = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' AND raw_contact_id IN (SELECT _id FROM raw_contacts WHERE deleted = 0)"
                        : path.size() == 2 ? "_id = " + Long.parseLong(path.get(1)) : null;
                    // data/phones keeps only phone rows whose raw contact is not marked deleted,
                    // so a deleted contact's numbers drop out while its rows remain. data/<id>
                    // picks one row, and bare data returns rows of every kind.
                    return db.query("data", projection, where(selection, rows), args, null, null, sort);
            }
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            // The copy keeps the contact_id added below out of the caller's ContentValues.
            ContentValues row = new ContentValues(values);
            // A raw_contacts insert gets the same contact_id = _id pairing as add; anything else
            // is stored as a data row.
            if (uri.getPathSegments().get(0).equals("raw_contacts")) {
                long id = db.insert("raw_contacts", null, row);
                row.clear();
                row.put("contact_id", id);
                db.update("raw_contacts", row, "_id=" + id, null);
                return ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, id);
            }
            // contact_id follows raw_contact_id; when the caller gave no raw_contact_id, getAsLong
            // yields null and contact_id is stored as null.
            row.put("contact_id", row.getAsLong("raw_contact_id"));
            return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, db.insert("data", null, row));
        }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Only data rows are updated, by the id at the end of the URI. parseId throws
            // NumberFormatException when that segment is not a number.
            return db.update("data", values, where(selection, "_id = " + ContentUris.parseId(uri)), args);
        }

        @Override public int delete(Uri uri, String selection, String[] args) {
            List<String> path = uri.getPathSegments();
            // Under contacts the raw rows are flagged deleted rather than removed, and selection
            // and args are ignored. The id is taken from the last segment, so contacts/<id> and
            // contacts/lookup/<key>/<id> both work. The view and data/phones then hide the
            // contact, while raw_contacts and data still return its rows.
            if (path.get(0).equals("contacts")) {
                ContentValues deleted = new ContentValues();
                deleted.put("deleted", 1);
                return db.update("raw_contacts", deleted, "contact_id = " + Long.parseLong(path.get(path.size() - 1)), null);
            }
            // Any other URI deletes data rows by the id in its last segment.
            return db.delete("data", where(selection, "_id = " + ContentUris.parseId(uri)), args);
        }

        @Override public String getType(Uri uri) { return null; }
    }
}
