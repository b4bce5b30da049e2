package com.melsazo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription

@Composable
fun ForgeSkeleton(
    surface: ForgeSkeletonSurface,
    modifier: Modifier = Modifier,
    onBack: (() -> Unit)? = null,
    guideState: ForgeGuideLoadState = ForgeGuideLoadState.Initial,
    onCancel: (() -> Unit)? = null,
) {
    val pulse = rememberForgeSkeletonPulse()
    val announcement = stringResource(surface.announcement)
    Box(modifier.fillMaxSize()) {
        val base = Modifier.fillMaxSize().background(ForgeCinematicColors.bg)
        when (surface) {
            ForgeSkeletonSurface.Home -> HomeSkeleton(pulse, announcement, base)
            ForgeSkeletonSurface.LiveOnAir -> LiveSkeleton(pulse, announcement, base)
            // The catalog skeletons take no pulse, unlike the other surfaces.
            ForgeSkeletonSurface.Movies -> CatalogSkeleton(series = false, announcement, base)
            ForgeSkeletonSurface.Series -> CatalogSkeleton(series = true, announcement, base)
            ForgeSkeletonSurface.MovieDetails -> DetailsSkeleton(pulse, series = false, announcement, base)
            ForgeSkeletonSurface.SeriesDetails -> DetailsSkeleton(pulse, series = true, announcement, base)
            ForgeSkeletonSurface.Timeline -> TimelineSkeleton(pulse, announcement, base)
            // Collections gets its announcement through the modifier instead; clearAndSetSemantics
            // drops its children's semantics, so a screen reader hears only the announcement.
            ForgeSkeletonSurface.Collections -> CollectionsSkeleton(pulse, base.clearAndSetSemantics { contentDescription = announcement })
        }
        // The loading signature overlays the skeleton; only the timeline shows the
        // guide indicator's label in place of the surface's own message.
        val guide = forgeGuideIndicator(guideState)
            ?.takeIf { surface == ForgeSkeletonSurface.Timeline }
        val signatureLabel = stringResource(guide?.labelResId ?: surface.signatureMessage)
        // Only Movies and Series count as catalog surfaces.
        val isCatalog = surface == ForgeSkeletonSurface.Movies ||
            surface == ForgeSkeletonSurface.Series
        // Placed after the skeleton so it draws on top; matchParentSize makes it cover the
        // skeleton's bounds without enlarging the Box.
        ForgeLoadingSignature(
            label = signatureLabel,
            modifier = Modifier.matchParentSize(),
            onCancel = onCancel,
            onBack = onBack,
            isCatalog = isCatalog,
        )
    }
}
