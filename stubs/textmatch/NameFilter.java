// Stand-in for the runtime's regular expression type, holding the compiled pattern.
package textmatch;

import java.util.regex.Pattern;

public final class NameFilter {
    public final Pattern pattern;

    public NameFilter(String regex) {
        this.pattern = Pattern.compile(regex);
    }
}
