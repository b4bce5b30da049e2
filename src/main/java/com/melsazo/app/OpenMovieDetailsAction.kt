/*
 * Packages everything needed to open one movie's details into a no-argument callable. Each call
 * passes the captured values, unchanged and in declaration order, to openMovieDetails and returns
 * its result.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.melsazo.app.shared.catalog.vod.VodMovie
import com.melsazo.app.shared.presentation.vod.MoviesScreen
import com.melsazo.app.shared.presentation.vod.VodMovieDetailsPresenter

import kotlinx.coroutines.CoroutineScope

/**
 * The state holders are star-projected, so this class cannot write to them through these types and
 * only hands them on.
 */
internal class OpenMovieDetailsAction(
    val loaded: MoviesScreen.Loaded,
    val snapshot: MoviesCatalogSnapshot,
    val presenter: VodMovieDetailsPresenter,
    val movie: VodMovie,
    val scope: CoroutineScope,
    val moviesState: MutableState<*>,
    val retainedState: MutableState<*>,
    val detailState: MutableState<*>,
    val indexState: MutableIntState,
    val errorState: MutableState<*>,
    val loadingState: MutableState<*>,
) : Function0<Any?> {
    /**
     * No state is kept beyond the constructor values, so invoking twice calls openMovieDetails
     * twice with the same movie and holders.
     */
    override fun invoke(): Any? = openMovieDetails(
        loaded,
        snapshot,
        presenter,
        movie,
        scope,
        moviesState,
        retainedState,
        detailState,
        indexState,
        errorState,
        loadingState,
    )
}
