package app.bridge;

import android.content.Context;
import android.content.SharedPreferences;

import com.yyt.cewei.yyt.MainActivity;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.OffsetDateTime;
import java.util.Arrays;

import kotlin.text.Charsets;

/** The calendar job's state: the activity it writes through and the businessKey → event id map. */
public final class CalendarService {
    public final MainActivity activity;
    public final SharedPreferences prefs;

    public CalendarService(MainActivity activity) {
        this.activity = activity;
        this.prefs = activity.getSharedPreferences("calendar.events", Context.MODE_PRIVATE);
    }

    /** Epoch millis of an ISO-8601 time with offset, such as 2026-12-20T09:30:00+08:00. */
    public static long parseMillis(String value) {
        return OffsetDateTime.parse(value).toInstant().toEpochMilli();
    }

    /** The customAppUri and preference key of the event saved for businessKey. */
    public static String eventKey(String businessKey) throws NoSuchAlgorithmException {
        // The event key is the lowercase hex SHA-256 of businessKey, always 64
        // characters, so one businessKey always maps to the same customAppUri and
        // preference key. For example, a digest byte of -1 is masked to 255 and
        // printed as "ff".
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = businessKey.getBytes(Charsets.UTF_8);
        byte[] digest = messageDigest.digest(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            sb.append((CharSequence) String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(b & 255)}, 1)));
        }
        return "yytapp://calendar/" + sb;
    }
}
