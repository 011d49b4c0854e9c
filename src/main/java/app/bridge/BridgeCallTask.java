/*
 * Each call() reads the service it needs from the activity, so files or calendarService must be
 * initialized before a task of that kind runs, and it returns its result to whoever ran it. The
 * calendar branch keeps its event findable through two links: a SharedPreferences entry from the
 * event key to the event id, and the customAppPackage and customAppUri columns on the event
 * itself. It also rewrites the event's reminders on each call. The contact branch writes nothing
 * when the phone number already matches a contact.
 */
package app.bridge;

import app.wecom.share.WeComShareHelper;
import kotlin.jvm.internal.Intrinsics;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import com.yyt.cewei.yyt.MainActivity;

import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONObject;

import app.wecom.share.SharedFileStore;
import functions.BridgeCall;
import kotlin.io.CloseableKt;

/**
 * Runs one bridge call chosen by kind: 0 reads a shared file, 1 and 3 go to processCalendar, 2
 * creates or updates a system calendar event, and any other value saves a contact. Every failure,
 * checked or not, leaves call() through sneakyThrow.
 */
public final class BridgeCallTask implements BridgeCall {
    public final int kind;
    public final MainActivity activity;
    public final JSONObject args;

    public BridgeCallTask(MainActivity activity, JSONObject args, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.args = args;
    }

    @Override
    public final Object call() {
        try {
            MainActivity ctx = this.activity;
            JSONObject params = this.args;
            switch (this.kind) {
                case 0: {
                    SharedFileStore files = ctx.files;
                    if (files != null) {
                        // The file read runs as a FileTask of kind 2 for the fileId inside the
                        // store's guard, and whatever it returns is cast to JSONObject, so a
                        // different return type fails here with ClassCastException.
                        Object withMediaUse = files.runGuarded(new FileTask(files, WeComShareHelper.requireString("fileId", params), 2));
                        return (JSONObject) withMediaUse;
                    }
                    // A null store raises the uninitialized-property exception, which the outer
                    // catch passes on unchanged.
                    Intrinsics.throwUninitializedPropertyAccessException("files");
                    throw null;
                }
                case 1: {
                    // Kinds 1 and 3 differ only in the boolean passed to processCalendar.
                    return ctx.processCalendar(params, true);
                }
                case 2: {
                    CalendarService cal = ctx.calendarService;
                    if (cal != null) {
                        String businessKey = WeComShareHelper.requireString("businessKey", params);
                        String readString = WeComShareHelper.requireString("title", params);
                        // Both times go through parseMillis, and the event must last at least one
                        // millisecond: equal start and end times are rejected just like a reversed
                        // range.
                        long parseMillis = CalendarService.parseMillis(WeComShareHelper.requireString("startAt", params));
                        long parseMillis2 = CalendarService.parseMillis(WeComShareHelper.requireString("endAt", params));
                        if (parseMillis2 <= parseMillis) {
                            throw new IllegalArgumentException("endAt \u5fc5\u987b\u665a\u4e8e startAt");
                        }
                        // The same key serves as the preferences entry and as the event's
                        // customAppUri value, so a repeated call for one businessKey finds and
                        // updates the earlier event instead of inserting another.
                        String scheme = CalendarService.eventKey(businessKey);
                        SharedPreferences sharedPreferences = (SharedPreferences) cal.prefs;
                        // A missing entry yields -1, and any id not above zero skips the direct
                        // lookup.
                        long j = sharedPreferences.getLong(scheme, -1L);
                        Long l = null;
                        MainActivity mainActivity = (MainActivity) cal.activity;
                        String packageName = mainActivity.getPackageName();
                        // Reuse the stored event id while the event still exists and is not
                        // marked deleted.
                        if (j > 0) {
                            Uri withAppendedId = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, j);
                            Cursor query = mainActivity.getContentResolver().query(withAppendedId, new String[]{"_id"}, "deleted=0", null, null);
                            boolean found = false;
                            if (query != null) {
                                try {
                                    // A stored id whose row has gone from the provider, or is
                                    // marked deleted, gives an empty cursor, and the search below
                                    // runs.
                                    found = query.moveToFirst();
                                } catch (Throwable th) {
                                    CloseableKt.closeFinally(query, th);
                                    throw th;
                                }
                                CloseableKt.closeFinally(query, null);
                            }
                            if (found) {
                                l = Long.valueOf(j);
                            }
                        }
                        if (l == null) {
                            // When there is no usable stored id, the event is searched by this
                            // app's package and the key; with several matches the lowest _id is
                            // taken, and with none a new event is inserted below.
                            Cursor query2 = mainActivity.getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[]{"_id"}, "customAppPackage=? AND customAppUri=? AND deleted=0", new String[]{packageName, scheme}, "_id ASC");
                            if (query2 != null) {
                                try {
                                    l = query2.moveToFirst() ? Long.valueOf(query2.getLong(0)) : null;
                                } catch (Throwable th) {
                                    CloseableKt.closeFinally(query2, th);
                                    throw th;
                                }
                                CloseableKt.closeFinally(query2, null);
                            }
                        }
                        // The same values serve insert and update, so an update overwrites every
                        // listed column, including location and notes with optString's default
                        // when those keys are absent.
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("title", readString);
                        contentValues.put("dtstart", Long.valueOf(parseMillis));
                        contentValues.put("dtend", Long.valueOf(parseMillis2));
                        contentValues.put("allDay", Integer.valueOf(params.optBoolean("allDay", false) ? 1 : 0));
                        contentValues.put("eventTimezone", TimeZone.getDefault().getID());
                        contentValues.put("eventLocation", params.optString("location"));
                        contentValues.put("description", params.optString("notes"));
                        contentValues.put("customAppPackage", mainActivity.getPackageName());
                        contentValues.put("customAppUri", scheme);
                        // hasAlarm follows only whether reminderMinutesBefore is present, not its
                        // value.
                        contentValues.put("hasAlarm", Integer.valueOf(params.has("reminderMinutesBefore") ? 1 : 0));
                        String str = "updated";
                        if (l == null) {
                            // The first calendar returned with an access level of at least 500
                            // receives the new event; no sort order is given, so which one comes
                            // first is left to the provider.
                            Cursor c = mainActivity.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, new String[]{"_id"}, "calendar_access_level>=?", new String[]{"500"}, null);
                            if (c != null) {
                                Long valueOf;
                                try {
                                    valueOf = c.moveToFirst() ? Long.valueOf(c.getLong(0)) : null;
                                } catch (Throwable th) {
                                    CloseableKt.closeFinally(c, th);
                                    throw th;
                                }
                                CloseableKt.closeFinally(c, null);
                                if (valueOf == null) {
                                    throw new IllegalStateException("未找到可写系统日历");
                                }
                                // calendar_id is set only on insert, so an update leaves the event
                                // in its current calendar.
                                contentValues.put("calendar_id", valueOf);
                                Uri insert = mainActivity.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, contentValues);
                                if (insert == null) {
                                    throw new IllegalStateException("系统日程创建失败");
                                }
                                // The new event id is the last path segment of the returned URI.
                                l = Long.valueOf(ContentUris.parseId(insert));
                                str = "created";
                            } else {
                                throw new IllegalStateException("未找到可写系统日历");
                            }
                        } else {
                            Uri withAppendedId2 = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, l.longValue());
                            // An update that touches no rows, for example when the event was
                            // removed between the lookup and this call, fails the whole call.
                            if (mainActivity.getContentResolver().update(withAppendedId2, contentValues, null, null) <= 0) {
                                throw new IllegalArgumentException("系统日程更新失败");
                            }
                        }
                        // Every reminder of the event is deleted first and at most one is added
                        // back, so repeated calls through here do not pile up reminders.
                        mainActivity.getContentResolver().delete(CalendarContract.Reminders.CONTENT_URI, "event_id=?", new String[]{String.valueOf(l.longValue())});
                        if (params.has("reminderMinutesBefore")) {
                            int i = params.getInt("reminderMinutesBefore");
                            // The check runs after the old reminders are deleted and the event
                            // written, so a negative value ends the call with the event saved, no
                            // reminder, and no preferences entry stored.
                            if (i < 0) {
                                throw new IllegalArgumentException("reminderMinutesBefore 不能小于 0");
                            }
                            ContentResolver contentResolver = mainActivity.getContentResolver();
                            Uri uri = CalendarContract.Reminders.CONTENT_URI;
                            ContentValues contentValues2 = new ContentValues();
                            contentValues2.put("event_id", l);
                            contentValues2.put("minutes", Integer.valueOf(i));
                            contentValues2.put("method", (Integer) 1);
                            contentResolver.insert(uri, contentValues2);
                        }
                        // The id is saved only after every step above succeeded, so the next call
                        // can reuse it through the direct lookup.
                        sharedPreferences.edit().putLong(scheme, l.longValue()).apply();
                        // eventId is sent as a string; action is created for an insert and updated
                        // otherwise.
                        JSONObject put = new JSONObject().put("eventId", String.valueOf(l.longValue())).put("action", str);
                        return put;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("calendarService");
                    throw null;
                }
                case 3: {
                    return ctx.processCalendar(params, false);
                }
                default: {
                    String requireString = WeComShareHelper.requireString("name", params);
                    String extractPhone = MainActivity.extractPhone(params);
                    // The phone is looked up with PhoneLookup, and any match returns alreadyExists
                    // without writing. The name is not compared, so a different name with the same
                    // number is not saved.
                    Cursor query3 = ctx.getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(extractPhone)), new String[]{"lookup"}, null, null, null);
                    if (query3 != null) {
                        JSONObject put2 = null;
                        try {
                            if (query3.moveToFirst()) {
                                put2 = new JSONObject().put("saved", true).put("status", "alreadyExists");
                            }
                        } catch (Throwable th) {
                            CloseableKt.closeFinally(query3, th);
                            throw th;
                        }
                        CloseableKt.closeFinally(query3, null);
                        if (put2 != null) {
                            return put2;
                        }
                    }
                    // The three inserts go in one batch: the raw contact first, then the name and
                    // phone data rows, whose raw_contact_id is back-referenced to the result of
                    // operation 0, the raw contact.
                    ArrayList<ContentProviderOperation> arrayList = new ArrayList<>();
                    arrayList.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI).withValue("account_type", null).withValue("account_name", null).build());
                    Uri uri2 = ContactsContract.Data.CONTENT_URI;
                    arrayList.add(ContentProviderOperation.newInsert(uri2).withValueBackReference("raw_contact_id", 0).withValue("mimetype", "vnd.android.cursor.item/name").withValue("data1", requireString).build());
                    arrayList.add(ContentProviderOperation.newInsert(uri2).withValueBackReference("raw_contact_id", 0).withValue("mimetype", "vnd.android.cursor.item/phone_v2").withValue("data1", extractPhone).withValue("data2", (Integer) 2).build());
                    // applyBatch throws checked exceptions, which reach the caller through
                    // sneakyThrow.
                    ctx.getContentResolver().applyBatch("com.android.contacts", arrayList);
                    JSONObject put3 = new JSONObject().put("saved", true).put("status", "created");
                    return put3;
                }
            }
        } catch (Throwable th) {
            // sneakyThrow never returns; the throw keeps the compiler satisfied that this branch
            // ends, and the original throwable reaches the caller without wrapping.
            throw sneakyThrow(th);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        // The cast to the type variable is erased, so it never fails at runtime and the throwable
        // is thrown as it is.
        throw (E) thrown;
    }
}
