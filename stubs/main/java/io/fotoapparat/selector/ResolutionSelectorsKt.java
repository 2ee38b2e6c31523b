/*
 * Stand-in for Fotoapparat (io.fotoapparat:fotoapparat, not served by the registries this build
 * reaches): a selector picks from a camera's capabilities by the rule its name gives.
 */
package io.fotoapparat.selector;

import io.fotoapparat.parameter.Resolution;

import java.util.Comparator;

import kotlin.jvm.functions.Function1;

public class ResolutionSelectorsKt {

    private static final Comparator<Resolution> BY_AREA = new Comparator<Resolution>() {
        @Override
        public int compare(Resolution a, Resolution b) {
            return Integer.compare(a.getArea(), b.getArea());
        }
    };

    public static Function1<Iterable<Resolution>, Resolution> highestResolution() {
        return SelectorsKt.extreme(BY_AREA, true);
    }

    public static Function1<Iterable<Resolution>, Resolution> lowestResolution() {
        return SelectorsKt.extreme(BY_AREA, false);
    }
}
