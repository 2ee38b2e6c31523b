/*
 * Stand-in for Firebase ML Vision (com.google.firebase:firebase-ml-vision, not served by the
 * registries this build reaches): only the members this project calls.
 * What the text recognizer read: blocks (paragraphs) of lines of elements (words).
 */
package com.google.firebase.ml.vision.text;

import java.util.ArrayList;
import java.util.List;

public class FirebaseVisionText {

    private final List<TextBlock> textBlocks;

    /**
     * Builds the blocks from plain text: paragraphs are separated by blank lines, words by spaces.
     */
    FirebaseVisionText(String text) {
        textBlocks = new ArrayList<>();
        for (String paragraph : text.trim().split("\\n\\s*\\n")) {
            List<Line> lines = new ArrayList<>();
            for (String line : paragraph.split("\\n")) {
                List<Element> elements = new ArrayList<>();
                for (String word : line.trim().split("\\s+")) {
                    if (!word.isEmpty()) {
                        elements.add(new Element(word));
                    }
                }
                if (!elements.isEmpty()) {
                    lines.add(new Line(elements));
                }
            }
            if (!lines.isEmpty()) {
                textBlocks.add(new TextBlock(lines));
            }
        }
    }

    public List<TextBlock> getTextBlocks() {
        return textBlocks;
    }

    public static class TextBlock {
        private final List<Line> lines;

        TextBlock(List<Line> lines) {
            this.lines = lines;
        }

        public List<Line> getLines() {
            return lines;
        }
    }

    public static class Line {
        private final List<Element> elements;

        Line(List<Element> elements) {
            this.elements = elements;
        }

        public List<Element> getElements() {
            return elements;
        }
    }

    public static class Element {
        private final String text;

        Element(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }
}
