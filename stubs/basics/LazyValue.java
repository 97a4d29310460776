// Stand-in for the runtime's lazy value: computed once on first get(), then the same value.
package basics;

import java.util.function.Supplier;

public final class LazyValue<T> {
    private Supplier<T> initializer;
    private T value;

    public LazyValue(Supplier<T> initializer) {
        this.initializer = initializer;
    }

    public synchronized T get() {
        if (initializer != null) {
            value = initializer.get();
            initializer = null;
        }
        return value;
    }
}
