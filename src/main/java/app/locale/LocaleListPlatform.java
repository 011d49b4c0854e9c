/*
 * Backs LocaleListImpl with an android.os.LocaleList and forwards each query straight to it.
 * unwrap exposes that list, so equality compares the wrapped platform objects.
 */
package app.locale;

import android.os.LocaleList;

import java.util.Locale;
import java.util.Objects;

/** 平台原生 LocaleList 的 LocaleListImpl 实现。 */
public final class LocaleListPlatform implements LocaleListImpl {
    public final LocaleList list;

    public LocaleListPlatform(Object list) {
        // The parameter is typed Object and cast here, so any argument other than a LocaleList
        // throws ClassCastException at construction.
        this.list = (LocaleList) list;
    }

    @Override
    public Object unwrap() {
        return list;
    }

    @Override
    public String languageTags() {
        return list.toLanguageTags();
    }

    @Override
    public boolean equals(Object obj) {
        // Compares against the other impl's unwrapped object, so it matches another wrapper around
        // an equal LocaleList.
        return Objects.equals(((LocaleListImpl) obj).unwrap(), list);
    }

    @Override
    public Locale get(int index) {
        return list.get(index);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }

    @Override
    public boolean isEmpty() {
        return list.isEmpty();
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public String toString() {
        return list.toString();
    }
}
