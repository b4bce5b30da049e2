/*
 * Holds fixed skeleton-layout metrics as plain Int dp values, grouped by screen: Home, live TV,
 * catalog, details, collections and guide. They are compile-time constants, so each caller
 * converts them to Dp itself.
 */
package com.melsazo.app

// ── Metrics, in dp, for the skeleton layouts ──────────────────────

internal object ForgeSkeletonGeometry {
    const val HomeContentStartDp = 32
    const val HomeHeroMinHeightDp = 170
    const val HomeCardGapDp = 12
    const val HomeChannelCardWidthDp = 160
    const val HomeContinueCardWidthDp = 176
    /**
     * 176 × 9 / 16 = 99, so the Continue card art keeps a 16:9 shape at HomeContinueCardWidthDp;
     * change the two values together.
     */
    const val HomeContinueArtHeightDp = 99

    const val LivePadStartDp = 14
    const val LivePadEndDp = 22
    const val LivePadTopDp = 16
    const val LiveHeaderHeightDp = 34
    const val LiveHeaderGapDp = 8
    /**
     * With LiveChannelRowGapDp, one channel row plus its gap takes 36 + 2 = 38 dp.
     */
    const val LiveChannelRowHeightDp = 36
    const val LiveChannelRowGapDp = 2
    const val LiveRowLogoWidthDp = 44
    const val LiveRowLogoHeightDp = 28
    const val LiveCategoryRowHeightDp = 27
    const val LiveStageLogoWidthDp = 64
    const val LiveStageLogoHeightDp = 40

    const val CatalogPadStartDp = 20
    const val CatalogPadEndDp = 24
    const val CatalogPadTopDp = 16
    const val CatalogPadBottomDp = 6
    const val CatalogControlHeightDp = 34
    const val CatalogEdgeFadeBottomDp = 22
    const val CatalogColumnGapDp = 14
    const val CatalogIndexWidthDp = 184
    const val CatalogMarqueeHeightDp = 74
    const val CatalogCategoryRowHeightDp = 30
    const val CatalogGridPadHDp = 4
    const val CatalogGridPadTopDp = 6
    const val CatalogCardCaptionDp = 18
    const val CatalogGridRowGapDp = 10

    const val DetailsPadHorizontalDp = 48
    /**
     * This is a unitless fraction rather than dp, unlike every other member here, so it must not
     * be converted as a dp value.
     */
    const val DetailsTextWidthFraction = 0.62f

    const val CollectionsCoverMinWidthDp = 250
    const val CollectionsCoverGapDp = 18

    const val GuidePillHeightDp = 30
}
