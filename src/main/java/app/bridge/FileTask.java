/*
 * Performs one of three file jobs for the bridge, chosen by kind, with input and extra cast to
 * different types per kind. Kind 0 imports every Uri of an Iterable through the activity's
 * SharedFileStore and returns the results as a JSONArray. Kind 1 copies a picked content Uri into
 * the store's sharedDir under a random name that keeps the source extension and returns its JSON
 * description with the resolver's MIME type. Any other kind looks up a stored file by the given
 * string and returns its JSON description plus the whole content as Base64.
 */
package app.bridge;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;

import functions.BridgeCall;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.text.StringsKt;
import app.wecom.share.SharedFileStore;

import com.yyt.cewei.yyt.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FileTask implements BridgeCall {
    public final int kind;
    public final Object input;
    public final Object extra;
    
    public FileTask(final Object input, final Object extra, final int n) {
        this.kind = n;
        this.input = input;
        this.extra = extra;
    }
    
    @Override
    public final Object call() {
        try {
            final Object input = this.input;
            final Object extra = this.extra;
            switch (this.kind) {
                default: {
                    // Default kind: input is the SharedFileStore and extra the key passed to
                    // findFile; a missing file or one over the size limit fails with
                    // IllegalArgumentException before anything is read.
                    final File file = ((SharedFileStore)input).findFile((String)extra);
                    if (file == null) {
                        throw new IllegalArgumentException("\u6587\u4ef6\u4e0d\u5b58\u5728");
                    }
                    // 20 MB limit
                    if (file.length() > 20971520L) {
                        throw new IllegalArgumentException("\u6587\u4ef6\u8fc7\u5927\uff0c\u65e0\u6cd5\u8bfb\u53d6");
                    }
                    // flag 2 = Base64.NO_WRAP
                    final JSONObject json = SharedFileStore.toJson(file, null).put("base64", Base64.encodeToString(FilesKt.readBytes(file), Base64.NO_WRAP));
                    return json;
                }
                case 0: {
                    final JSONArray jsonArray = new JSONArray();
                    final Iterator iterator = ((Iterable)input).iterator();
                    while (iterator.hasNext()) {
                        final Uri uri = (Uri)iterator.next();
                        // Imports run in iteration order, and the first failing Uri aborts the
                        // loop, so no partial array is returned.
                        final SharedFileStore files = ((MainActivity)extra).files;
                        jsonArray.put(files.importUri(uri));
                    }
                    return jsonArray;
                }
                case 1: {
                    final SharedFileStore sharedFileStore = (SharedFileStore)input;
                    final Uri uri = (Uri)extra;
                    // Kind 1: the display name is used only for its extension; a null cursor,
                    // empty result or null name leaves the default selected.bin.
                    final Cursor query = sharedFileStore.activity.getContentResolver().query(uri, new String[] { "_display_name" }, null, null, null);
                    String displayName = "selected.bin";
                    if (query != null) {
                        try {
                            if (query.moveToFirst()) {
                                final String string = query.getString(0);
                                if (string != null) {
                                    displayName = string;
                                }
                            }
                        }
                        catch (Throwable t) {
                            CloseableKt.closeFinally(query, t);
                            throw t;
                        }
                        CloseableKt.closeFinally(query, null);
                    }
                    // The extension is the text after the last dot, or bin when there is no dot,
                    // cut to its last 12 characters; e.g. report.final.pdf gives pdf.
                    final String extension = StringsKt.takeLast(StringsKt.substringAfterLast(displayName, '.', "bin"), 12);
                    final File file = new File(sharedFileStore.sharedDir, UUID.randomUUID() + "." + extension);
                    final Context context = sharedFileStore.activity;
                    // A null stream is turned into an IllegalArgumentException inside the try, so
                    // the close helper still runs for it.
                    final InputStream inputStream = context.getContentResolver().openInputStream(uri);
                    try {
                        if (inputStream == null) {
                            throw new IllegalArgumentException("\u65e0\u6cd5\u8bfb\u53d6\u6240\u9009\u6587\u4ef6");
                        }
                        final FileOutputStream outputStream = new FileOutputStream(file);
                        try {
                            // Copies with an 8192-byte buffer; each stream is closed on both the
                            // success and failure paths.
                            ByteStreamsKt.copyTo(inputStream, outputStream, 8192);
                        }
                        catch (Throwable t) {
                            CloseableKt.closeFinally(outputStream, t);
                            throw t;
                        }
                        CloseableKt.closeFinally(outputStream, null);
                    }
                    catch (Throwable t) {
                        CloseableKt.closeFinally(inputStream, t);
                        throw t;
                    }
                    CloseableKt.closeFinally(inputStream, null);
                    // The MIME type comes from the content resolver for the source Uri and may be
                    // null.
                    return SharedFileStore.toJson(file, context.getContentResolver().getType(uri));
                }
            }
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
