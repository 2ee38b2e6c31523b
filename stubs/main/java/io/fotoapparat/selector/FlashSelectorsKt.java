/*
 * Stand-in for Fotoapparat (io.fotoapparat:fotoapparat, not served by the registries this build
 * reaches): a selector picks from a camera's capabilities by the rule its name gives.
 */
package io.fotoapparat.selector;

import kotlin.jvm.functions.Function1;

public class FlashSelectorsKt {

    public static Function1<Iterable<String>, String> off() {
        return SelectorsKt.single("off");
    }

    public static Function1<Iterable<String>, String> torch() {
        return SelectorsKt.single("torch");
    }
}
