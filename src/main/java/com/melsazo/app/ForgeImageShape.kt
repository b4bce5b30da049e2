package com.melsazo.app

/** The aspect class of an image. */
internal enum class ForgeImageShape {
    /**
     * Ordinals follow this order; inserting or reordering entries shifts them.
     */
    Panoramic,
    Square,
    Poster,
}
