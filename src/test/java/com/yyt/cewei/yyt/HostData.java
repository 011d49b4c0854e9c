/*
 * Backs the contacts, calendar and picked-file authorities with one in-memory SQLite database per
 * registered instance. install registers this class three times, so each authority gets its own
 * instance carrying the whole schema; the static fields keep the contacts and calendar instances
 * for seeding and counting rows directly. Queries, updates and deletes map the URI's first path
 * segment to a table and fold a trailing id or looked-up number into the selection. install must
 * run before addContact, addCalendar or count.
 */
package com.yyt.cewei.yyt;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The host's contacts and calendar providers for tests: an in-memory SQLite database behind the
 * URIs the app uses, so the selections it sends run as they would on a device.
 */
public final class HostData extends ContentProvider {
    /**
     * Set by install; the static helpers below write to its database directly.
     */
    public static HostData contacts;
    public static HostData calendar;
    private SQLiteDatabase db;

    /** Registers the contacts, calendar and picked-file providers. */
    public static void install() {
        contacts = Robolectric.setupContentProvider(HostData.class, "com.android.contacts");
        calendar = Robolectric.setupContentProvider(HostData.class, "com.android.calendar");
        Robolectric.setupContentProvider(HostData.class, "picked.files");
    }

    @Override
    public boolean onCreate() {
        // A null path keeps the database in memory, so each instance starts empty.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_type TEXT, account_name TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 INTEGER)");
        // Pairs each phone row with its raw contact's name row; the LEFT JOIN keeps a nameless
        // phone, with a null display_name.
        db.execSQL("CREATE VIEW phones AS SELECT p._id, n.data1 AS display_name, p.data1 AS data1, p.data1 AS lookup FROM data p"
            + " LEFT JOIN data n ON n.raw_contact_id = p.raw_contact_id AND n.mimetype = 'vnd.android.cursor.item/name'"
            + " WHERE p.mimetype = 'vnd.android.cursor.item/phone_v2'");
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, calendar_access_level INTEGER)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, dtstart INTEGER, dtend INTEGER,"
            + " allDay INTEGER, eventTimezone TEXT, eventLocation TEXT, description TEXT, customAppPackage TEXT, customAppUri TEXT,"
            + " hasAlarm INTEGER, deleted INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY, event_id INTEGER, minutes INTEGER, method INTEGER)");
        return true;
    }

    /** Table of a URI: content://authority/table[/id], contacts' data/phones and phone_lookup/number. */
    private static String table(Uri uri) {
        List<String> path = uri.getPathSegments();
        // && binds tighter than ||: data/phones/5 and phone_lookup/555 go to the phones view, a
        // bare data to the data table.
        if (path.get(0).equals("data") && path.size() > 1 || path.get(0).equals("phone_lookup")) return "phones";
        return path.get(0);
    }

    /** The selection and its arguments, narrowed to the row or number the URI names. */
    private static Object[] select(Uri uri, String selection, String[] args) {
        List<String> path = uri.getPathSegments();
        String last = path.get(path.size() - 1);
        // phone_lookup/555 constrains data1 and events/12 constrains _id, while events or
        // data/phones, whose last segment is not all digits, leave the selection as it came.
        String column = path.get(0).equals("phone_lookup") ? "data1" : path.size() > 1 && last.matches("\\d+") ? "_id" : null;
        if (column == null) return new Object[]{selection, args};
        String[] all = args == null ? new String[]{last} : Arrays.copyOf(args, args.length + 1);
        all[all.length - 1] = last;
        // The parentheses keep a caller's OR inside: "a=? OR b=?" with [x, y] on events/3 becomes
        // "(a=? OR b=?) AND _id = ?" with [x, y, "3"], and the copied array leaves the caller's
        // args untouched.
        return new Object[]{(selection == null ? "" : "(" + selection + ") AND ") + column + " = ?", all};
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Picked files have no table: one row whose display name is the URI's last segment,
        // whatever the projection.
        if (uri.getAuthority().equals("picked.files")) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }
        Object[] where = select(uri, selection, args);
        return db.query(table(uri), projection, (String) where[0], (String[]) where[1], null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        Object[] where = select(uri, selection, args);
        return db.update(table(uri), values, (String) where[0], (String[]) where[1]);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        Object[] where = select(uri, selection, args);
        return db.delete(table(uri), (String) where[0], (String[]) where[1]);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** Adds a contact as the contacts app stores it, returning its phone row's URI. */
    public static Uri addContact(String name, String phone) {
        // SQLite cannot insert a row naming no columns, so the null-column hack sets account_type
        // to NULL; the returned id links both data rows.
        long raw = contacts.db.insert("raw_contacts", "account_type", new ContentValues());
        ContentValues nameRow = new ContentValues();
        nameRow.put("raw_contact_id", raw);
        nameRow.put("mimetype", "vnd.android.cursor.item/name");
        nameRow.put("data1", name);
        contacts.db.insert("data", null, nameRow);
        ContentValues phoneRow = new ContentValues();
        phoneRow.put("raw_contact_id", raw);
        phoneRow.put("mimetype", "vnd.android.cursor.item/phone_v2");
        phoneRow.put("data1", phone);
        // Through table and select, this URI reaches the phones view narrowed to _id, which is the
        // phone row's own id.
        return Uri.parse("content://com.android.contacts/data/phones/" + contacts.db.insert("data", null, phoneRow));
    }

    public static void addCalendar(int accessLevel) {
        ContentValues row = new ContentValues();
        row.put("calendar_access_level", accessLevel);
        calendar.db.insert("calendars", null, row);
    }

    /**
     * Counts all rows of the table in that provider's database.
     */
    public static long count(HostData provider, String table) {
        return DatabaseUtils.queryNumEntries(provider.db, table);
    }
}
