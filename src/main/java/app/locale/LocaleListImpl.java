package app.locale;

import java.util.Locale;

/** What LocaleListCompat needs from a locale list, platform-backed or not. */
public interface LocaleListImpl {
    Object unwrap();

    String languageTags();

    Locale get(int index);

    boolean isEmpty();

    int size();
}
