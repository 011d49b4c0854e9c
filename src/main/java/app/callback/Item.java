/*
 * Plain data holder whose equals and hashCode combine id, name and entries, each compared
 * null-safely through Objects, so two Items with the same three values match as map or set keys.
 */
package app.callback;

import java.util.List;
import java.util.Objects;

public final class Item {
    public String id;
    public String name;
    public List entries;

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Item)) return false;
        Item that = (Item) obj;
        return Objects.equals(this.id, that.id)
            && Objects.equals(this.name, that.name)
            && Objects.equals(this.entries, that.entries);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, entries);
    }
}
