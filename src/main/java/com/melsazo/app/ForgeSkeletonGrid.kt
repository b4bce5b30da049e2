package com.melsazo.app

/** The cell grid a tiled skeleton derives for a given stage area. */
internal data class ForgeSkeletonGrid(val columns: Int, val rows: Int)
