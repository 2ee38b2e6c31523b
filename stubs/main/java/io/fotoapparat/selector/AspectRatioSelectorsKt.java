/*
 * Stand-in for Fotoapparat (io.fotoapparat:fotoapparat, not served by the registries this build
 * reaches): a selector picks from a camera's capabilities by the rule its name gives.
 */
package io.fotoapparat.selector;

import io.fotoapparat.parameter.Resolution;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function1;

public class AspectRatioSelectorsKt {

    /** The selector's choice among the 4:3 resolutions. */
    public static Function1<Iterable<Resolution>, Resolution> standardRatio(final Function1<Iterable<Resolution>, Resolution> selector) {
        return new Function1<Iterable<Resolution>, Resolution>() {
            @Override
            public Resolution invoke(Iterable<Resolution> available) {
                List<Resolution> standard = new ArrayList<>();
                for (Resolution resolution : available) {
                    if (resolution.width * 3 == resolution.height * 4) {
                        standard.add(resolution);
                    }
                }
                return standard.isEmpty() ? null : selector.invoke(standard);
            }
        };
    }
}
