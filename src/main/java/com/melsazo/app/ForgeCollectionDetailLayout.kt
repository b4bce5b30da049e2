package com.melsazo.app

/** Fixed dimensions, in dp, of the collection detail screen. */
internal object ForgeCollectionDetailLayout {
    /**
     * Plain Int constants, since const val cannot hold a Dp value.
     */
    const val HeroDp = 116
    const val HeroTitleDp = 60
    const val HeroGapDp = 12
    const val ActionsDp = 44
    const val PreviousHeroDp = 268
    const val SafeTopDp = 27
    const val EmptyCardDp = 131
    const val EmptyCardPaddingDp = 18
    const val EmptyTopGapDp = 12
    const val EmptyContentDp = 286
    const val EmptySlotWidthDp = 62
}
