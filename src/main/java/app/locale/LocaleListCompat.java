/*
 * Wraps a list of Locales behind LocaleListImpl, using the platform LocaleList on API 24 (N) and
 * above and LocaleListFallback below it. The factory methods build the impl, and equals, hashCode
 * and toString delegate to it, so two instances compare by their wrapped lists.
 */
package app.locale;

import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

/**
 * 兼容低版本的 LocaleList 作为不可变的 Locale 区域列表容器。
 */
public final class LocaleListCompat {

    /**
     * 空的 LocaleList。
     */
    public static final LocaleListCompat EMPTY = forLocales();

    public final LocaleListImpl impl;

    public LocaleListCompat(LocaleListImpl impl) {
        this.impl = impl;
    }

    /**
     * 从输入的 Locale 创建新的 LocaleListCompat。
     *
     * @param localesArray 创建 LocaleList 所需要的语言环境
     * @return 返回一个包含输入语言环境的 LocaleList
     */
    public static LocaleListCompat forLocales(Locale... localesArray) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList platformLocaleList = new LocaleList(localesArray);
            return new LocaleListCompat(new LocaleListPlatform(platformLocaleList));
        } else {
            return new LocaleListCompat(new LocaleListFallback(localesArray));
        }
    }

    /**
     * 从给定的有效语言标记（以逗号分隔）中创建新的 LocaleListCompat。语言标签的格式与在 {@link Locale#forLanguageTag}
     * 中为单个语言标签定义的格式相同。
     *
     * @param list 输入到 LocaleList 中的语言列表。如果列表为空或 {@code null}，则返回空列表。
     * @return 返回一个包含输入参数中的语言环境的 LocaleList。
     */
    public static LocaleListCompat forLanguageTags(String list) {
        // Null or empty input returns the shared EMPTY instance rather than building a new list.
        if (list == null || list.isEmpty()) {
            return EMPTY;
        } else {
            // The -1 limit keeps trailing empty pieces, so "en,fr," splits into three tags rather
            // than two. Each piece becomes one Locale, in the same order.
            String[] split = list.split(",", -1);
            Locale[] localeArr = new Locale[split.length];
            for (int i = 0; i < localeArr.length; i++) {
                localeArr[i] = Locale.forLanguageTag(split[i]);
            }
            return forLocales(localeArr);
        }
    }

    @Override
    public boolean equals(Object other) {
        boolean z;
        // True only when other is a LocaleListCompat whose impl equals this impl. Null and any
        // other type give false.
        if ((other instanceof LocaleListCompat) && impl.equals(((LocaleListCompat) other).impl)) {
            z = true;
        } else {
            z = false;
        }
        return z;
    }

    @Override
    public int hashCode() {
        return impl.hashCode();
    }

    @Override
    public String toString() {
        return impl.toString();
    }
}
