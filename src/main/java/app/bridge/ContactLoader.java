/*
 * Runs a URI-based bridge job on the activity. Kind 0 hands the URI to the activity's
 * SharedFileStore.importUri and returns its result. Any other kind queries the content provider
 * behind the URI for a display name and phone number and returns them as a JSON object. Every
 * Throwable, checked ones included, leaves call() unchanged through rethrow.
 */
package app.bridge;

import android.database.Cursor;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import functions.BridgeCall;
import kotlin.io.CloseableKt;
import app.wecom.share.SharedFileStore;

import com.yyt.cewei.yyt.MainActivity;


import org.json.JSONObject;

/**
 * kind 0 describes the URI through files. Any other kind reads the first contact row behind
 * the URI.
 */
public final class ContactLoader implements BridgeCall {
    public final int kind;
    public final MainActivity activity;
    public final Uri uri;
    
    public ContactLoader(final MainActivity activity, final Uri uri, final int n) {
        this.kind = n;
        this.activity = activity;
        this.uri = uri;
    }
    
    @Override
    public final Object call() {
        try {
            final MainActivity activity = this.activity;
            switch (this.kind) {
                default: {
                    // Column 0 is display_name and column 1 is data1, read by index below; a null
                    // cursor or an empty result ends in the IllegalStateException after the block.
                    final Cursor query = activity.getContentResolver().query(this.uri, new String[] { "display_name", "data1" }, null, null, null);
                    if (query != null) {
                        JSONObject contact = null;
                        try {
                            if (query.moveToFirst()) {
                                final String name = query.getString(0);
                                final JSONObject put = new JSONObject().put("name", name == null ? "" : name);
                                final String number = query.getString(1);
                                // Null columns become empty strings, and the phone goes through
                                // normalizeNumber, which strips formatting, e.g. "+1 (555)
                                // 010-0000" becomes "+15550100000".
                                final String phone = PhoneNumberUtils.normalizeNumber(number != null ? number : "");
                                contact = put.put("phone", phone);
                            }
                        }
                        catch (Throwable t) {
                            // The cursor is closed on both the error and normal paths, with
                            // closeFinally attaching any close failure to the original throwable.
                            CloseableKt.closeFinally(query, t);
                            throw t;
                        }
                        CloseableKt.closeFinally(query, null);
                        if (contact != null) {
                            return contact;
                        }
                    }
                    throw new IllegalStateException("\u672a\u8bfb\u53d6\u5230\u8054\u7cfb\u4eba");
                }
                case 0: {
                    final SharedFileStore files = activity.files;
                    return files.importUri(this.uri);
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
