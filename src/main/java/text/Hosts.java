package text;

import java.util.Locale;

public final class Hosts {
    private Hosts() {
    }

    /** True when host is domain itself or one of its subdomains, ignoring case; a null host never matches. */
    public static boolean isSameOrSubdomainOf(String host, String domain) {
        if (host == null) {
            return false;
        }
        String h = host.toLowerCase(Locale.ROOT);
        String d = domain.toLowerCase(Locale.ROOT);
        return h.equals(d) || h.endsWith("." + d);
    }
}
