package app.bridge;

import android.content.SharedPreferences;

import com.yyt.cewei.yyt.MainActivity;

import java.time.OffsetDateTime;

/** The calendar job's state: the activity it writes through and the businessKey → event id map. */
public final class CalendarService {
    public final MainActivity activity;
    public final SharedPreferences prefs;

    public CalendarService(MainActivity activity) {
        this.activity = activity;
        this.prefs = activity.getSharedPreferences("calendar.events", 0);
    }

    /** Epoch millis of an ISO-8601 time with offset, such as 2026-12-20T09:30:00+08:00. */
    public static long parseMillis(String value) {
        return OffsetDateTime.parse(value).toInstant().toEpochMilli();
    }
}
