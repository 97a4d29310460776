// Stand-in for the runtime's collection helpers.
package collectionutil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class CollectionUtil {
    private CollectionUtil() {
    }

    /** A new list with the same items. */
    public static <T> List<T> toList(Collection<T> items) {
        return new ArrayList<>(items);
    }
}
