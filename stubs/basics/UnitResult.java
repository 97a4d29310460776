// Stand-in for the runtime's "no value" result.
package basics;

public final class UnitResult {
    public static final UnitResult INSTANCE = new UnitResult();

    private UnitResult() {
    }
}
