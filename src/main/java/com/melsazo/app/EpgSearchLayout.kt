package com.melsazo.app

/** Fixed TV search layout dimensions, in dp. */
object EpgSearchLayout {
    /**
     * Header and result rows share one height of 46 dp.
     */
    const val TimeColumnDp = 76
    const val HeaderHeightDp = 46
    const val RowHeightDp = 46
    const val SectionHeightDp = 22
    const val FilterHeightDp = 32
    const val DetailWidthDp = 318
}
