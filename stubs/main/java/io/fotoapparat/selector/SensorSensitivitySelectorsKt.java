/*
 * Stand-in for Fotoapparat (io.fotoapparat:fotoapparat, not served by the registries this build
 * reaches): a selector picks from a camera's capabilities by the rule its name gives.
 */
package io.fotoapparat.selector;

import java.util.Comparator;

import kotlin.jvm.functions.Function1;

public class SensorSensitivitySelectorsKt {

    public static Function1<Iterable<Integer>, Integer> highestSensorSensitivity() {
        return SelectorsKt.extreme(Comparator.<Integer>naturalOrder(), true);
    }

    public static Function1<Iterable<Integer>, Integer> lowestSensorSensitivity() {
        return SelectorsKt.extreme(Comparator.<Integer>naturalOrder(), false);
    }
}
