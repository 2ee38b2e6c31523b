/*
 * Stand-in for Fotoapparat (io.fotoapparat:fotoapparat, not served by the registries this build
 * reaches): a selector picks from a camera's capabilities by the rule its name gives.
 */
package io.fotoapparat.selector;

import kotlin.jvm.functions.Function1;

public class SelectorsKt {

    /** The first selector's choice that is not null. */
    @SafeVarargs
    public static <T> Function1<Iterable<T>, T> firstAvailable(final Function1<Iterable<T>, T>... selectors) {
        return new Function1<Iterable<T>, T>() {
            @Override
            public T invoke(Iterable<T> available) {
                for (Function1<Iterable<T>, T> selector : selectors) {
                    T choice = selector.invoke(available);
                    if (choice != null) {
                        return choice;
                    }
                }
                return null;
            }
        };
    }

    /** The value when the camera offers it, else null. */
    static <T> Function1<Iterable<T>, T> single(final T value) {
        return new Function1<Iterable<T>, T>() {
            @Override
            public T invoke(Iterable<T> available) {
                for (T candidate : available) {
                    if (candidate.equals(value)) {
                        return value;
                    }
                }
                return null;
            }
        };
    }

    /** The greatest (or least) offered value by the given order, or null. */
    static <T> Function1<Iterable<T>, T> extreme(final java.util.Comparator<T> order, final boolean highest) {
        return new Function1<Iterable<T>, T>() {
            @Override
            public T invoke(Iterable<T> available) {
                T best = null;
                for (T candidate : available) {
                    if (best == null || (order.compare(candidate, best) > 0) == highest) {
                        best = candidate;
                    }
                }
                return best;
            }
        };
    }
}
