package com.mivorio.dev746621.app857611;

/** The resource id arrays that the custom views read, as aapt generates them in R. */
final class ResourceIds {

    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
