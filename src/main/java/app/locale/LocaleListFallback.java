/*
 * Holds a locale list in a plain array on systems that lack the platform list class. Every query
 * reads that one array, which is copied at construction and never changed.
 */
package app.locale;

import java.util.Arrays;
import java.util.Locale;

/** Array-backed locale list for API levels without android.os.LocaleList. */
public final class LocaleListFallback implements LocaleListImpl {
    public final Locale[] locales;

    public LocaleListFallback(Locale[] locales) {
        // Cloning means later changes to the caller's array do not alter this list.
        this.locales = locales.clone();
    }

    @Override
    public Object unwrap() {
        return locales;
    }

    @Override
    public String languageTags() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < locales.length; i++) {
            // The comma goes only between tags, so en-US followed by fr gives "en-US,fr", and an
            // empty list gives "".
            if (i > 0) sb.append(',');
            sb.append(locales[i].toLanguageTag());
        }
        return sb.toString();
    }

    @Override
    public Locale get(int index) {
        // An index out of range returns null instead of throwing.
        return index >= 0 && index < locales.length ? locales[index] : null;
    }

    @Override
    public boolean isEmpty() {
        return locales.length == 0;
    }

    @Override
    public int size() {
        return locales.length;
    }

    @Override
    public boolean equals(Object obj) {
        // Equal only to another impl whose unwrap() is also a Locale array with the same locales
        // in the same order.
        return obj instanceof LocaleListImpl && ((LocaleListImpl) obj).unwrap() instanceof Locale[]
            && Arrays.equals(locales, (Locale[]) ((LocaleListImpl) obj).unwrap());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(locales);
    }

    @Override
    public String toString() {
        return Arrays.toString(locales);
    }
}
