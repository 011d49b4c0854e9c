package util;

import app.wecom.share.WeComShareHelper;

public final class SetFactory {
    private SetFactory() {
    }

    /** Returns url when it is a full HTTPS URL; otherwise throws. name names the parameter for the caller. */
    public static String requireUrl(String url, String name) {
        WeComShareHelper.requireHttpsUrl(url);
        return url;
    }
}
