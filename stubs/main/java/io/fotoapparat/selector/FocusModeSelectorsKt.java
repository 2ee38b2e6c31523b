/*
 * Stand-in for Fotoapparat (io.fotoapparat:fotoapparat, not served by the registries this build
 * reaches): a selector picks from a camera's capabilities by the rule its name gives.
 */
package io.fotoapparat.selector;

import kotlin.jvm.functions.Function1;

public class FocusModeSelectorsKt {

    public static Function1<Iterable<String>, String> continuousFocusVideo() {
        return SelectorsKt.single("continuousFocusVideo");
    }

    public static Function1<Iterable<String>, String> autoFocus() {
        return SelectorsKt.single("autoFocus");
    }

    public static Function1<Iterable<String>, String> fixed() {
        return SelectorsKt.single("fixed");
    }
}
