/*
 * Decides whether the device is at API 35 or later, or is an API 34 preview build whose codename
 * sorts at or after VanillaIceCream. The static block queries several SDK extension versions only
 * on API 30 and above and discards the results.
 */
package app.locale;

import android.os.Build;
import android.os.ext.SdkExtensions;

import java.util.Locale;

/**
 * 判断当前设备是否为广义的 Vanilla Ice Cream 版本（新旧字符串比较）。
 */
public abstract class SdkVersion {

    static {
        int sdk = Build.VERSION.SDK_INT;
        // 仅在 API 30 及以上调用
        if (sdk >= 30) {
            SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R);
        }
        if (sdk >= 30) {
            SdkExtensions.getExtensionVersion(Build.VERSION_CODES.S);
        }
        if (sdk >= 30) {
            SdkExtensions.getExtensionVersion(Build.VERSION_CODES.TIRAMISU);
        }
        if (sdk >= 30) {
            SdkExtensions.getExtensionVersion(SdkExtensions.AD_SERVICES);
        }
    }

    public static final boolean isAtLeastVanillaIceCream() {
        if (Build.VERSION.SDK_INT >= 35) return true;
        if (Build.VERSION.SDK_INT >= 34) {
            String codeName = Build.VERSION.CODENAME;
            // A release build on API 34 reports "REL" and falls through to false. Only preview
            // codenames are compared, after both sides are upper-cased with Locale.ROOT, so a
            // codename equal to "VANILLAICECREAM" returns true.
            if (!"REL".equals(codeName)) {
                Locale locale = Locale.ROOT;
                String upperCase = codeName.toUpperCase(locale);
                String upperCase2 = "VanillaIceCream".toUpperCase(locale);
                return upperCase.compareTo(upperCase2) >= 0;
            }
        }
        return false;
    }
}
