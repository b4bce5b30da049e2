package com.melsazo.app

/** Stable (absent) content type for the day picker items. */
internal class EpgSearchDayPickerContentType(
    private val items: List<EpgSearchDay>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Indexing still throws for an out-of-range index; every item shares the null type.
        items[index]
        return null
    }
}
