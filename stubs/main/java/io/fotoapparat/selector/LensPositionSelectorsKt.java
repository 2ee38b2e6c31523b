/*
 * Stand-in for Fotoapparat (io.fotoapparat:fotoapparat, not served by the registries this build
 * reaches): a selector picks from a camera's capabilities by the rule its name gives.
 */
package io.fotoapparat.selector;

import io.fotoapparat.characteristic.LensPosition;

import kotlin.jvm.functions.Function1;

public class LensPositionSelectorsKt {

    public static Function1<Iterable<? extends LensPosition>, LensPosition> front() {
        return lens(LensPosition.FRONT);
    }

    public static Function1<Iterable<? extends LensPosition>, LensPosition> back() {
        return lens(LensPosition.BACK);
    }

    private static Function1<Iterable<? extends LensPosition>, LensPosition> lens(final LensPosition position) {
        return new Function1<Iterable<? extends LensPosition>, LensPosition>() {
            @Override
            public LensPosition invoke(Iterable<? extends LensPosition> available) {
                for (LensPosition candidate : available) {
                    if (candidate == position) {
                        return position;
                    }
                }
                return null;
            }
        };
    }
}
