package bleconnection;

import java.util.UUID;

public final class UuidUtil {
    private UuidUtil() {
    }

    /** The UUID, or null for a null or malformed string. */
    public static UUID parse(String text) {
        if (text == null) {
            return null;
        }
        try {
            // fromString throws on malformed text; here that becomes null.
            return UUID.fromString(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
