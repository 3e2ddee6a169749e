package com.cyvinex.skrillexmusichot;

/**
 * The styleables that the app's views read, as aapt generates them.
 */
final class StyleableResources {
    private StyleableResources() {
    }

    static final class Styleable {
        private Styleable() {
        }

        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
