/*
 * Presents a read-only list of movies selected and ordered by the index array, reading through to
 * the shared movies list.
 */
package com.melsazo.app.shared.catalog.vod

internal class IndexedVodMovieList(
    private val movies: List<VodMovie>,
    private val indexes: IntArray,
) : AbstractList<VodMovie>() {
    override val size: Int
        get() = indexes.size

    override fun get(index: Int): VodMovie = movies[indexes[index]]
}
