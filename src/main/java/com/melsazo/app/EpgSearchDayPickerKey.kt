package com.melsazo.app

/** Item key for the day picker list. */
internal class EpgSearchDayPickerKey(
    private val key: (index: Int, item: EpgSearchDay) -> Any,
    private val items: List<EpgSearchDay>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException for an index outside items; key receives the item itself.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
