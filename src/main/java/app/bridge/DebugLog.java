/*
 * Keeps a bounded, in-memory list of timestamped log lines, plus status fields that
 * BridgeWebViewClient writes during navigation. log is synchronized on the single INSTANCE, which
 * serializes appending and trimming.
 */
package app.bridge;

import kotlin.collections.ArrayDeque;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

/**
 * 内存中的调试日志：每条最多 400 个字符，最多保留 500 条且总字节数不超过 524288，
 * 超出时丢弃最旧的条目。
 */
public final class DebugLog {
    public static final DebugLog INSTANCE = new DebugLog();
    public static final ArrayDeque entries = new ArrayDeque();

    /** Navigation counter, incremented whenever the main WebView starts a navigation. */
    public static int navigationCount;
    public static String bridgeState = "waiting";
    public static String nativeStatus = "unknown";

    public synchronized void log(String message) {
        Intrinsics.checkNotNullParameter(message, "message");
        // The timestamp is the time of day only; it prefixes the message, cut to 400 characters
        // and separated by a space.
        String timestamp = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
        entries.addLast(timestamp + " " + StringsKt.take(message, 400));
        // Removes entries from the oldest end until both limits hold. With more than 500 entries,
        // one is removed without measuring. Otherwise the UTF-8 size of all entries is summed on
        // each pass, so a single append can remove several old entries, one per loop.
        while (true) {
            ArrayDeque array = entries;
            int size = array.size();
            if (size <= 500) {
                Iterator it = entries.iterator();
                int totalBytes = 0;
                while (it.hasNext()) {
                    Object next = it.next();
                    byte[] bytes = ((String) next).getBytes(Charsets.UTF_8);
                    Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
                    totalBytes += bytes.length;
                }
                if (totalBytes <= 524288) {
                    break;
                }
            }
            entries.removeFirst();
        }
    }

}
