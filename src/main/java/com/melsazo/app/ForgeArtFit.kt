package com.melsazo.app

/** How artwork is fitted when drawn at a target size. */
enum class ForgeArtFit { Fill, NoUpscale }
