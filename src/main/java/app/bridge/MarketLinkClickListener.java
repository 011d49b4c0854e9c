/*
 * Click listener that opens a link from the activity, chosen by kind. Kind 0 treats url as a
 * package id and tries, in order, a market: details intent, then the web store details page, and
 * finally openExternalUrl with the original url. Any other kind passes url straight to
 * openExternalUrl.
 */
package app.bridge;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.yyt.cewei.yyt.MainActivity;

import kotlin.text.StringsKt;


public final class MarketLinkClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final String url;
    
    public MarketLinkClickListener(final MainActivity activity, final String url, final int n) {
        this.kind = n;
        this.activity = activity;
        this.url = url;
    }
    
    @Override
    public final void onClick(final View view) {
        switch (this.kind) {
            default: {
                final MainActivity activity = this.activity;
                activity.openExternalUrl(this.url);
                return;
            }
            case 0: {
                final MainActivity activity2 = this.activity;
                final String s = this.url;
                String packageName;
                // A null or blank value falls back to the built-in default package id, e.g. "  "
                // gives that default while "org.example" is used as is.
                if (s != null) {
                    if (!StringsKt.isBlank(s)) {
                        packageName = s;
                    }
                    else {
                        packageName = null;
                    }
                    if (packageName == null) {
                        packageName = "com.google.android.webview";
                    }
                }
                else {
                    packageName = "com.google.android.webview";
                }
                final Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageName));
                // resolveActivity checks that some installed app can handle the intent, so
                // startActivity is called only when a handler exists.
                if (intent.resolveActivity(activity2.getPackageManager()) != null) {
                    activity2.startActivity(intent);
                }
                else {
                    final Intent intent3 = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                    if (intent3.resolveActivity(activity2.getPackageManager()) != null) {
                        activity2.startActivity(intent3);
                    }
                    else {
                        activity2.openExternalUrl(this.url);
                    }
                }
                return;
            }
        }
    }
}
