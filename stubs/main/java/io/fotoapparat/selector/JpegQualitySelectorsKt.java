/*
 * Stand-in for Fotoapparat (io.fotoapparat:fotoapparat, not served by the registries this build
 * reaches): a selector picks from a camera's capabilities by the rule its name gives.
 */
package io.fotoapparat.selector;

import kotlin.jvm.functions.Function1;

public class JpegQualitySelectorsKt {

    public static Function1<Iterable<Integer>, Integer> manualJpegQuality(int quality) {
        return SelectorsKt.single(quality);
    }
}
